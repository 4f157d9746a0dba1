/*
 * Checks WorldlineSoftPosModule, which drives a payment app on the same device by starting
 * activities for result. Payments, refunds and reversals go out under the WPI action with a JSON
 * WPI_REQUEST, and device management goes out under the WMI action with a JSON WMI_REQUEST. Each
 * test starts an operation and takes the started intent from the shadow activity to inspect its
 * action and extras. It then feeds an answer back through context.onActivityResult under that
 * intent's request code and reads the map the promise was resolved with. Only one operation may be
 * pending: a second call before the answer arrives is rejected with BUSY.
 */
package ch.makeorder.serviceman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WorldlineSoftPosModuleTest {
    /**
     * The package the WPI intents are addressed to. Making it resolvable or installed is what
     * makes the module report itself available.
     */
    private static final String TOM = "eu.softpos.softposwrapper.wl";

    private final BridgeReactContext context = Host.context(true);
    private final WorldlineSoftPosModule module = Host.module(context, WorldlineSoftPosModule.class);


    /**
     * Removes the next intent started for result from the shadow activity's queue, so call it
     * exactly once per started operation.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(context.getCurrentActivity()).getNextStartedActivityForResult();
    }

    /**
     * Answers with RESULT_OK under the started intent's own request code, which is how the module
     * finds the pending operation. Passing null data imitates an app that returns without extras.
     */
    private void answer(ShadowActivity.IntentForResult started, Intent data) {
        context.onActivityResult(context.getCurrentActivity(), started.requestCode, Activity.RESULT_OK, data);
    }

    /** Starts a purchase and answers it with the given WPI_RESPONSE under the given session id. */
    private JavaOnlyMap purchaseAnswered(String response, boolean sameSession) {
        Promise promise = mock(Promise.class);
        // The lowercase currency, null reference and version "2.1" are accepted, and the resulting
        // requests are not inspected here. Completing each purchase before returning keeps the
        // next call from being rejected as BUSY.
        module.purchase(100, "chf", 0, null, "2.1", promise);
        ShadowActivity.IntentForResult started = started();
        // With sameSession false, the answer carries "other" instead of the session id the module
        // put on the request.
        String session = sameSession ? started.intent.getStringExtra("WPI_SESSION_ID") : "other";
        answer(started, new Intent().putExtra("WPI_RESPONSE", response).putExtra("WPI_SESSION_ID", session));
        return Host.resolved(promise);
    }

    @Test
    public void availableByWpiAction() {
        // No app handles the WPI action and none is installed, so availability resolves false.
        Promise none = mock(Promise.class);
        module.isAvailable(none);
        verify(none).resolve(false);

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = TOM;
        handler.activityInfo.name = TOM + ".Pay";
        // The handler is registered only for the WPI action addressed to the package. That alone
        // makes isAvailable resolve true, without installing the package.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
            new Intent("com.worldline.payment.action.PROCESS_TRANSACTION").setPackage(TOM), handler);
        Promise byAction = mock(Promise.class);
        module.isAvailable(byAction);
        verify(byAction).resolve(true);
    }

    @Test
    public void availableByInstalledPackage() {
        // An installed package is enough, even when no handler is registered for the action.
        Host.installApp(TOM);
        Promise promise = mock(Promise.class);
        module.isAvailable(promise);
        verify(promise).resolve(true);
    }

    @Test
    public void purchaseStartsWpiIntentAndIsBusyUntilAnswered() throws Exception {
        Promise promise = mock(Promise.class);
        // The amount is in minor units and passes through unchanged (9250). The null currency
        // becomes CHF and the null version becomes "2.2". For the reference, the expected value
        // drops spaces, '#', '/' and the umlauts, giving "Tisch4Rechnung-12undnochvielmehr" (32
        // characters), which is then cut to 30.
        module.purchase(9250, null, 150, "Tisch #4 / Rechnung-12 äöü und noch viel mehr", null, promise);
        ShadowActivity.IntentForResult started = started();
        Intent intent = started.intent;
        assertEquals("com.worldline.payment.action.PROCESS_TRANSACTION", intent.getAction());
        assertEquals(TOM, intent.getPackage());
        assertEquals("WPI_SVC_PAYMENT", intent.getStringExtra("WPI_SERVICE_TYPE"));
        assertEquals("2.2", intent.getStringExtra("WPI_VERSION"));
        JSONObject request = new JSONObject(intent.getStringExtra("WPI_REQUEST"));
        assertEquals("CHF", request.getString("currency"));
        assertEquals(9250, request.getInt("requestedAmount"));
        assertEquals(150, request.getInt("tipAmount"));
        assertEquals("Tisch4Rechnung-12undnochvielme", request.getString("reference"));

        Promise busy = mock(Promise.class);
        // A refund while the purchase is still unanswered is turned away without starting
        // anything.
        module.refund(100, "EUR", "PSR-1", "r", null, busy);
        verify(busy).reject(eq("BUSY"), anyString());

        // A null answer makes the result inconclusive rather than failed. It still carries the
        // request's session id, so the caller can look the transaction up later.
        answer(started, null);
        JavaOnlyMap result = Host.resolved(promise);
        assertTrue(result.getBoolean("inconclusive"));
        assertEquals(intent.getStringExtra("WPI_SESSION_ID"), result.getString("sessionId"));
    }

    @Test
    public void paymentResultIsApprovedOnlyForSuccessInItsSession() {
        // authorizedAmount in the response comes back as authorizedAmountMinor, and approved is
        // set only for WPI_RESULT_SUCCESS.
        String success = "{\"result\":\"WPI_RESULT_SUCCESS\",\"paymentSolutionReference\":\"PSR-9\",\"authorizedAmount\":100}";
        JavaOnlyMap approved = purchaseAnswered(success, true);
        assertTrue(approved.getBoolean("approved"));
        assertEquals("PSR-9", approved.getString("paymentSolutionReference"));
        assertEquals(100, approved.getInt("authorizedAmountMinor"));

        // Even a success is not approved when the answer's session id differs from the request's.
        JavaOnlyMap otherSession = purchaseAnswered(success, false);
        assertFalse(otherSession.getBoolean("approved"));
        assertFalse(otherSession.getBoolean("sessionMatches"));

        assertFalse(purchaseAnswered("{\"result\":\"WPI_RESULT_FAILURE\"}", true).getBoolean("approved"));
        // A response that is not JSON, like a missing one, counts as inconclusive, and the parse
        // failure is reported under parseError.
        JavaOnlyMap broken = purchaseAnswered("not json", true);
        assertTrue(broken.getBoolean("inconclusive"));
        assertTrue(broken.hasKey("parseError"));
        assertTrue(purchaseAnswered(null, true).getBoolean("inconclusive"));
    }

    @Test
    public void reversalAndRefundNeedTheirReference() throws Exception {
        // An empty reversal reference and a null refund reference are both rejected as bad
        // arguments. Both rejections happen before anything is started.
        Promise[] bad = {mock(Promise.class), mock(Promise.class)};
        module.reversal("", "r", null, bad[0]);
        module.refund(100, "EUR", null, "r", null, bad[1]);
        for (Promise promise : bad) {
            verify(promise).reject(eq("WPI_BAD_ARGS"), anyString());
        }

        // This reversal starts even though the two calls above were rejected, so a rejected call
        // leaves the module free. The reference goes into the request JSON as
        // paymentSolutionReference.
        module.reversal("PSR-1", null, null, mock(Promise.class));
        Intent reversal = started().intent;
        assertEquals("WPI_SVC_CANCEL_PAYMENT", reversal.getStringExtra("WPI_SERVICE_TYPE"));
        assertEquals("PSR-1", new JSONObject(reversal.getStringExtra("WPI_REQUEST")).getString("paymentSolutionReference"));
    }

    @Test
    public void managementOperationsStartWmiAndParseTheResponse() throws Exception {
        Promise register = mock(Promise.class);
        module.registerDevice("token-1", register);
        ShadowActivity.IntentForResult started = started();
        assertEquals("com.worldline.management.action.PROCESS_OPERATION", started.intent.getAction());
        assertEquals("WMI_SVC_REGISTER", started.intent.getStringExtra("WMI_SERVICE_TYPE"));
        assertEquals("token-1", new JSONObject(started.intent.getStringExtra("WMI_REQUEST")).getString("registrationToken"));
        // The WMI answer comes back under WMI_RESPONSE, and its result and remark map to success
        // and remark.
        answer(started, new Intent().putExtra("WMI_RESPONSE", "{\"result\":\"WMI_RESULT_SUCCESS\",\"remark\":\"ok\"}"));
        JavaOnlyMap registered = Host.resolved(register);
        assertTrue(registered.getBoolean("success"));
        assertEquals("ok", registered.getString("remark"));

        Promise status = mock(Promise.class);
        module.checkStatus(status);
        started = started();
        assertEquals("WMI_SVC_CHECK_STATUS", started.intent.getStringExtra("WMI_SERVICE_TYPE"));
        // A missing management answer resolves with errorCondition WMI_NO_RESPONSE instead of
        // rejecting. Unparseable JSON resolves in the same way with WMI_PARSE_ERROR.
        answer(started, null);
        assertEquals("WMI_NO_RESPONSE", Host.<JavaOnlyMap>resolved(status).getString("errorCondition"));

        Promise unregister = mock(Promise.class);
        module.unregisterDevice(unregister);
        started = started();
        assertEquals("WMI_SVC_AUTH_UNREGISTER", started.intent.getStringExtra("WMI_SERVICE_TYPE"));
        answer(started, new Intent().putExtra("WMI_RESPONSE", "{broken"));
        assertEquals("WMI_PARSE_ERROR", Host.<JavaOnlyMap>resolved(unregister).getString("errorCondition"));
    }

    @Test
    public void transactionsNeedAnActivity() {
        // Without an activity, both payment and management calls reject with NO_ACTIVITY.
        WorldlineSoftPosModule withoutActivity = Host.module(Host.context(false), WorldlineSoftPosModule.class);
        Promise purchase = mock(Promise.class);
        withoutActivity.purchase(100, "CHF", 0, "r", null, purchase);
        verify(purchase).reject(eq("NO_ACTIVITY"), anyString());
        Promise status = mock(Promise.class);
        withoutActivity.checkStatus(status);
        verify(status).reject(eq("NO_ACTIVITY"), anyString());
    }
}
