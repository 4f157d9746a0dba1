// Stand-in for the printer of an iMin device, which can't be had here. The example and the tests
// register it as the service behind PrinterHelper.serviceIntent().
package com.imin.printer;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

/**
 * Puts the raw bytes it is sent on its paper, readable by a person (printable ASCII and line
 * breaks as they are, other bytes as &lt;hex&gt;), and answers each job as a printer does: with
 * onPrintResult(0, …) when ready (status 0), else with its status code, after the job is handed
 * over.
 */
public class StandInIminPrinter extends Binder {
    private final StringBuilder paper = new StringBuilder();
    private int status = 0;

    public String paper() {
        return paper.toString();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPrinterStatus() {
        return status;
    }

    public void sendRAWData(byte[] data, INeoPrinterCallback callback) {
        int code = status;
        if (code == 0) {
            for (byte b : data) {
                int c = b & 0xFF;
                if (c == '\n' || (c >= 0x20 && c <= 0x7E)) {
                    paper.append((char) c);
                } else {
                    paper.append(String.format("<%02X>", c));
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(
            () -> callback.onPrintResult(code, code == 0 ? "printed" : "printer status " + code));
    }

    public void partialCut() {
        paper.append("[partial cut]");
    }
}
