// Stand-in for iMin's printer SDK, which no registry here serves.
package com.imin.printer;

/**
 * How the printer answers a job.
 */
public interface INeoPrinterCallback {
    void onRunResult(boolean result);

    void onReturnString(String value);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
