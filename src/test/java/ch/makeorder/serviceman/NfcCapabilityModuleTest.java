/*
 * Checks how NfcCapabilityModule.getStatus reports NFC hardware, HCE support and the adapter's
 * on/off state. Robolectric's NFC adapter and package manager are switched between cases.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcCapabilityModuleTest {

    /**
     * The same context is handed to the module, so feature flags set on its PackageManager are
     * what the module sees.
     */
    private final BridgeReactContext context = Host.context(false);
    private final NfcCapabilityModule module = Host.module(context, NfcCapabilityModule.class);

    /**
     * Flattens the resolved map to "hasNfc hasHce enabled", for example "true true false".
     */
    private String status() {
        Promise promise = mock(Promise.class);
        module.getStatus(promise);
        JavaOnlyMap status = Host.resolved(promise);
        return status.getBoolean("hasNfc") + " " + status.getBoolean("hasHce") + " " + status.getBoolean("enabled");
    }

    @Test
    public void featuresCountWithoutAdapter() {
        // Without NFC hardware every flag is false.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("false false false", status());

        // The HCE feature alone sets hasHce, so hasHce follows the system feature and does not
        // depend on an adapter being present.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc.hce", true);
        assertEquals("false true false", status());
    }

    @Test
    public void adapterCountsAndTellsEnabled() {
        // With hardware present but the adapter off, enabled stays false.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc.hce", true);
        assertEquals("true true false", status());

        // enabled follows the adapter's own switch.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        assertEquals("true true true", status());
    }
}
