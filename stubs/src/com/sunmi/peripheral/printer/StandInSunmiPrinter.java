// Stand-in for the printer of a Sunmi device, which can't be had here. The example and the tests
// register it as the service behind InnerPrinterManager.serviceIntent().
package com.sunmi.peripheral.printer;

import android.os.Binder;

/**
 * Puts what it is told on its paper, in order and readable by a person: text as it is, every
 * other call as a [bracketed] note.
 */
public class StandInSunmiPrinter extends Binder implements SunmiPrinterService {
    private static final String[] ALIGNMENTS = {"left", "center", "right"};

    private final StringBuilder paper = new StringBuilder();
    private int status = 1;

    public String paper() {
        return paper.toString();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int updatePrinterState() {
        return status;
    }

    @Override
    public void printerInit(Object callback) {
        paper.append("[init]");
    }

    @Override
    public void setAlignment(int alignment, Object callback) {
        paper.append("[align ")
            .append(alignment >= 0 && alignment < ALIGNMENTS.length ? ALIGNMENTS[alignment] : alignment)
            .append(']');
    }

    @Override
    public void setPrinterStyle(int key, int value) {
        paper.append("[style ").append(key).append(value == 1 ? " on]" : " off]");
    }

    @Override
    public void lineWrap(int lines, Object callback) {
        paper.append("[feed ").append(lines).append(']');
    }

    @Override
    public void printText(String text, Object callback) {
        paper.append(text);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, Object callback) {
        paper.append("[QR size ").append(moduleSize).append(" level ").append(errorLevel)
            .append(": ").append(data).append(']');
    }

    @Override
    public void cutPaper(Object callback) {
        paper.append("[cut]");
    }
}
