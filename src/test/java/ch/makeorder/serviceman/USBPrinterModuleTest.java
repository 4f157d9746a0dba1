/*
 * Checks USBPrinterModule against devices attached to Robolectric's UsbManager. Each device has
 * one interface of a chosen class with bulk endpoints in chosen directions. Listing keeps only
 * interface class 7, the USB printer class. Connecting needs a known device, permission and an OUT
 * endpoint. Printing writes the decoded bytes to the open connection and needs a connection first.
 * Disconnecting always resolves true.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class USBPrinterModuleTest {

    /**
     * The module's context wraps this same application, so devices attached through this manager's
     * shadow are the ones the module sees.
     */
    private final UsbManager usbManager =
        (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    private final USBPrinterModule module = Host.module(Host.context(false), USBPrinterModule.class);

    /** Attaches a device with one interface of the given class and endpoint directions. */
    private UsbDevice attach(String name, String product, int interfaceClass, boolean permitted, int... directions) {
        // The fourth argument is the interface class: 7 is the USB printer class, and 3 (used
        // below) is HID.
        UsbInterface usbInterface = new UsbInterface(0, 0, "interface", interfaceClass, 1, 2);
        Parcelable[] endpoints = new Parcelable[directions.length];
        for (int i = 0; i < directions.length; i++) {
            // Each endpoint address is its direction bit ORed with its 1-based index, so IN then
            // OUT gives 0x81 and 0x02; all are bulk with 64-byte packets.
            endpoints[i] = new UsbEndpoint(directions[i] | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "maker", product, "1.0",
            new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(mock(IUsbSerialReader.class));
        // permitted decides whether the UsbManager reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }


    /**
     * A null code means the connect must resolve true; otherwise it must reject with that code.
     */
    private void connect(String deviceName, String code) {
        Promise promise = mock(Promise.class);
        module.connect(deviceName, promise);
        if (code == null) {
            verify(promise).resolve(true);
        } else {
            verify(promise).reject(eq(code), anyString());
        }
    }

    @Test
    public void listsOnlyPrinterClassDevices() {
        attach("/dev/bus/usb/001/002", "TM-T20", 7, true, UsbConstants.USB_DIR_OUT);
        // A device without a product name must still be listed, under the name "USB Printer".
        attach("/dev/bus/usb/001/003", null, 7, true, UsbConstants.USB_DIR_OUT);
        // Class 3 is not a printer, so this device is left out and the list holds two entries.
        attach("/dev/bus/usb/001/004", "Keyboard", 3, true, UsbConstants.USB_DIR_IN);

        Promise promise = mock(Promise.class);
        module.getDeviceList(promise);

        JavaOnlyArray list = Host.resolved(promise);
        assertEquals(2, list.size());
        for (int i = 0; i < list.size(); i++) {
            JavaOnlyMap printer = (JavaOnlyMap) list.getMap(i);
            // Entries are matched by path suffix, so the test does not depend on the order of the
            // list.
            assertEquals(printer.getString("deviceName").endsWith("002") ? "TM-T20" : "USB Printer",
                printer.getString("name"));
        }
    }

    @Test
    public void connectChecksDevicePermissionAndEndpoint() {
        attach("/dev/bus/usb/001/002", "locked", 7, false, UsbConstants.USB_DIR_OUT);
        attach("/dev/bus/usb/001/003", "in only", 7, true, UsbConstants.USB_DIR_IN);
        attach("/dev/bus/usb/001/004", "printer", 7, true, UsbConstants.USB_DIR_IN, UsbConstants.USB_DIR_OUT);

        // An unknown device path rejects with USB_ERROR.
        connect("/dev/bus/usb/009/009", "USB_ERROR");
        // A missing permission gives its own code, USB_PERMISSION.
        connect("/dev/bus/usb/001/002", "USB_PERMISSION");
        // A printer with only an IN endpoint cannot be written to and rejects with USB_ERROR.
        connect("/dev/bus/usb/001/003", "USB_ERROR");
        // With IN listed first and OUT second, the module must search all endpoints for the OUT
        // one.
        connect("/dev/bus/usb/001/004", null);
    }

    @Test
    public void printSendsDecodedBytesOnceConnectedAndDisconnectRepeats() throws Exception {
        Promise early = mock(Promise.class);
        module.printRawData("SGk=", early);
        // Printing before any connect rejects with USB_ERROR.
        verify(early).reject(eq("USB_ERROR"), anyString());

        attach("/dev/bus/usb/001/004", "printer", 7, true, UsbConstants.USB_DIR_OUT);
        connect("/dev/bus/usb/001/004", null);
        // Reads the module's private "connection" field so the bytes written to it can be read
        // back from its shadow.
        UsbDeviceConnection connection = ReflectionHelpers.getField(module, "connection");

        Promise print = mock(Promise.class);
        module.printRawData("G0BIaQo=", print);
        verify(print).resolve(true);
        // The buffer is sized to the five bytes the test expects to have been sent.
        byte[] sent = new byte[5];
        ShadowUsbDeviceConnection shadow = shadowOf(connection);
        shadow.readOutgoingData(sent);
        assertArrayEquals(new byte[] {0x1b, '@', 'H', 'i', '\n'}, sent);

        // A second disconnect, with nothing left connected, still resolves true.
        for (int i = 0; i < 2; i++) {
            Promise disconnect = mock(Promise.class);
            module.disconnect(disconnect);
            verify(disconnect).resolve(true);
        }
        Promise after = mock(Promise.class);
        module.printRawData("SGk=", after);
        // After a disconnect, printing fails just as it does before a connect.
        verify(after).reject(eq("USB_ERROR"), anyString());
    }
}
