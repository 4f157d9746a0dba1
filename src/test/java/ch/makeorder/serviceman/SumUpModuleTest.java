/*
 * Checks SumUpModule's login, checkout, card-reader and external-app calls. Each call starts a
 * screen on the current activity and settles its promise when the result for that screen comes
 * back. Results are fed through the context's onActivityResult with the request code the module
 * used. The result intent's "smp-result-code" decides resolve or reject: here 1 succeeds and 2
 * fails for login and checkout. Without a current activity, every screen call rejects with
 * NO_ACTIVITY.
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

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.sumup.checkout.core.models.TransactionInfo;
import com.sumup.merchant.reader.api.SumUpAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SumUpModuleTest {

    /**
     * A resumed activity is needed because the module starts its screens from the current
     * activity.
     */
    private final BridgeReactContext context = Host.context(true);
    private final SumUpModule module = Host.module(context, SumUpModule.class);


    /** Takes the screen that was started and answers it as the host delivers an activity result. */
    private Intent answer(String action, Intent result) {
        // Each call takes the oldest unanswered started-for-result intent, so answers must follow
        // the order in which the screens were started.
        Activity activity = context.getCurrentActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Passing the module's own request code back lets its activity-event listener match the
        // result to the pending promise; the result code is RESULT_OK every time.
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, result);
        return started.intent;
    }

    private static Intent result(int code) {
        // "smp-message" is set so that rejections have a message to carry.
        return new Intent().putExtra("smp-result-code", code).putExtra("smp-message", "m");
    }

    @Test
    public void loginSettlesByTheScreensResult() {
        Promise logout = mock(Promise.class);
        // Logout resolves true even with no one logged in.
        module.logout(logout);
        verify(logout).resolve(true);
        Promise before = mock(Promise.class);
        module.isLoggedIn(before);
        verify(before).resolve(false);

        Promise ok = mock(Promise.class);
        module.login("APP-CODE", ok);
        // The app code given to login is sent to the screen as "affiliate-key".
        Intent screen = answer(SumUpAPI.ACTION_LOGIN, result(1));
        assertEquals("APP-CODE", screen.getStringExtra("affiliate-key"));
        // On success, the promise resolves with a map that repeats the screen's result code.
        assertEquals(1, Host.<JavaOnlyMap>resolved(ok).getInt("resultCode"));
        Promise after = mock(Promise.class);
        module.isLoggedIn(after);
        // The successful login result is what flips isLoggedIn to true.
        verify(after).resolve(true);

        Promise failed = mock(Promise.class);
        module.loginWithToken("APP-CODE", "token-1", failed);
        // The token travels as "access-token"; result code 2 turns into a LOGIN_FAILED rejection.
        assertEquals("token-1", answer(SumUpAPI.ACTION_LOGIN, result(2)).getStringExtra("access-token"));
        verify(failed).reject(eq("LOGIN_FAILED"), anyString());

        Promise noData = mock(Promise.class);
        module.login("APP-CODE", noData);
        // A null result intent rejects with LOGIN_ERROR.
        answer(SumUpAPI.ACTION_LOGIN, null);
        verify(noData).reject(eq("LOGIN_ERROR"), anyString());
        Promise noExtras = mock(Promise.class);
        module.login("APP-CODE", noExtras);
        // An intent with no extras also rejects with LOGIN_ERROR, since it has no result code to
        // read.
        answer(SumUpAPI.ACTION_LOGIN, new Intent());
        verify(noExtras).reject(eq("LOGIN_ERROR"), anyString());
    }

    @Test
    public void checkoutStartsPaymentAndSettlesByItsResult() {
        Promise prepare = mock(Promise.class);
        module.prepareForCheckout(prepare);
        // prepareForCheckout resolves true at once, without starting a screen.
        verify(prepare).resolve(true);

        Promise paid = mock(Promise.class);
        // The given transaction id "42" becomes "TAP-42" on the screen and in the result.
        module.checkout("4.50", "CHF", "Tisch 4", "42", true, true, paid);
        TransactionInfo info = new TransactionInfo("TX1", "M1", 4.5, null, "CHF", "SUCCESSFUL", "ECOM",
            "CONTACTLESS", new TransactionInfo.Card("VISA", "1234"), null);
        Intent screen = answer(SumUpAPI.ACTION_CHECKOUT,
            result(1).putExtra("smp-receipt-sent", true).putExtra("tx-info", info));
        assertEquals("4.50", screen.getStringExtra("total"));
        assertEquals("CHF", screen.getStringExtra("currency"));
        assertEquals("Tisch 4", screen.getStringExtra("title"));
        assertEquals("TAP-42", screen.getStringExtra("foreign-tx-id"));
        assertTrue(screen.getBooleanExtra("tip-on-card-reader", false));
        // transactionCode comes back as the foreign id "TAP-42", not as "TX1" from the returned
        // transaction info.
        JavaOnlyMap payment = Host.resolved(paid);
        assertEquals("TAP-42", payment.getString("transactionCode"));
        assertTrue(payment.getBoolean("receiptSent"));
        JavaOnlyMap details = (JavaOnlyMap) payment.getMap("transactionInfo");
        assertEquals("1234", details.getString("cardLast4Digits"));
        // The test expects tipAmount to read 0.0 and installments to be absent, so missing values
        // in the info are not passed through as present keys.
        assertEquals(0.0, details.getDouble("tipAmount"), 0);
        assertFalse(details.hasKey("installments"));

        Promise declined = mock(Promise.class);
        // With a null id, the module makes its own: "APP-" followed by a 36-character lowercase
        // id, as checked below.
        module.checkout("10", "EUR", "", null, false, false, declined);
        screen = answer(SumUpAPI.ACTION_CHECKOUT, result(2).putExtra("smp-tx-code", "TX2"));
        assertTrue(screen.getStringExtra("foreign-tx-id").matches("APP-[0-9a-f-]{36}"));
        assertFalse(screen.getBooleanExtra("tip-on-card-reader", true));
        // Result code 2 rejects with PAYMENT_FAILED, even though the result carries a transaction
        // code.
        verify(declined).reject(eq("PAYMENT_FAILED"), anyString());

        Promise invalid = mock(Promise.class);
        module.checkout("1", "chf", "", "1", true, false, invalid);
        // Lowercase "chf" is rejected with INVALID_CURRENCY.
        verify(invalid).reject(eq("INVALID_CURRENCY"), anyString());
        Promise badAmount = mock(Promise.class);
        module.checkout("4,50", "CHF", "", "1", true, false, badAmount);
        // A comma as the decimal separator is rejected with INVALID_AMOUNT, while "4.50" above is
        // accepted.
        verify(badAmount).reject(eq("INVALID_AMOUNT"), anyString());
    }

    @Test
    public void cardReaderPageResolvesItsResult() {
        Promise withExtras = mock(Promise.class);
        module.openCardReaderPage(withExtras);
        answer(SumUpAPI.ACTION_CARD_READER, result(3));
        // The card reader page resolves with the screen's result code rather than judging it.
        assertEquals(3, Host.<JavaOnlyMap>resolved(withExtras).getInt("resultCode"));

        Promise empty = mock(Promise.class);
        module.openCardReaderPage(empty);
        answer(SumUpAPI.ACTION_CARD_READER, new Intent());
        // Unlike login, an answer without extras still resolves, here with an empty map.
        assertEquals(0, Host.<JavaOnlyMap>resolved(empty).toHashMap().size());
    }

    @Test
    public void externalAppsAreDetectedAndLaunched() {
        Promise none = mock(Promise.class);
        module.launchExternalApp(none);
        // With no SumUp app installed, launching rejects with NO_APP_INSTALLED.
        verify(none).reject(eq("NO_APP_INSTALLED"), anyString());

        // The package gets a launcher activity, which is what makes it count as installed and
        // launchable.
        Host.installApp("com.sumup.merchant.reader.payments");
        Promise detected = mock(Promise.class);
        module.detectInstalledApp(detected);
        assertEquals(JavaOnlyArray.of("com.sumup.merchant.reader.payments"),
            Host.<JavaOnlyMap>resolved(detected).getArray("installedPackages"));
        Promise launched = mock(Promise.class);
        module.launchExternalApp(launched);
        assertEquals("com.sumup.merchant.reader.payments", Host.<JavaOnlyMap>resolved(launched).getString("launchedPackage"));
    }

    @Test
    public void screensNeedAnActivity() {
        // This context has no resumed activity.
        SumUpModule withoutActivity = Host.module(Host.context(false), SumUpModule.class);
        Promise[] promises = new Promise[5];
        for (int i = 0; i < promises.length; i++) {
            promises[i] = mock(Promise.class);
        }
        withoutActivity.login("A", promises[0]);
        withoutActivity.loginWithToken("A", "T", promises[1]);
        withoutActivity.checkout("1", "CHF", "", "1", true, false, promises[2]);
        withoutActivity.launchExternalApp(promises[3]);
        withoutActivity.openCardReaderPage(promises[4]);
        for (Promise promise : promises) {
            // Every screen call rejects with NO_ACTIVITY and never reaches the activity-result
            // path.
            verify(promise).reject(eq("NO_ACTIVITY"), anyString());
        }
    }
}
