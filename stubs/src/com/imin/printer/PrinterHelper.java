// Stand-in for iMin's printer SDK, which no registry here serves.
package com.imin.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to the printer service that an iMin device offers under {@link #serviceIntent()} and
 * hands the calls on to the printer behind it.
 */
public class PrinterHelper {
    private static final PrinterHelper INSTANCE = new PrinterHelper();

    private StandInIminPrinter printer;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A device without an iMin printer answers the bind with no service.
            printer = service instanceof StandInIminPrinter ? (StandInIminPrinter) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printer = null;
        }
    };

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    /** The intent under which the device's printer service is bound. */
    public static Intent serviceIntent() {
        return new Intent("com.imin.printer.PRINTER_SERVICE").setPackage("com.imin.printer");
    }

    public void initPrinterService(Context context) {
        printer = null;
        context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    /** The printer's status code, or -1 with no printer bound. */
    public int getPrinterStatus() {
        return printer == null ? -1 : printer.getPrinterStatus();
    }

    public void sendRAWData(byte[] data, INeoPrinterCallback callback) {
        if (printer != null) {
            printer.sendRAWData(data, callback);
        }
    }

    public void partialCut() {
        if (printer != null) {
            printer.partialCut();
        }
    }
}
