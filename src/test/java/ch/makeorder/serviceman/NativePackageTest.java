/*
 * Checks that NativePackage creates exactly these eleven modules, in this order, and no view
 * managers.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePackageTest {

    @Test
    public void createsTheElevenModulesAndNoViewManagers() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : Host.modules(Host.context(false))) {
            names.add(module.getName());
        }
        // The list is compared in order, so reordering creation in NativePackage breaks this test
        // even with the same set.
        assertEquals(Arrays.asList("BuiltInPrinterModule", "USBPrinterModule", "NetworkPrinterModule",
            "BluetoothPrinterModule", "SoundModule", "SumUpModule", "WorldlineModule", "WorldlineTimModule",
            "WorldlineSoftPosModule", "NfcCapabilityModule", "ApkUpdaterModule"), names);
        // View managers are asked for on a fresh context, separate from the one used for the
        // modules.
        assertTrue(new NativePackage().createViewManagers(Host.context(false)).isEmpty());
    }
}
