package ch.makeorder.serviceman;

import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Hosts the package as React Native does: a BridgeReactContext on Robolectric's application, the
 * modules that NativePackage creates in it, and stand-in devices bound as the system binds them.
 */
final class Host {
    private Host() {}

    static BridgeReactContext context(boolean resumedActivity) {
        BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        if (resumedActivity) {
            context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        }
        return context;
    }

    static List<NativeModule> modules(BridgeReactContext context) {
        return new NativePackage().createNativeModules(context);
    }

    static <T extends NativeModule> T module(BridgeReactContext context, Class<T> type) {
        for (NativeModule module : modules(context)) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError("NativePackage has no " + type.getSimpleName());
    }

    /** Registers a stand-in device as the service that binds under the given intent. */
    static <T extends IBinder> T install(Intent serviceIntent, T device) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, new ComponentName(serviceIntent.getPackage(), "PrinterService"), device);
        return device;
    }

    /** Installs an app whose launcher activity can be started. */
    static void installApp(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** What the promise resolved with. */
    @SuppressWarnings("unchecked")
    static <T> T resolved(Promise promise) {
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        return (T) value.getValue();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
