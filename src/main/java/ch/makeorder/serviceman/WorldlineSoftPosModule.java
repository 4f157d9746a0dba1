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
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Bridges to the installed Worldline "Tap on Mobile" service app via its WPI
 * (Worldline Payment Interface), launched through its action intent.
 * One payment promise and one management promise are held at a time; further calls
 * while one is pending are rejected as BUSY.
 */
public class WorldlineSoftPosModule extends ReactContextBaseJavaModule {

  private static final String TAG = "WorldlineSoftPos";
  private static final String WPI_ACTION = "com.worldline.payment.action.PROCESS_TRANSACTION";
  // WMI = Worldline Management Interface: device registration / auth / status (not payments).
  private static final String WMI_ACTION = "com.worldline.management.action.PROCESS_OPERATION";
  private static final String TOM_PACKAGE = "eu.softpos.softposwrapper.wl";

  private static final int REQUEST_CODE_PAYMENT = 1101;
  private static final int REQUEST_CODE_REGISTER = 1102;
  private static final int REQUEST_CODE_STATUS = 1103;
  private static final int REQUEST_CODE_UNREGISTER = 1104;

  private Promise mPaymentPromise;
  // Session ID generated locally per launched transaction and echoed back by the app
  // (WPI_SESSION_ID). Lets us detect a stale/mismatched result.
  private String mSessionId;
  private Promise mWmiPromise;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_PAYMENT) {
        handlePaymentResult(resultCode, data);
      } else if (requestCode == REQUEST_CODE_REGISTER
          || requestCode == REQUEST_CODE_STATUS
          || requestCode == REQUEST_CODE_UNREGISTER) {
        handleWmiResult(resultCode, data);
      }
    }
  };

  public WorldlineSoftPosModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "WorldlineSoftPosModule";
  }

  /** True if the WPI action resolves or the Tap on Mobile package is installed. */
  @ReactMethod
  public void isAvailable(Promise promise) {
    try {
      PackageManager pm = getReactApplicationContext().getPackageManager();
      boolean available = pm.resolveActivity(new Intent(WPI_ACTION).setPackage(TOM_PACKAGE), 0) != null;

      if (!available) {
        try {
          pm.getPackageInfo(TOM_PACKAGE, 0);
          available = true;
        } catch (PackageManager.NameNotFoundException ignored) {
          available = false;
        }
      }
      promise.resolve(available);
    } catch (Throwable t) {
      promise.resolve(false);
    }
  }

  /**
   * Starts a contactless PURCHASE on the Worldline Tap on Mobile app. Amount is in
   * minor units (e.g. 9250 = CHF 92.50).
   */
  @ReactMethod
  public void purchase(int amountMinor, String currency, int tipMinor, String reference, String protocolVersion, Promise promise) {
    try {
      JSONObject request = new JSONObject();
      request.put("currency", (currency == null || currency.isEmpty()) ? "CHF" : currency.toUpperCase());
      request.put("requestedAmount", amountMinor);
      if (tipMinor > 0) {
        request.put("tipAmount", tipMinor);
      }
      String safeReference = sanitizeReference(reference);
      if (!safeReference.isEmpty()) {
        request.put("reference", safeReference);
      }
      launchTransaction("WPI_SVC_PAYMENT", request.toString(), protocolVersion, promise);
    } catch (Exception e) {
      promise.reject("WPI_BUILD_FAILED", e.getMessage());
    }
  }

  /**
   * Cancels / reverses a PREVIOUS payment on Worldline, identified by the device's
   * paymentSolutionReference.
   */
  @ReactMethod
  public void reversal(String paymentSolutionReference, String reference, String protocolVersion, Promise promise) {
    if (paymentSolutionReference == null || paymentSolutionReference.isEmpty()) {
      promise.reject("WPI_BAD_ARGS", "paymentSolutionReference required for reversal");
      return;
    }
    try {
      JSONObject request = new JSONObject();
      request.put("paymentSolutionReference", paymentSolutionReference);
      String safeReference = sanitizeReference(reference);
      if (!safeReference.isEmpty()) {
        request.put("reference", safeReference);
      }
      launchTransaction("WPI_SVC_CANCEL_PAYMENT", request.toString(), protocolVersion, promise);
    } catch (Exception e) {
      promise.reject("WPI_BUILD_FAILED", e.getMessage());
    }
  }

  /**
   * Refunds a PREVIOUS payment on Worldline with an explicit amount, identified by the
   * device's paymentSolutionReference.
   */
  @ReactMethod
  public void refund(int amountMinor, String currency, String paymentSolutionReference, String reference, String protocolVersion, Promise promise) {
    if (paymentSolutionReference == null || paymentSolutionReference.isEmpty()) {
      promise.reject("WPI_BAD_ARGS", "paymentSolutionReference required for refund");
      return;
    }
    try {
      JSONObject request = new JSONObject();
      request.put("currency", (currency == null || currency.isEmpty()) ? "CHF" : currency.toUpperCase());
      request.put("requestedAmount", amountMinor);
      request.put("paymentSolutionReference", paymentSolutionReference);
      String safeReference = sanitizeReference(reference);
      if (!safeReference.isEmpty()) {
        request.put("reference", safeReference);
      }
      launchTransaction("WPI_SVC_REFUND", request.toString(), protocolVersion, promise);
    } catch (Exception e) {
      promise.reject("WPI_BUILD_FAILED", e.getMessage());
    }
  }

  private void launchTransaction(String serviceType, String requestJson, String protocolVersion, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    if (mPaymentPromise != null) {
      promise.reject("BUSY", "A Worldline SoftPos transaction is already in progress");
      return;
    }

    try {
      String sessionId = UUID.randomUUID().toString();
      mSessionId = sessionId;
      mPaymentPromise = promise;

      Intent intent = new Intent(WPI_ACTION);
      intent.setPackage(TOM_PACKAGE);
      // Bring an already running instance to the front instead of starting another one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("WPI_SERVICE_TYPE", serviceType);
      intent.putExtra("WPI_REQUEST", requestJson);
      intent.putExtra("WPI_VERSION", (protocolVersion == null || protocolVersion.isEmpty()) ? "2.2" : protocolVersion);
      intent.putExtra("WPI_SESSION_ID", sessionId);

      Log.d(TAG, "WPI " + serviceType + " req=" + requestJson + " session=" + sessionId);
      activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    } catch (Exception e) {
      mPaymentPromise = null;
      mSessionId = null;
      promise.reject("WPI_LAUNCH_FAILED", "Tap on Mobile konnte nicht gestartet werden: " + e.getMessage());
    }
  }

  /** Keeps only letters, digits and hyphens, cut to at most 30 characters. */
  private static String sanitizeReference(String reference) {
    if (reference == null) return "";
    String safe = reference.replaceAll("[^A-Za-z0-9-]", "");
    if (safe.length() > 30) safe = safe.substring(0, 30);
    return safe;
  }

  /**
   * The raw WPI_RESPONSE is passed through untouched so the JS layer can store it
   * (paymentSolutionReference is the key needed for a later reversal).
   */
  private void handlePaymentResult(int resultCode, Intent data) {
    Promise promise = mPaymentPromise;
    mPaymentPromise = null;
    if (promise == null) return;

    if (data == null) {
      WritableMap r = Arguments.createMap();
      r.putBoolean("approved", false);
      r.putBoolean("inconclusive", true);
      r.putInt("activityResultCode", resultCode);
      r.putString("sessionId", mSessionId != null ? mSessionId : "");
      mSessionId = null;
      promise.resolve(r);
      return;
    }

    Bundle extras = data.getExtras();
    String response = extras != null ? extras.getString("WPI_RESPONSE") : null;
    String echoedSessionId = extras != null ? extras.getString("WPI_SESSION_ID") : null;

    WritableMap out = Arguments.createMap();
    out.putInt("activityResultCode", resultCode);
    out.putString("sessionId", mSessionId != null ? mSessionId : "");
    out.putString("echoedSessionId", echoedSessionId != null ? echoedSessionId : "");
    out.putString("rawResponse", response != null ? response : "");
    // A differing echoed session id means this callback may not belong to the
    // transaction we actually just launched. If either id is missing, it counts as a match.
    boolean sessionMatches = mSessionId == null || echoedSessionId == null
        || mSessionId.equals(echoedSessionId);
    mSessionId = null;

    if (response == null) {
      out.putBoolean("approved", false);
      out.putBoolean("inconclusive", true);
      promise.resolve(out);
      return;
    }

    try {
      JSONObject json = new JSONObject(response);
      String result = json.optString("result", "");
      // A result that arrived under a mismatched session id is never treated as
      // approved, regardless of what "result" says.
      out.putBoolean("approved", "WPI_RESULT_SUCCESS".equals(result) && sessionMatches);
      out.putBoolean("inconclusive", false);
      out.putBoolean("sessionMatches", sessionMatches);
      out.putString("result", result);
      out.putString("errorCondition", json.optString("errorCondition", ""));
      out.putString("paymentSolutionReference", json.optString("paymentSolutionReference", ""));
      if (json.has("authorizedAmount")) {
        out.putInt("authorizedAmountMinor", json.optInt("authorizedAmount", 0));
      }
      out.putString("currency", json.optString("currency", ""));
      out.putString("timestamp", json.optString("timestamp", ""));
      out.putString("brandName", json.optString("brandName", ""));
      out.putString("authorizationCode", json.optString("authorizationCode", ""));
      if (json.has("receipt")) {
        out.putString("receipt", json.opt("receipt").toString());
      }
      promise.resolve(out);
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse WPI_RESPONSE: " + e.getMessage());
      out.putBoolean("approved", false);
      out.putBoolean("inconclusive", true);
      out.putString("parseError", e.getMessage());
      promise.resolve(out);
    }
  }

  /**
   * Registers this device with Worldline. registrationToken is optional; pass
   * null/empty to omit it.
   */
  @ReactMethod
  public void registerDevice(String registrationToken, Promise promise) {
    String requestJson;
    try {
      JSONObject request = new JSONObject();
      if (registrationToken != null && !registrationToken.isEmpty()) {
        request.put("registrationToken", registrationToken);
      }
      requestJson = request.toString();
    } catch (Exception e) {
      promise.reject("WMI_BUILD_FAILED", e.getMessage());
      return;
    }
    runWmi("WMI_SVC_REGISTER", requestJson, REQUEST_CODE_REGISTER, promise);
  }

  /** Queries the device status via WMI; the raw response is returned as well. */
  @ReactMethod
  public void checkStatus(Promise promise) {
    runWmi("WMI_SVC_CHECK_STATUS", "{}", REQUEST_CODE_STATUS, promise);
  }

  /** Unregisters this device from Worldline. */
  @ReactMethod
  public void unregisterDevice(Promise promise) {
    runWmi("WMI_SVC_AUTH_UNREGISTER", "{}", REQUEST_CODE_UNREGISTER, promise);
  }

  private void runWmi(String serviceType, String requestJson, int requestCode, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    if (mWmiPromise != null) {
      promise.reject("BUSY", "A Worldline management operation is already in progress");
      return;
    }
    try {
      mWmiPromise = promise;
      Intent intent = new Intent(WMI_ACTION);
      intent.setPackage(TOM_PACKAGE);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      intent.putExtra("WMI_SERVICE_TYPE", serviceType);
      intent.putExtra("WMI_REQUEST", requestJson);
      // Ask the service not to show an overlay.
      intent.putExtra("SHOW_OVERLAY", false);
      // The request may carry a registration token, so it is not logged.
      Log.d(TAG, "WMI " + serviceType);
      activity.startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      mWmiPromise = null;
      promise.reject("WMI_LAUNCH_FAILED", "Worldline Tap on Mobile (Verwaltung) konnte nicht gestartet werden: " + e.getMessage());
    }
  }

  private void handleWmiResult(int resultCode, Intent data) {
    Promise promise = mWmiPromise;
    mWmiPromise = null;
    if (promise == null) return;

    WritableMap out = Arguments.createMap();
    out.putInt("activityResultCode", resultCode);
    Bundle extras = data != null ? data.getExtras() : null;
    String response = extras != null ? extras.getString("WMI_RESPONSE") : null;
    out.putString("rawResponse", response != null ? response : "");

    if (response == null) {
      out.putBoolean("success", false);
      out.putString("errorCondition", "WMI_NO_RESPONSE");
      promise.resolve(out);
      return;
    }

    try {
      JSONObject json = new JSONObject(response);
      String result = json.optString("result", "");
      out.putBoolean("success", "WMI_RESULT_SUCCESS".equals(result));
      out.putString("result", result);
      out.putString("errorCondition", json.optString("errorCondition", ""));
      out.putString("remark", json.optString("remark", ""));
      promise.resolve(out);
    } catch (Exception e) {
      out.putBoolean("success", false);
      out.putString("errorCondition", "WMI_PARSE_ERROR");
      out.putString("remark", e.getMessage());
      promise.resolve(out);
    }
  }
}
