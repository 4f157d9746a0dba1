// Stand-in for Sunmi's printer library, which no registry here serves.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.Intent;

/**
 * Binds to the printer service that a Sunmi device offers under {@link #serviceIntent()}.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** The intent under which the device's printer service is bound. */
    public static Intent serviceIntent() {
        return new Intent("com.sunmi.peripheral.printer.PRINTER_SERVICE")
            .setPackage("com.sunmi.peripheral.printer");
    }

    public void bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (!context.bindService(serviceIntent(), callback, Context.BIND_AUTO_CREATE)) {
            throw new InnerPrinterException("printer service not found");
        }
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        context.unbindService(callback);
    }
}
