/*
 * Finds USB printers and sends raw bytes to one of them. getDeviceList reports devices with a
 * printer-class interface, keyed by deviceName. connect looks that name up, asks for permission if
 * needed, then opens the device and stores its connection and OUT endpoint in fields. printRawData
 * needs a successful connect first; it decodes Base64 and sends the bytes in one bulk transfer.
 * disconnect closes the stored connection and clears both fields.
 */
package ch.makeorder.serviceman;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

public class USBPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "USBPrinter";

    /**
     * Fetched once in the constructor from the USB system service and reused by getDeviceList and
     * connect.
     */
    private UsbManager usbManager;
    /**
     * Set together with endpoint only by a successful connect and cleared together by disconnect;
     * printRawData rejects unless both are non-null.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        return "USBPrinterModule";
    }

    @ReactMethod
    public void getDeviceList(Promise promise) {
        try {
            // The map is keyed by device name, the same string connect later uses for its lookup.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            WritableArray result = Arguments.createArray();

            for (UsbDevice device : deviceList.values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    // Lists each device at most once: the first printer-class interface adds it,
                    // then the loop breaks. deviceName is the key connect looks up.
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        WritableMap map = Arguments.createMap();
                        // Devices that report no product name are listed under the generic label.
                        map.putString("name", device.getProductName() != null
                            ? device.getProductName() : "USB Printer");
                        map.putString("deviceName", device.getDeviceName());
                        result.pushMap(map);
                        break;
                    }
                }
            }

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("USB_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void connect(String deviceName, Promise promise) {
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            // A device unplugged since it was listed is not in the fresh map, so the lookup gives
            // null and the call rejects.
            UsbDevice device = deviceList.get(deviceName);

            if (device == null) {
                promise.reject("USB_ERROR", "Gerät nicht gefunden");
                return;
            }

            // The call does not wait for the user's answer: it rejects with USB_PERMISSION at
            // once, so connect has to be called again after permission is granted.
            if (!usbManager.hasPermission(device)) {
                PendingIntent pi = PendingIntent.getBroadcast(
                    getReactApplicationContext(), 0,
                    new Intent("ch.makeorder.serviceman.USB_PERMISSION"),
                    PendingIntent.FLAG_IMMUTABLE
                );
                usbManager.requestPermission(device, pi);
                promise.reject("USB_PERMISSION", "Berechtigung wird angefragt");
                return;
            }

            UsbInterface usbInterface = null;
            UsbEndpoint outEndpoint = null;

            // Takes the first printer-class interface and its first OUT endpoint. If that
            // interface has no OUT endpoint, the search still stops and the call rejects.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    usbInterface = intf;
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep;
                            break;
                        }
                    }
                    break;
                }
            }

            if (usbInterface == null || outEndpoint == null) {
                promise.reject("USB_ERROR", "Kein Drucker-Endpoint");
                return;
            }

            // openDevice returns null when the device cannot be opened, which rejects without
            // touching the stored connection.
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn == null) {
                promise.reject("USB_ERROR", "Verbindung fehlgeschlagen");
                return;
            }

            // Passing true forces any kernel driver bound to the interface to detach so this
            // connection can write to it.
            conn.claimInterface(usbInterface, true);
            // An earlier connect's connection is closed, releasing its handle and interface.
            if (this.connection != null) {
                this.connection.close();
            }
            // The fields change only after the new device is opened and claimed, so any earlier
            // reject leaves a previous connection in use.
            this.connection = conn;
            this.endpoint = outEndpoint;
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        if (connection == null || endpoint == null) {
            promise.reject("USB_ERROR", "Kein USB-Drucker verbunden");
            return;
        }

        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch turns into a
            // USB_ERROR reject.
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            // The whole buffer goes out in one transfer with a 5000 ms timeout; the result is the
            // byte count sent or negative on error or timeout.
            int result = connection.bulkTransfer(endpoint, data, data.length, 5000);
            // Resolves true for any non-negative count, even one below data.length, and false for
            // a negative result; neither case rejects.
            promise.resolve(result >= 0);
        } catch (Exception e) {
            promise.reject("USB_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        // Resolves true even when nothing was connected; closing also releases the interface
        // connect claimed.
        if (connection != null) {
            connection.close();
            connection = null;
            endpoint = null;
        }
        promise.resolve(true);
    }
}
