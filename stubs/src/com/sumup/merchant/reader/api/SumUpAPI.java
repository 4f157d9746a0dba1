// Stand-in for SumUp's merchant SDK, which no registry here serves. SumUp's login and payment
// service can't be had here: each screen is only started, its intent carrying what was asked,
// and its answer comes back through the host's onActivityResult. Nothing here reports a login or
// a payment as done.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public final class SumUpAPI {
    public static final String ACTION_LOGIN = "com.sumup.merchant.reader.api.LOGIN";
    public static final String ACTION_CHECKOUT = "com.sumup.merchant.reader.api.CHECKOUT";
    public static final String ACTION_CARD_READER = "com.sumup.merchant.reader.api.CARD_READER";

    private static boolean loggedIn;

    private SumUpAPI() {}

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(ACTION_LOGIN)
            .putExtra("affiliate-key", login.affiliateKey)
            .putExtra("access-token", login.accessToken);
        loggedIn = true;
        activity.startActivityForResult(intent, requestCode);
    }

    public static void logout() {
        loggedIn = false;
    }

    /** Whether a login was opened with no logout since. */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** Wakes the card reader on a device; there is none to wake here. */
    public static void prepareForCheckout() {
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(ACTION_CHECKOUT)
            .putExtra("total", payment.total.toPlainString())
            .putExtra("currency", payment.currency.name())
            .putExtra("title", payment.title)
            .putExtra("foreign-tx-id", payment.foreignTransactionId)
            .putExtra("skip-success-screen", payment.skipSuccessScreen)
            .putExtra("tip-on-card-reader", payment.tipOnCardReader);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openCardReaderPage(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_CARD_READER), requestCode);
    }
}
