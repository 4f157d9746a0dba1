// Stand-in for Sunmi's printer library, which no registry here serves.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/**
 * The calls that the printer service takes. Each callback argument may be null.
 */
public interface SunmiPrinterService {
    int updatePrinterState() throws RemoteException;

    void printerInit(Object callback) throws RemoteException;

    /** 0 = left, 1 = center, 2 = right. */
    void setAlignment(int alignment, Object callback) throws RemoteException;

    /** value 1 turns the style on, 2 turns it off. */
    void setPrinterStyle(int key, int value) throws RemoteException;

    void lineWrap(int lines, Object callback) throws RemoteException;

    void printText(String text, Object callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, Object callback) throws RemoteException;

    void cutPaper(Object callback) throws RemoteException;
}
