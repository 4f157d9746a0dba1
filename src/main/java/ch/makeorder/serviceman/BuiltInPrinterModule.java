package ch.makeorder.serviceman;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.PrinterHelper;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built-in printer module for Sunmi (inner printer service) and iMin devices.
 *
 * Accepts ESC/POS raw data as Base64. Sunmi devices get the data translated
 * into printer service calls; iMin devices receive the raw bytes.
 *
 * Byte 0x80 is explicitly decoded to €. All other text bytes pass through
 * as ISO-8859-1.
 *
 * The Sunmi service and the iMin SDK are both tried; callers see one set of status strings for
 * either.
 */
public class BuiltInPrinterModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BuiltInPrinter";

    /**
     * Set only in onConnected; cleared in onDisconnected and reconnect. Every Sunmi path checks it
     * together with connected.
     */
    private SunmiPrinterService printerService;
    private boolean connected = false;
    /**
     * The value returned by getDeviceType when no printer answers. onDisconnected does not reset
     * it, so it keeps "sunmi" or "imin" until reconnect.
     */
    private String deviceType = "unknown";

    // iMin state
    private boolean iminInitTried = false;

    public BuiltInPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Both backends start at construction, so whichever SDK the device has can connect. A
        // failure in either is only logged.
        bindPrinter();
        initImin();
    }

    @Override
    public String getName() {
        return "BuiltInPrinterModule";
    }

    // ==================== Init ====================

    private void bindPrinter() {
        try {
            // Binding is asynchronous. connected becomes true only later in onConnected, so calls
            // made right after construction go to the iMin check.
            InnerPrinterManager.getInstance().bindService(getReactApplicationContext(), callback);
        } catch (InnerPrinterException e) {
            Log.w(TAG, "bindService failed: " + e.getMessage());
        } catch (Exception e) {
            // Any other exception is also caught, so module creation does not fail on a device
            // without the Sunmi service.
            Log.w(TAG, "bindService unexpected: " + e.getMessage());
        }
    }

    private void initImin() {
        try {
            PrinterHelper.getInstance().initPrinterService(getReactApplicationContext());
            // Set only when init returns normally, so iminStatusCode retries init on every call
            // until it succeeds.
            iminInitTried = true;
        } catch (Throwable t) {
            Log.w(TAG, "iMin init failed: " + t.getMessage());
        }
    }

    /**
     * Held in a field so reconnect can pass the same instance to unBindService.
     */
    private final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
            connected = true;
            deviceType = "sunmi";
            Log.i(TAG, "Sunmi printer service connected");
        }

        @Override
        protected void onDisconnected() {
            // deviceType stays "sunmi" here, so getDeviceType still returns it while disconnected
            // if no iMin printer answers.
            printerService = null;
            connected = false;
            Log.w(TAG, "Sunmi printer service disconnected, attempting rebind");
            // Attempt to rebind after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> bindPrinter(), 3000
            );
        }
    };

    // ==================== Helpers ====================

    private int iminStatusCode() {
        try {
            if (!iminInitTried) {
                initImin();
            }
            // -1 means no usable iMin printer. It comes from a thrown init or status query, or
            // from the SDK itself, and getPrinterStatus maps it to NOT_FOUND.
            return PrinterHelper.getInstance().getPrinterStatus();
        } catch (Throwable e) {
            return -1;
        }
    }

    private boolean iminAvailable() {
        // Any status other than -1 counts as available, including error states such as an open
        // cover.
        return iminStatusCode() != -1;
    }

    // ==================== Public API ====================

    @ReactMethod
    public void getDeviceType(Promise promise) {
        // Sunmi takes precedence; iMin is queried only when no Sunmi service is connected.
        if (connected) {
            promise.resolve("sunmi");
        } else if (iminAvailable()) {
            // Cached, so later calls with no printer reachable still report "imin".
            deviceType = "imin";
            promise.resolve("imin");
        } else {
            promise.resolve(deviceType);
        }
    }

    @ReactMethod
    public void getPrinterStatus(Promise promise) {
        if (connected && printerService != null) {
            try {
                int status = printerService.updatePrinterState();
                // Sunmi and iMin use different numeric codes, and the two switches map them onto
                // the same strings. This method resolves and never rejects.
                switch (status) {
                    case 0:
                    case 1:
                    case 8:
                        promise.resolve("READY");
                        break;
                    case 2:
                        promise.resolve("PREPARING");
                        break;
                    case 3:
                    case 9:
                        promise.resolve("ABNORMAL");
                        break;
                    case 4:
                        promise.resolve("PAPER_NOT_FOUND");
                        break;
                    case 5:
                        promise.resolve("OVERHEATED");
                        break;
                    case 6:
                        promise.resolve("COVER_OPEN");
                        break;
                    case 7:
                        promise.resolve("PAPER_CUT");
                        break;
                    case 505:
                        promise.resolve("NOT_FOUND");
                        break;
                    default:
                        promise.resolve("UNKNOWN");
                        break;
                }
            } catch (RemoteException e) {
                // A remote failure resolves with "ERROR" rather than rejecting.
                promise.resolve("ERROR");
            }
        } else {
            // iMin: use status code (-1 means no usable iMin printer)
            int code = iminStatusCode();
            // Devices with neither printer get -1 from iminStatusCode and so report NOT_FOUND.
            switch (code) {
                case 0:
                case 7:
                    promise.resolve("READY");
                    break;
                case 1:
                    promise.resolve("PREPARING");
                    break;
                case 2:
                    promise.resolve("ABNORMAL");
                    break;
                case 3:
                    promise.resolve("OVERHEATED");
                    break;
                case 4:
                    promise.resolve("COVER_OPEN");
                    break;
                case 5:
                    promise.resolve("PAPER_NOT_FOUND");
                    break;
                case -1:
                    promise.resolve("NOT_FOUND");
                    break;
                default:
                    promise.resolve("UNKNOWN");
                    break;
            }
        }
    }

    /**
     * Print ESC/POS raw data (Base64-encoded).
     *
     * Routes to the connected SDK: Sunmi via the executeEscPos translator, iMin via sendRAWData.
     */
    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        if (connected && printerService != null) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which is caught below and
                // rejects the promise.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                // Sunmi is not given the raw bytes; executeEscPos parses them and replays them as
                // service calls.
                executeEscPos(data);
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "printRawData failed: " + e.getMessage());
                promise.reject("PRINT_ERROR", "Druckfehler: " + e.getMessage());
            }
        } else if (iminAvailable()) {
            // iMin: send raw data via sendRAWData.
            // A timeout runs in parallel with the async call and the promise is
            // settled exactly once, whichever happens first, so it never hangs
            // when the printer gives no callback.
            final AtomicBoolean settled = new AtomicBoolean(false);
            final Handler handler = new Handler(Looper.getMainLooper());

            try {
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                final Runnable timeout = () -> {
                    if (!settled.compareAndSet(false, true)) return;
                    Log.w(TAG, "iMin print timed out (no callback)");
                    promise.reject("PRINT_TIMEOUT", "iMin Drucker antwortet nicht");
                };
                // After 6000 ms with no callback the promise is rejected. completeOk and
                // completeError remove this runnable, and the compareAndSet guard covers a
                // callback that arrives after it has fired.
                handler.postDelayed(timeout, 6000L);

                // One job can report through more than one callback, for example onRunResult and
                // onPrintResult. Only the first one settles the promise; the rest return early.
                PrinterHelper.getInstance().sendRAWData(data, new INeoPrinterCallback() {
                    @Override
                    public void onRunResult(boolean result) {
                        if (result) {
                            completeOk();
                        } else {
                            completeError(-1, "iMin Druck fehlgeschlagen");
                        }
                    }

                    @Override
                    public void onReturnString(String value) {
                        // Not used for raw ESC/POS printing
                    }

                    @Override
                    public void onRaiseException(int code, String msg) {
                        completeError(code, msg);
                    }

                    @Override
                    public void onPrintResult(int code, String msg) {
                        if (code == 0) {
                            completeOk();
                        } else {
                            completeError(code, msg);
                        }
                    }

                    private void completeOk() {
                        if (!settled.compareAndSet(false, true)) return;
                        handler.removeCallbacks(timeout);
                        promise.resolve(true);
                    }

                    private void completeError(int code, String msg) {
                        if (!settled.compareAndSet(false, true)) return;
                        handler.removeCallbacks(timeout);
                        Log.w(TAG, "iMin print exception " + code + ": " + msg);
                        promise.reject("PRINT_ERROR", "iMin Druckfehler " + code + ": " + msg);
                    }
                });
            } catch (Exception e) {
                // If sendRAWData throws after the timeout was posted, settling here turns that
                // timeout into a no-op.
                if (settled.compareAndSet(false, true)) {
                    Log.e(TAG, "iMin printRawData failed: " + e.getMessage());
                    promise.reject("PRINT_ERROR", "Druckfehler: " + e.getMessage());
                }
            }
        } else {
            // Try to bind/init once more as a recovery attempt
            bindPrinter();
            initImin();
            // The retry above only starts binding, so this call still rejects; a later call can
            // succeed once a service connects.
            promise.reject("PRINT_ERROR", "Kein integrierter Drucker gefunden");
        }
    }

    /**
     * Custom ESC/POS executor for Sunmi.
     *
     * Text bytes are appended as single chars to a StringBuilder and printed via
     * printText(String, callback). Byte 0x80 is explicitly decoded to € (U+20AC).
     * All other text bytes pass through as ISO-8859-1.
     */
    private void executeEscPos(byte[] data) throws RemoteException {
        // Text is buffered and flushed before every ESC or GS command, so styles, alignment, feeds
        // and cuts apply in stream order.
        StringBuilder sb = new StringBuilder(256);
        int i = 0;
        int len = data.length;

        // QR code state
        int qrModuleSize = 6;
        // The default 49 gives ecIndex 1 at print time (49 - 48).
        int qrEcLevel = 49; // ASCII '1'
        String pendingQrData = null;

        // Bytes other than ESC, GS, LF, CR, printable ASCII, 0x80 and 0xA0..0xFF are dropped, e.g.
        // TAB and 0x81..0x9F.
        while (i < len) {
            // & 0xFF maps the signed byte to 0..255, so the 0x80..0xFF comparisons work.
            int b = data[i] & 0xFF;

            if (b == 0x1B) {
                // ESC command — flush text first
                flushText(sb);
                // A trailing ESC with no command byte ends parsing.
                if (i + 1 >= len) break;
                int cmd = data[i + 1] & 0xFF;

                if (cmd == 0x40) {
                    // ESC @ — Initialize
                    printerService.printerInit(null);
                    i += 2;
                } else if (cmd == 0x61) {
                    // ESC a n — Alignment (0=left, 1=center, 2=right)
                    if (i + 2 < len) {
                        int align = data[i + 2] & 0xFF;
                        printerService.setAlignment(align, null);
                        i += 3;
                    } else break;
                } else if (cmd == 0x21) {
                    // ESC ! n — Print mode (bit 4 = bold, bit 5 = double height)
                    if (i + 2 < len) {
                        int mode = data[i + 2] & 0xFF;
                        boolean bold = (mode & 0x10) != 0;
                        boolean doubleHeight = (mode & 0x20) != 0;
                        // Both styles are set on every ESC !, so a mode byte of 0 turns both off.
                        printerService.setPrinterStyle(1001, bold ? 1 : 2); // 1=ON, 2=OFF
                        printerService.setPrinterStyle(1000, doubleHeight ? 1 : 2); // 1=ON, 2=OFF
                        i += 3;
                    } else break;
                } else if (cmd == 0x45) {
                    // ESC E n — Bold on/off
                    if (i + 2 < len) {
                        int on = data[i + 2] & 0xFF;
                        printerService.setPrinterStyle(1002, on != 0 ? 1 : 2); // 1=ON, 2=OFF
                        i += 3;
                    } else break;
                } else if (cmd == 0x64) {
                    // ESC d n — Feed n lines
                    if (i + 2 < len) {
                        int n = data[i + 2] & 0xFF;
                        // ESC d 0 consumes its three bytes without feeding.
                        if (n > 0) printerService.lineWrap(n, null);
                        i += 3;
                    } else break;
                } else if (cmd == 0x74) {
                    // ESC t n — Code page select (ignored)
                    i += 2;
                    if (i < len) i += 1;
                } else if (cmd == 0x42) {
                    // ESC B n t — Beep (ignored)
                    i += 2;
                    // Clamped so a truncated ESC B at the end leaves i at len at most.
                    int skip = Math.min(2, len - i);
                    i += skip;
                } else {
                    // Unknown ESC command — skip 2 bytes
                    i += 2;
                }
            } else if (b == 0x1D) {
                // GS command — flush text first
                flushText(sb);
                if (i + 1 >= len) break;
                int cmd = data[i + 1] & 0xFF;

                if (cmd == 0x56) {
                    // GS V — Partial cut
                    int skip = Math.min(2, len - i - 1);
                    i += 1 + skip;
                    // Issued after the flush above, so preceding text prints before the cut.
                    printerService.cutPaper(null);
                } else if (cmd == 0x28) {
                    // GS ( k pL pH cn fn ... — QR code sequence
                    if (i + 5 >= len) break;
                    int k = data[i + 2] & 0xFF;
                    int pL = data[i + 3] & 0xFF;
                    int pH = data[i + 4] & 0xFF;
                    // Little-endian 16-bit length: pL=3, pH=0 gives 3; pL=0, pH=1 gives 256.
                    int payloadLen = pL | (pH << 8);
                    // payloadLen counts the bytes after pH, so the whole command spans 5 +
                    // payloadLen bytes from i.
                    if (k != 0x6B || payloadLen < 1 || i + 4 + payloadLen >= len) {
                        // Not a QR command or truncated — skip over its declared payload
                        i = i + 5 + payloadLen;
                        // continue bypasses the shared advance at the end of this branch, since i
                        // is already moved.
                        continue;
                    }
                    int qrSub1 = data[i + 5] & 0xFF;
                    int qrSub2 = data[i + 6] & 0xFF;
                    // Excludes cn and fn. For the module-size command, pL=3 gives one parameter.
                    int qrParamLen = payloadLen - 2;

                    if (qrSub1 == 0x31) {
                        if (qrSub2 == 0x43 && qrParamLen >= 1) {
                            // GS ( k n 1 67 i — module size
                            qrModuleSize = data[i + 7] & 0xFF;
                        } else if (qrSub2 == 0x45 && qrParamLen >= 1) {
                            // GS ( k n 1 69 i — error correction
                            qrEcLevel = data[i + 7] & 0xFF;
                        } else if (qrSub2 == 0x50 && qrParamLen >= 1) {
                            // GS ( k n 1 80 1 data — store QR data
                            int dataStart = i + 8;
                            // A store command has payloadLen = data length + 3, so "ABC" gives
                            // pL=6, pH=0 and dataLen 3.
                            int dataLen = payloadLen - 3; // subtract cn, fn, m
                            byte[] qrBytes = new byte[dataLen];
                            System.arraycopy(data, dataStart, qrBytes, 0, dataLen);
                            // Decoded with the platform default charset, not byte-to-char like the
                            // text path.
                            pendingQrData = new String(qrBytes);
                        } else if (qrSub2 == 0x51 && pendingQrData != null) {
                            // GS ( k n 1 81 m — print QR code
                            int ecIndex = Math.max(0, qrEcLevel - 48); // ASCII → index
                            try {
                                // A failed QR print is only logged, so the rest of the receipt
                                // still prints.
                                printerService.printQRCode(pendingQrData, qrModuleSize, ecIndex, null);
                            } catch (RemoteException e) {
                                Log.w(TAG, "printQRCode failed: " + e.getMessage());
                            }
                            // Cleared after printing, so a second print command without new stored
                            // data prints nothing.
                            pendingQrData = null;
                        }
                    }
                    // For example, pL=3, pH=0 advances i by 8 in total.
                    i += 5 + payloadLen; // skip GS ( k pL pH + payload
                } else {
                    // Unknown GS command — skip 2 bytes
                    i += 2;
                }
            } else if (b == 0x0A) {
                // LF
                sb.append('\n');
                // CR is dropped, so CRLF produces a single newline.
                i++;
            } else if (b == 0x0D) {
                // CR — skip
                i++;
            } else if (b >= 0x20 && b <= 0x7E) {
                // Printable ASCII
                sb.append((char) b);
                i++;
            } else if (b >= 0xA0 && b <= 0xFF) {
                // ESC/POS raw: ISO-8859-1 bytes → chars directly (umlauts pass through)
                sb.append((char) b);
                // ISO-8859-1 matches the first 256 Unicode code points, so the cast is exact: 0xFC
                // becomes 'ü'.
                i++;
            } else if (b == 0x80) {
                // Byte 0x80 Euro sign → € (U+20AC)
                sb.append('\u20AC');
                i++;
            } else {
                // Skip other control chars
                i++;
            }
        }

        // Prints any text after the last command.
        flushText(sb);
    }

    /**
     * Print text from StringBuilder and clear the buffer.
     */
    private void flushText(StringBuilder sb) throws RemoteException {
        // An empty buffer makes no service call, so back-to-back commands never print empty
        // strings.
        if (sb.length() == 0) return;
        printerService.printText(sb.toString(), null);
        sb.setLength(0);
    }

    /**
     * Cut the paper.
     */
    @ReactMethod
    public void cutPaper(Promise promise) {
        if (connected && printerService != null) {
            try {
                printerService.cutPaper(null);
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject("PRINT_ERROR", e.getMessage());
            }
        } else if (iminAvailable()) {
            try {
                // iMin: use partialCut
                PrinterHelper.getInstance().partialCut();
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject("PRINT_ERROR", e.getMessage());
            }
        } else {
            promise.reject("PRINT_ERROR", "Kein Drucker verbunden");
        }
    }

    /**
     * Reconnect / re-bind the printer service.
     */
    @ReactMethod
    public void reconnect(Promise promise) {
        try {
            // Unbind errors are ignored because the fields are reset below anyway.
            InnerPrinterManager.getInstance().unBindService(getReactApplicationContext(), callback);
        } catch (Exception e) {
            // Ignore unbind errors
        }
        printerService = null;
        connected = false;
        deviceType = "unknown";
        // Cleared so the next status query retries iMin init even if the init below fails.
        iminInitTried = false;

        // Re-bind Sunmi
        bindPrinter();
        // Re-init iMin
        initImin();

        // Give services time to connect before resolving
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The status is read once after 3000 ms; a service that connects later is not
            // reflected. This promise never rejects.
            if (connected) {
                promise.resolve("sunmi");
            } else if (iminAvailable()) {
                promise.resolve("imin");
            } else {
                promise.resolve("unknown");
            }
        }, 3000);
    }
}
