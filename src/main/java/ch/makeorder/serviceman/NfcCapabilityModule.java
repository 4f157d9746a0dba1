package ch.makeorder.serviceman;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Reports the device's NFC/HCE capabilities and whether NFC is enabled.
 */
public class NfcCapabilityModule extends ReactContextBaseJavaModule {

    public NfcCapabilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NfcCapabilityModule";
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        ReactApplicationContext ctx = getReactApplicationContext();
        PackageManager pm = ctx.getPackageManager();

        // NFC/HCE count as present if the system feature is declared
        // or an adapter is returned.
        boolean hasNfcFeature = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        boolean hasHceFeature = pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        // The adapter lookup may throw; in that case NFC is reported as not enabled.
        boolean adapterEnabled = false;
        NfcAdapter adapter = null;
        try {
            NfcManager manager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
            // A null manager is treated the same as a missing adapter.
            adapter = manager != null ? manager.getDefaultAdapter() : null;
            adapterEnabled = adapter != null && adapter.isEnabled();
        } catch (Exception ignored) {
            // Treat as unavailable adapter, but still trust the feature flags.
        }

        // A returned adapter counts as NFC and HCE support even when the feature flags are absent.
        boolean hasNfc = hasNfcFeature || adapter != null;
        boolean hasHce = hasHceFeature || adapter != null;

        WritableMap result = Arguments.createMap();
        result.putBoolean("hasNfc", hasNfc);
        result.putBoolean("hasHce", hasHce);
        // False whenever the adapter is missing, disabled, or the lookup threw.
        result.putBoolean("enabled", adapterEnabled);
        promise.resolve(result);
    }
}
