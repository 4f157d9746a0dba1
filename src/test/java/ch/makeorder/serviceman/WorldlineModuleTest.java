/*
 * Checks, under Robolectric, how WorldlineModule finds the known payment apps and launches one of
 * them, reporting each result through a mocked React Native Promise. JUnit builds a new instance
 * for every test method, so each test gets its own context and module from the fields.
 * Host.resolved reads the value a promise was resolved with. The launch helper also checks that
 * the package reported back is the one whose intent the current activity actually started.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldlineModuleTest {

    private final BridgeReactContext context = Host.context(true);
    private final WorldlineModule module = Host.module(context, WorldlineModule.class);


    /**
     * Consumes one started intent from the shadow activity's queue per call. The assertion ties
     * the resolved launchedPackage to the package of the intent that was really started, so the
     * two can't drift apart.
     */
    private String launch(String preferredPackage) {
        Promise promise = mock(Promise.class);
        module.launchExternalApp(preferredPackage, promise);
        String launched = Host.<JavaOnlyMap>resolved(promise).getString("launchedPackage");
        assertEquals(launched, shadowOf(context.getCurrentActivity()).getNextStartedActivity().getPackage());
        return launched;
    }

    @Test
    public void detectsInstalledAppsInListOrder() {
        // They are installed in the opposite order to the expected result, so the order asserted
        // below comes from the module's own list of packages, not from install order.
        Host.installApp("com.worldline.taponmobile");
        Host.installApp("com.saferpay.payengine.terminal");

        Promise promise = mock(Promise.class);
        module.detectInstalledApp(promise);

        JavaOnlyMap result = Host.resolved(promise);
        assertEquals(JavaOnlyArray.of("com.saferpay.payengine.terminal", "com.worldline.taponmobile"),
            result.getArray("installedPackages"));
        assertEquals(true, result.getBoolean("anyInstalled"));
    }

    @Test
    public void launchesPreferredThenFirstKnownElseRejects() {
        // With nothing installed yet, a launch with no preference must reject with
        // NO_APP_INSTALLED.
        Promise none = mock(Promise.class);
        module.launchExternalApp(null, none);
        verify(none).reject(eq("NO_APP_INSTALLED"), anyString());

        Host.installApp("com.six.payment");
        Host.installApp("com.worldline.payengineplus");
        Host.installApp("ch.example.terminal");
        assertEquals("ch.example.terminal", launch("ch.example.terminal"));
        // The preferred package is missing, so the launch falls back. The module picks
        // com.worldline.payengineplus although com.six.payment and ch.example.terminal are
        // installed too, so an unknown installed app never serves as the fallback.
        assertEquals("com.worldline.payengineplus", launch("ch.example.missing"));
        // An empty preference is treated like a missing one.
        assertEquals("com.worldline.payengineplus", launch(""));

        Promise noActivity = mock(Promise.class);
        // A context built with false leaves the module without an activity, and the launch rejects
        // with NO_ACTIVITY even though apps are installed.
        Host.module(Host.context(false), WorldlineModule.class).launchExternalApp(null, noActivity);
        verify(noActivity).reject(eq("NO_ACTIVITY"), anyString());
    }
}
