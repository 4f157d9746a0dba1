/*
 * Builds a context with a resumed activity, creates the package's modules and prints their names,
 * then runs each call from the "calls" property in order. Each call is resolved by module name and
 * by a @ReactMethod of the same name. Its words are converted to the method's parameter types and
 * the method is invoked. The main looper is then pumped until the call's promise settles. At the
 * end the printer's paper shows everything the calls printed.
 */
package ch.makeorder.serviceman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.StandInSunmiPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Does what the app's JavaScript does: loads NativePackage in a React context on a device with a
 * Sunmi printer and calls the modules as NativeModules.Module.method(…). The calls come from the
 * system property "calls", separated by ';', each "Module.method arg …". Not run by the default
 * test command; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePackageExample {

    @Test
    public void run() throws Exception {
        // The printer is installed before the modules exist, so the built-in printer module can
        // find it when it starts.
        StandInSunmiPrinter printer = Host.install(InnerPrinterManager.serviceIntent(), new StandInSunmiPrinter());
        // A resumed activity lets modules that open screens run here as they would in the app.
        BridgeReactContext context = Host.context(true);
        List<NativeModule> modules = Host.modules(context);
        // Drains main-looper work queued while the modules were created, so setup finishes before
        // the first call.
        Host.idle();
        for (NativeModule module : modules) {
            System.out.println(module.getName());
        }
        // With the property unset, "" splits into one blank entry, which is skipped below, as are
        // empty pieces from stray or trailing ';'.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) {
                // For example, "BuiltInPrinterModule.getDeviceType" gives one word, so the method
                // is called with only a promise.
                run(modules, call.trim().split("\\s+"));
            }
        }
        System.out.println("Paper: " + printer.paper());
    }

    private static void run(List<NativeModule> modules, String[] words) throws Exception {
        // words[0] must have the form Module.method; the module part is matched against getName(),
        // not the Java class name.
        String[] target = words[0].split("\\.");
        NativeModule module = modules.stream().filter(m -> m.getName().equals(target[0])).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no module " + target[0]));
        // Only public @ReactMethod methods qualify; if several share the name, the first one
        // getMethods() returns is used.
        Method method = Arrays.stream(module.getClass().getMethods())
            .filter(m -> m.getName().equals(target[1]) && m.isAnnotationPresent(ReactMethod.class)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no method " + words[0]));

        AtomicBoolean settled = new AtomicBoolean();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Words line up with parameter positions, so a Promise parameter still uses up a
            // position. For printRawData(String, Promise), words[1] is the data and words[2] is
            // ignored; missing words come through as null.
            String word = i + 1 < words.length ? words[i + 1] : null;
            if (types[i] == Promise.class) {
                args[i] = promise(settled);
            } else if (types[i] == int.class) {
                args[i] = Integer.parseInt(word);
            } else if (types[i] == double.class) {
                args[i] = Double.parseDouble(word);
            } else if (types[i] == boolean.class) {
                args[i] = Boolean.parseBoolean(word);
            } else {
                // Any other type, String included, is passed as the raw word.
                args[i] = word;
            }
        }
        System.out.println("> " + String.join(" ", words));
        method.invoke(module, args);
        // Runs the main looper on, as a device's would, until the promise settles (10 s at most).
        boolean waits = Arrays.asList(types).contains(Promise.class);
        // At most 100 rounds of 100 ms looper time, which is 10 s. The 50 ms real sleep gives work
        // on other threads time to post its result.
        for (int ms = 0; ms < 10_000 && waits && !settled.get(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Runs whatever the settled call still left queued before the next call starts.
        Host.idle();
    }

    private static Promise promise(AtomicBoolean settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
            (proxy, method, args) -> {
                // Object methods such as equals, hashCode and toString go to the AtomicBoolean, so
                // the proxy still behaves as an ordinary object.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(settled, args);
                }
                // Every Promise method, resolve or reject, is printed with its arguments and marks
                // the call settled; they return void, hence null.
                System.out.println("  " + method.getName() + " " + Arrays.toString(args));
                settled.set(true);
                return null;
            });
    }
}
