/*
 * Detects installed Worldline, SIX and Saferpay apps and starts one of them. detectInstalledApp
 * checks each known package for an installed package. launchExternalApp tries the caller's package
 * first and then the known list, and starts the first launch intent it finds in a new task. The
 * module keeps no state between calls, so both methods can be called in any order.
 */
package ch.makeorder.serviceman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.List;

/**
 * Detects Worldline / SIX / Saferpay applications installed on the device
 * and hands off to them.
 *
 * `detectInstalledApp()` resolves to { installedPackages: string[], anyInstalled:
 * bool }.
 *
 * `launchExternalApp(packageName?)` starts the app activity by package name,
 * falling back to the known packages. Resolves with { launchedPackage: string }
 * or rejects with code NO_APP_INSTALLED when nothing matches.
 */
public class WorldlineModule extends ReactContextBaseJavaModule {

    /**
     * Tag for the error logged when starting an app fails.
     */
    private static final String TAG = "WorldlineModule";

    // Known package names, tried in order.
    private static final List<String> KNOWN_WORLDLINE_PACKAGES = Arrays.asList(
        "com.saferpay.payengine.terminal",
        "com.worldline.payengineplus",
        "ch.saferpay.ecom",
        "com.six.payment",
        "com.worldline.taponmobile"
    );

    public WorldlineModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WorldlineModule";
    }

    @ReactMethod
    public void detectInstalledApp(Promise promise) {
        PackageManager pm = getReactApplicationContext().getPackageManager();
        WritableArray found = Arguments.createArray();
        for (String pkg : KNOWN_WORLDLINE_PACKAGES) {
            try {
                // An absent package throws NameNotFoundException, which skips it; an installed
                // package without a launcher activity is still reported here although
                // launchExternalApp cannot start it.
                pm.getPackageInfo(pkg, 0);
                found.pushString(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        WritableMap result = Arguments.createMap();
        result.putArray("installedPackages", found);
        // Derived from the list size, e.g. one match gives installedPackages of length 1 and
        // anyInstalled true.
        result.putBoolean("anyInstalled", found.size() > 0);
        promise.resolve(result);
    }

    @ReactMethod
    public void launchExternalApp(String preferredPackage, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }
        PackageManager pm = activity.getPackageManager();

        // Prefer the package the caller passed in; fall back to
        // the known packages.
        String launched = null;
        Intent intent = null;
        // A null or empty preferred package goes straight to the list; a non-empty one need not be
        // among the known packages.
        if (preferredPackage != null && !preferredPackage.isEmpty()) {
            intent = pm.getLaunchIntentForPackage(preferredPackage);
            if (intent != null) launched = preferredPackage;
        }
        // Reached when no package was preferred or the preferred one has no launch intent; e.g.
        // preferring an absent "com.six.payment" while "com.worldline.taponmobile" is installed
        // launches and reports the latter.
        if (intent == null) {
            for (String pkg : KNOWN_WORLDLINE_PACKAGES) {
                intent = pm.getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    launched = pkg;
                    break;
                }
            }
        }
        if (intent == null) {
            promise.reject("NO_APP_INSTALLED",
                "Keine Worldline-/Saferpay-App auf diesem Geraet gefunden.");
            return;
        }
        try {
            // The app opens in its own task rather than on top of this app's back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            WritableMap result = Arguments.createMap();
            result.putString("launchedPackage", launched);
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch Worldline app " + launched, e);
            promise.reject("LAUNCH_FAILED", "App konnte nicht gestartet werden: "
                + e.getMessage());
        }
    }

}
