package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.PrinterHelper;
import com.imin.printer.StandInIminPrinter;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.StandInSunmiPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.IntConsumer;

@RunWith(RobolectricTestRunner.class)
public class BuiltInPrinterModuleTest {

    private static BuiltInPrinterModule start() {
        BuiltInPrinterModule module = Host.module(Host.context(false), BuiltInPrinterModule.class);
        Host.idle();
        return module;
    }

    private static String base64(String latin1) {
        return Base64.encodeToString(latin1.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertStatuses(BuiltInPrinterModule module, IntConsumer setStatus, int[] codes,
            String... names) {
        for (int i = 0; i < codes.length; i++) {
            setStatus.accept(codes[i]);
            Promise status = mock(Promise.class);
            module.getPrinterStatus(status);
            verify(status).resolve(names[i]);
        }
    }

    @Test
    public void sunmiTypeStatusesAndCut() {
        StandInSunmiPrinter printer = Host.install(InnerPrinterManager.serviceIntent(), new StandInSunmiPrinter());
        BuiltInPrinterModule module = start();

        Promise type = mock(Promise.class);
        module.getDeviceType(type);
        verify(type).resolve("sunmi");

        assertStatuses(module, printer::setStatus, new int[] {1, 2, 3, 4, 5, 6, 7, 505, 42}, "READY", "PREPARING",
            "ABNORMAL", "PAPER_NOT_FOUND", "OVERHEATED", "COVER_OPEN", "PAPER_CUT", "NOT_FOUND", "UNKNOWN");

        Promise cut = mock(Promise.class);
        module.cutPaper(cut);
        verify(cut).resolve(true);
        assertEquals("[cut]", printer.paper());
    }

    @Test
    public void sunmiGetsEscPosTranslatedIntoServiceCalls() {
        StandInSunmiPrinter printer = Host.install(InnerPrinterManager.serviceIntent(), new StandInSunmiPrinter());
        BuiltInPrinterModule module = start();
        String receipt = "\u001b@\u001ba\u0001\u001b!\u0030Caf\u00e9\r\n"
            + "\u001b!\u0000\u001bE\u0001Total \u0080 4.50\u001bE\u0000\t\n"
            + "\u001b-\u0001\u001dB\u0001ok\u001bd\u0000\u001bd\u0002"
            + "\u001d(k\u0003\u00001C\u0004\u001d(k\u0003\u00001E2\u001d(k\u0006\u00001P0QR1\u001d(k\u0003\u00001Q0"
            + "\u001d(k\u0003\u00001Q0"
            + "\u001dVB\u0000end\u001ba";

        Promise promise = mock(Promise.class);
        module.printRawData(base64(receipt), promise);

        verify(promise).resolve(true);
        assertEquals("[init][align center][style 1001 on][style 1000 on]Caf\u00e9\n"
            + "[style 1001 off][style 1000 off][style 1002 on]Total \u20ac 4.50[style 1002 off]\n"
            + "ok[feed 2][QR size 4 level 2: QR1][cut]end", printer.paper());

        Promise bad = mock(Promise.class);
        module.printRawData("not base64!", bad);
        verify(bad).reject(eq("PRINT_ERROR"), anyString());
    }

    @Test
    public void iminTypeStatusesPrintAndCut() {
        StandInIminPrinter printer = Host.install(PrinterHelper.serviceIntent(), new StandInIminPrinter());
        BuiltInPrinterModule module = start();

        Promise type = mock(Promise.class);
        module.getDeviceType(type);
        verify(type).resolve("imin");

        assertStatuses(module, printer::setStatus, new int[] {0, 1, 2, 3, 4, 5, 9}, "READY", "PREPARING",
            "ABNORMAL", "OVERHEATED", "COVER_OPEN", "PAPER_NOT_FOUND", "UNKNOWN");

        printer.setStatus(0);
        Promise print = mock(Promise.class);
        module.printRawData(base64("\u001b@Hi\n\u001dV\u0001"), print);
        Host.idle();
        verify(print).resolve(true);

        Promise cut = mock(Promise.class);
        module.cutPaper(cut);
        verify(cut).resolve(true);
        assertEquals("<1B>@Hi\n<1D>V<01>[partial cut]", printer.paper());

        printer.setStatus(5);
        Promise failed = mock(Promise.class);
        module.printRawData(base64("Hi"), failed);
        Host.idle();
        verify(failed).reject(eq("PRINT_ERROR"), anyString());
    }

    @Test
    public void iminFirstCallbackSettlesAndSilenceTimesOut() {
        boolean[] silent = {false};
        Host.install(PrinterHelper.serviceIntent(), new StandInIminPrinter() {
            @Override
            public void sendRAWData(byte[] data, INeoPrinterCallback callback) {
                if (!silent[0]) {
                    callback.onRunResult(true);
                    callback.onRaiseException(3, "late");
                }
            }
        });
        BuiltInPrinterModule module = start();

        Promise first = mock(Promise.class);
        module.printRawData(base64("Hi"), first);
        advance(7000);
        verify(first).resolve(true);
        verify(first, never()).reject(anyString(), anyString());

        silent[0] = true;
        Promise timedOut = mock(Promise.class);
        module.printRawData(base64("Hi"), timedOut);
        advance(5900);
        verify(timedOut, never()).reject(anyString(), anyString());
        advance(200);
        verify(timedOut).reject(eq("PRINT_TIMEOUT"), anyString());
    }

    @Test
    public void noPrinterRejectsAndBindsAgain() {
        BuiltInPrinterModule module = start();

        Promise type = mock(Promise.class);
        module.getDeviceType(type);
        verify(type).resolve("unknown");
        Promise status = mock(Promise.class);
        module.getPrinterStatus(status);
        verify(status).resolve("NOT_FOUND");
        Promise cut = mock(Promise.class);
        module.cutPaper(cut);
        verify(cut).reject(eq("PRINT_ERROR"), anyString());

        Host.install(InnerPrinterManager.serviceIntent(), new StandInSunmiPrinter());
        Promise print = mock(Promise.class);
        module.printRawData(base64("Hi"), print);
        verify(print).reject(eq("PRINT_ERROR"), anyString());
        Host.idle();
        Promise later = mock(Promise.class);
        module.getDeviceType(later);
        verify(later).resolve("sunmi");
    }

    @Test
    public void reconnectAnswersAfterThreeSecondsWithTheTypeFound() {
        Host.install(InnerPrinterManager.serviceIntent(), new StandInSunmiPrinter());
        BuiltInPrinterModule module = start();

        Promise promise = mock(Promise.class);
        module.reconnect(promise);
        advance(2900);
        verify(promise, never()).resolve(anyString());
        advance(200);
        verify(promise).resolve("sunmi");
    }
}
