package ch.makeorder.serviceman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.sumup.checkout.core.models.TransactionInfo;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Native bridge to SumUp SDK.
 *
 * Provides login, payment (tap-to-pay), and prepareForCheckout.
 * Results are returned via React Native Promises.
 */
public class SumUpModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SumUpModule";
    /**
     * These request codes route onActivityResult to the matching handler, so they must stay
     * distinct from each other and from REQUEST_CODE_CARD_READER.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;
    private static final int REQUEST_CODE_PAYMENT = 1002;

    // SumUp package names, tried in order during
    // detectInstalledApp / launchExternalApp.
    private static final List<String> KNOWN_SUMUP_PACKAGES = Arrays.asList(
        "com.sumup.merchant",
        "com.sumup.merchant.reader.payments"
    );

    // Request code for openCardReaderPage
    private static final int REQUEST_CODE_CARD_READER = 1003;

    /**
     * Each pending promise is held until its activity result arrives and is nulled once settled. A
     * new call before then overwrites the previous one.
     */
    private Promise mLoginPromise;
    private Promise mPaymentPromise;
    // Foreign transaction ID of the last checkout, used when the
    // payment result carries no tx-code.
    private String mLastForeignTxId;
    private Promise mCardReaderPromise;

    /**
     * Android's resultCode is not consulted. Each handler reads the outcome from the
     * smp-result-code extra, and other request codes are ignored.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_LOGIN) {
                handleLoginResult(data);
            } else if (requestCode == REQUEST_CODE_PAYMENT) {
                handlePaymentResult(data);
            } else if (requestCode == REQUEST_CODE_CARD_READER) {
                handleCardReaderResult(data);
            }
        }
    };

    public SumUpModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registered once in the constructor so results reach this module for its whole lifetime.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return "SumUpModule";
    }

    /**
     * Opens the SumUp login activity.
     *
     * @param applicationCode  Application code passed to SumUpLogin.builder
     */
    @ReactMethod
    public void login(String applicationCode, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }

        // Must be stored before the activity opens, because handleLoginResult settles it from the
        // activity callback.
        mLoginPromise = promise;

        SumUpLogin sumUpLogin = SumUpLogin.builder(applicationCode).build();
        SumUpAPI.openLoginActivity(activity, sumUpLogin, REQUEST_CODE_LOGIN);
    }

    /**
     * Login with an existing access token (merchant already authenticated).
     *
     * @param applicationCode  Application code passed to SumUpLogin.builder
     * @param accessToken      Valid access token from prior login
     */
    @ReactMethod
    public void loginWithToken(String applicationCode, String accessToken, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }

        mLoginPromise = promise;

        SumUpLogin sumUpLogin = SumUpLogin.builder(applicationCode)
            .accessToken(accessToken)
            .build();
        SumUpAPI.openLoginActivity(activity, sumUpLogin, REQUEST_CODE_LOGIN);
    }

    @ReactMethod
    public void logout(Promise promise) {
        SumUpAPI.logout();
        promise.resolve(true);
    }

    @ReactMethod
    public void isLoggedIn(Promise promise) {
        promise.resolve(SumUpAPI.isLoggedIn());
    }

    /**
     * Lets the SDK prepare for an upcoming checkout.
     */
    @ReactMethod
    public void prepareForCheckout(Promise promise) {
        SumUpAPI.prepareForCheckout();
        promise.resolve(true);
    }

    /**
     * Initiates a payment via tap-to-pay / card reader.
     * The promise resolves with the transaction details.
     *
     * @param amount           Payment amount as decimal string (e.g., "4.50")
     * @param currencyCode     ISO 4217 currency code (e.g., "CHF")
     * @param title            Title shown on payment screen
     * @param foreignTxId      Our internal transaction ID for tracking
     * @param tapToPay         true for tap-to-pay (transaction ID prefix "TAP-" instead of "APP-")
     * @param allowTip         true to show the tip page (calls tipOnCardReader())
     */
    @ReactMethod
    public void checkout(String amount, String currencyCode, String title, String foreignTxId, boolean tapToPay, boolean allowTip, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }

        // Stored before the currency and amount checks, so their reject paths below have to null
        // it again.
        mPaymentPromise = promise;

        SumUpPayment.Currency currency;
        try {
            // valueOf matches the enum constant name exactly and case-sensitively. Anything that
            // is not a constant name rejects with INVALID_CURRENCY.
            currency = SumUpPayment.Currency.valueOf(currencyCode);
        } catch (IllegalArgumentException e) {
            promise.reject("INVALID_CURRENCY", "Unknown currency: " + currencyCode);
            mPaymentPromise = null;
            return;
        }

        // Prefix distinguishes tap-to-pay from other transactions.
        String prefix = tapToPay ? "TAP-" : "APP-";
        // Example: foreignTxId "42" with tapToPay true gives "TAP-42". A null or empty ID with
        // tapToPay false gives "APP-" plus a random UUID.
        String txId = (foreignTxId != null && !foreignTxId.isEmpty())
            ? prefix + foreignTxId
            : prefix + UUID.randomUUID().toString();

        // The amount is parsed as an exact decimal, so "4.50" stays 4.50 without binary
        // floating-point rounding. Anything else, e.g. "" or "4,50", rejects with INVALID_AMOUNT.
        BigDecimal total;
        try {
            total = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            promise.reject("INVALID_AMOUNT", "Invalid amount: " + amount);
            mPaymentPromise = null;
            return;
        }
        SumUpPayment.Builder paymentBuilder = SumUpPayment.builder()
            .total(total)
            .currency(currency)
            .skipSuccessScreen()
            .foreignTransactionId(txId);

        // Tip entry on the card reader.
        if (allowTip) {
            paymentBuilder.tipOnCardReader();
        }

        if (title != null && !title.isEmpty()) {
            paymentBuilder.title(title);
        }

        // Set only after all validation, just before launching, so a rejected call leaves the
        // previous value in place.
        mLastForeignTxId = txId;
        Log.d(TAG, "Starting SumUp checkout tapToPay=" + tapToPay + " allowTip=" + allowTip + " txId=" + txId);
        SumUpAPI.checkout(activity, paymentBuilder.build(), REQUEST_CODE_PAYMENT);
    }

    /**
     * Returns the names of any SumUp-branded apps installed on this device.
     * Resolves to an object { installedPackages: string[], anyInstalled: bool }.
     */
    @ReactMethod
    public void detectInstalledApp(Promise promise) {
        // Uses the application context, so it works without a current activity, unlike
        // launchExternalApp.
        PackageManager pm = getReactApplicationContext().getPackageManager();
        WritableArray found = Arguments.createArray();
        for (String pkg : KNOWN_SUMUP_PACKAGES) {
            try {
                // Throws NameNotFoundException for absent packages. Those are skipped, and found
                // keeps the list order.
                pm.getPackageInfo(pkg, 0);
                found.pushString(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        WritableMap result = Arguments.createMap();
        result.putArray("installedPackages", found);
        result.putBoolean("anyInstalled", found.size() > 0);
        promise.resolve(result);
    }

    /**
     * Deep-links to the SumUp app via its known launcher intent.
     * Resolves to { launchedPackage: string } when an app was started, rejects
     * with code "NO_APP_INSTALLED" when none of the known SumUp packages
     * resolve to a launchable activity.
     */
    @ReactMethod
    public void launchExternalApp(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }
        PackageManager pm = activity.getPackageManager();
        Intent intent = null;
        String launched = null;
        for (String pkg : KNOWN_SUMUP_PACKAGES) {
            // The first package in list order that has a launch intent wins.
            intent = pm.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                launched = pkg;
                break;
            }
        }
        if (intent == null) {
            promise.reject("NO_APP_INSTALLED",
                "Keine SumUp-App auf diesem Geraet gefunden.");
            return;
        }
        try {
            // NEW_TASK starts the SumUp app in its own task rather than on top of this app's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            WritableMap result = Arguments.createMap();
            result.putString("launchedPackage", launched);
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch SumUp app " + launched, e);
            promise.reject("LAUNCH_FAILED", "App konnte nicht gestartet werden: "
                + e.getMessage());
        }
    }

    /**
     * Opens the SumUp card reader page. Resolves with the
     * `smp-result-code` and message returned by the SDK, or with an
     * empty map when the result carries no extras.
     */
    @ReactMethod
    public void openCardReaderPage(Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available");
            return;
        }
        mCardReaderPromise = promise;
        SumUpAPI.openCardReaderPage(activity, REQUEST_CODE_CARD_READER);
    }

    // ── Result Handlers ──────────────────────────────────────────

    private void handleLoginResult(Intent data) {
        // A result that arrives with no pending promise is dropped.
        if (mLoginPromise == null) return;

        if (data == null) {
            mLoginPromise.reject("LOGIN_ERROR", "No result data");
            mLoginPromise = null;
            return;
        }

        Bundle extra = data.getExtras();
        if (extra == null) {
            mLoginPromise.reject("LOGIN_ERROR", "Empty result");
            mLoginPromise = null;
            return;
        }

        // getInt returns 0 when the key is missing, so a missing code counts as failure. Only 1 is
        // treated as success.
        int resultCode = extra.getInt("smp-result-code");
        String message = extra.getString("smp-message");

        if (resultCode == 1) {
            WritableMap result = Arguments.createMap();
            result.putInt("resultCode", resultCode);
            result.putString("message", message != null ? message : "Login successful");
            mLoginPromise.resolve(result);
        } else {
            mLoginPromise.reject("LOGIN_FAILED", "Code " + resultCode + ": "
                + (message != null ? message : "Login failed"));
        }

        mLoginPromise = null;
    }

    private void handlePaymentResult(Intent data) {
        if (mPaymentPromise == null) return;

        if (data == null) {
            mPaymentPromise.reject("PAYMENT_ERROR", "No result data");
            mPaymentPromise = null;
            return;
        }

        Bundle extra = data.getExtras();
        if (extra == null) {
            mPaymentPromise.reject("PAYMENT_ERROR", "Empty result");
            mPaymentPromise = null;
            return;
        }

        int resultCode = extra.getInt("smp-result-code");
        String message = extra.getString("smp-message");

        String transactionCode = extra.getString("smp-tx-code");
        // Defaults to false when the SDK omits the flag.
        boolean receiptSent = extra.getBoolean("smp-receipt-sent", false);
        boolean success = resultCode == 1;
        // Fall back to the foreignTransactionId we passed in when a successful
        // payment comes back without a tx-code.
        if (success && (transactionCode == null || transactionCode.isEmpty())
                && mLastForeignTxId != null && !mLastForeignTxId.isEmpty()) {
            // Example: code 1, no tx-code, last txId "APP-42" gives transactionCode "APP-42".
            // Failed payments keep whatever code came back, or "" when there is none.
            transactionCode = mLastForeignTxId;
        }

        // Built for every outcome, but only a success resolves with it. A failure rejects with the
        // code and message alone.
        WritableMap result = Arguments.createMap();
        result.putInt("resultCode", resultCode);
        result.putString("message", message != null ? message : "");
        result.putString("transactionCode", transactionCode != null ? transactionCode : "");
        result.putBoolean("receiptSent", receiptSent);

        // Include detailed transaction info if available
        TransactionInfo txInfo = extra.getParcelable("tx-info");
        if (txInfo != null) {
            WritableMap info = Arguments.createMap();
            info.putString("transactionCode", txInfo.getTransactionCode());
            info.putString("merchantCode", txInfo.getMerchantCode());
            // Fields with null values are left out of the map, except tipAmount, which is always
            // present and is 0.0 when missing.
            if (txInfo.getAmount() != null) {
                info.putDouble("amount", txInfo.getAmount());
            }
            info.putDouble("tipAmount", txInfo.getTipAmount() != null ? txInfo.getTipAmount() : 0.0);
            if (txInfo.getCurrency() != null) {
                info.putString("currency", txInfo.getCurrency());
            }
            if (txInfo.getStatus() != null) {
                info.putString("status", txInfo.getStatus());
            }
            if (txInfo.getPaymentType() != null) {
                info.putString("paymentType", txInfo.getPaymentType());
            }
            info.putString("entryMode", txInfo.getEntryMode());

            // Card details
            TransactionInfo.Card card = txInfo.getCard();
            if (card != null) {
                info.putString("cardType", card.getType());
                info.putString("cardLast4Digits", card.getLast4Digits());
            }

            if (txInfo.getInstallments() != null) {
                info.putInt("installments", txInfo.getInstallments());
            }

            result.putMap("transactionInfo", info);
        }

        if (success) {
            mPaymentPromise.resolve(result);
        } else {
            mPaymentPromise.reject("PAYMENT_FAILED", "Code " + resultCode + ": "
                + (message != null ? message : "Payment failed"));
        }

        mPaymentPromise = null;
    }

    /**
     * Unlike login and payment, any smp-result-code resolves here. The caller has to inspect
     * resultCode itself.
     */
    private void handleCardReaderResult(Intent data) {
        if (mCardReaderPromise == null) return;

        if (data == null) {
            mCardReaderPromise.reject("CARD_READER_ERROR", "No result data");
            mCardReaderPromise = null;
            return;
        }

        Bundle extra = data.getExtras();
        if (extra == null) {
            // No extras returned; resolve with an empty result.
            mCardReaderPromise.resolve(Arguments.createMap());
            mCardReaderPromise = null;
            return;
        }

        int resultCode = extra.getInt("smp-result-code");
        String message = extra.getString("smp-message");

        WritableMap result = Arguments.createMap();
        result.putInt("resultCode", resultCode);
        result.putString("message", message != null ? message : "");

        mCardReaderPromise.resolve(result);
        mCardReaderPromise = null;
    }
}
