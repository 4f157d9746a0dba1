// Stand-in for Sunmi's printer library, which no registry here serves.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Reports the printer service once it is bound. A device without a Sunmi printer answers the bind
 * with no service, and then onConnected is not called.
 */
public abstract class InnerPrinterCallback implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof SunmiPrinterService) {
            onConnected((SunmiPrinterService) service);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        onDisconnected();
    }

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
