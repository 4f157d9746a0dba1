/*
 * Sends Base64-decoded ESC/POS bytes to a printer over a plain TCP socket, and checks whether a
 * host and port accept connections. Each method does its blocking socket work on a new thread,
 * settles its promise from that thread, and closes the socket in a finally block. No state is
 * shared between calls.
 */
package ch.makeorder.serviceman;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network printer module for thermal printers over IP.
 *
 * Sends ESC/POS data via raw TCP sockets.
 * No SDK needed — just a socket connection.
 */
public class NetworkPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NetworkPrinter";

    public NetworkPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NetworkPrinterModule";
    }

    /**
     * Print ESC/POS raw data over TCP socket.
     *
     * @param host      Printer IP address
     * @param port      TCP port
     * @param base64Data  Base64-encoded ESC/POS data
     */
    @ReactMethod
    public void printRawData(String host, int port, String base64Data, Promise promise) {
        // A fresh thread per call keeps connect and write off the calling thread; there is no
        // locking, so two prints to one printer can run at the same time.
        new Thread(() -> {
            Socket socket = null;
            try {
                // Decoding inside the try means malformed Base64 rejects with NET_ERROR.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                socket = new Socket();
                // Connect gives up after 5000 ms; the socket timeout only limits reads, which this
                // method never does.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(5000);

                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();

                Log.i(TAG, "Print sent to " + host + ":" + port + " (" + data.length + " bytes)");
                // Resolving means the bytes were flushed to the socket, not that the printer
                // printed them.
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "Print failed: " + e.getMessage());
                promise.reject("NET_ERROR", "Netzwerk-Druckfehler: " + e.getMessage());
            } finally {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Test TCP connection to printer.
     */
    @ReactMethod
    public void testConnection(String host, int port, Promise promise) {
        new Thread(() -> {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 3000);
                promise.resolve(true);
            } catch (Exception e) {
                // Any failure, such as an unknown host or a timeout, resolves false instead of
                // rejecting.
                promise.resolve(false);
            } finally {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }).start();
    }
}
