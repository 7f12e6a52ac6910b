package com.quarenex.she;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evrivel.mobile.eossdk.EOSSDK;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@CapacitorPlugin(name = "EpicStore")
public class EpicStorePlugin extends Plugin {
  private static final long FOREGROUND_TIMEOUT_MS = 120_000L;
  private static final String LOG_TAG = "SheEpicPayment";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Pumps the native SDK every 16 ms on the main looper. It stops rescheduling once destroyed,
   * uninitialized or backgrounded, and resume or initialize restarts it.
   */
  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          if (destroyed || !initialized || !foreground) return;
          nativeTick();
          main.postDelayed(this, 16);
        }
      };
  /**
   * Resolves the caller but leaves activeRequestId set. The operation stays busy, and getStatus
   * reports operationTimedOut, until the native result for that id arrives or the activity is
   * destroyed.
   */
  private final Runnable timeout =
      () -> {
        PluginCall call = this.pending;
        if (call == null || this.activeRequestId == 0) return;
        pending = null;
        fail(call, "EPIC_OPERATION_TIMEOUT", this.activeOperation, this.activeRequestId, "timeout", "");
      };

  /**
   * Ids start at 1 because 0 means no operation is active.
   */
  private long nextRequestId = 1;
  private long activeRequestId;
  private String activeOperation = "";
  private PluginCall pending;
  private boolean initialized;
  private boolean destroyed;
  private boolean foreground = true;
  /**
   * Foreground milliseconds left before the timeout fires. Time spent paused is not counted.
   */
  private long timeoutRemaining;
  private long timeoutStarted;
  private volatile JSObject lastDiagnostic;

  @PluginMethod
  public void getPlatformConfig(PluginCall call) {
    JSObject result = new JSObject();
    result.put("platform", "mobile");
    result.put("distributionPlatform", "epic");
    result.put("authPlatform", "account");
    result.put("epicSdkIncluded", isEpic());
    result.put("acceptanceOnly", false);
    result.put("gatewayPort", 18791);
    result.put("platformName", isEpic() ? "Epic Games Store Android" : "Mobile");
    call.resolve(result);
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    main.post(() -> getStatusNow(call));
  }

  private void getStatusNow(PluginCall call) {
    // A status query initializes the SDK if that has not happened yet.
    String error = initialize();
    JSObject result = new JSObject();
    result.put("ok", true);
    result.put("ready", error.isEmpty());
    result.put("provider", "eos-ecom");
    result.put("error", error);
    result.put("busy", activeRequestId != 0);
    result.put("operation", activeOperation);
    result.put("operationTimedOut", activeRequestId != 0 && pending == null);
    if (lastDiagnostic != null) result.put("lastDiagnostic", lastDiagnostic);
    if (initialized) result.put("epicAccountId", nativeGetAccountId());
    call.resolve(result);
  }

  @PluginMethod
  public void login(PluginCall call) {
    boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", false));
    startPaymentAuthorization(call, interactive);
  }

  @PluginMethod
  public void authorizePayment(PluginCall call) {
    startPaymentAuthorization(call, false);
  }

  private void startPaymentAuthorization(PluginCall call, boolean interactive) {
    main.post(
        () -> {
          if (!begin(call, "authorizePayment")) return;
          nativeAuthorizePayment(activeRequestId, interactive);
        });
  }

  @PluginMethod
  public void logout(PluginCall call) {
    main.post(
        () -> {
          if (!begin(call, "logout")) return;
          nativeLogout(activeRequestId);
        });
  }

  @PluginMethod
  public void prepareCheckout(PluginCall call) {
    startCheckoutOperation(call, true);
  }

  @PluginMethod
  public void checkout(PluginCall call) {
    startCheckoutOperation(call, false);
  }

  private void startCheckoutOperation(PluginCall call, boolean prepareOnly) {
    String operation = prepareOnly ? "prepareCheckout" : "checkout";
    String offerId = call.getString("offerId", "").trim();
    String epicAccountId = call.getString("epicAccountId", "").trim();
    // Both ids are trimmed and must be 1 to 128 letters, digits, '_' or '-', so an empty value
    // fails. These failures carry request id 0 because no operation began.
    if (!offerId.matches("[A-Za-z0-9_-]{1,128}")) {
      fail(call, "INVALID_EPIC_OFFER", operation, 0, "offer_validation", "");
      return;
    }
    if (!epicAccountId.matches("[A-Za-z0-9_-]{1,128}")) {
      fail(call, "INVALID_EPIC_ACCOUNT", operation, 0, "offer_validation", "");
      return;
    }
    main.post(
        () -> {
          if (!begin(call, operation)) return;
          if (prepareOnly) {
            nativePrepareCheckout(activeRequestId, offerId, epicAccountId);
          } else {
            nativeCheckout(activeRequestId, offerId, epicAccountId);
          }
        });
  }

  @Override
  public void handleOnResume() {
    main.post(
        () -> {
          foreground = true;
          if (!initialized || destroyed) return;
          nativeSetApplicationStatus(true);
          // Removing first keeps two tick loops from running at once.
          main.removeCallbacks(tick);
          main.post(tick);
          resumeTimeout();
        });
  }

  @Override
  public void handleOnPause() {
    main.post(
        () -> {
          foreground = false;
          main.removeCallbacks(tick);
          main.removeCallbacks(timeout);
          if (pending != null && activeRequestId != 0) {
            // For example, pausing 50 000 ms after timeoutStarted with 120 000 left leaves 70 000,
            // which resumeTimeout re-posts on resume.
            timeoutRemaining =
                Math.max(0, timeoutRemaining - (SystemClock.elapsedRealtime() - timeoutStarted));
          }
          if (initialized) nativeSetApplicationStatus(false);
        });
  }

  @Override
  public void handleOnDestroy() {
    main.post(
        () -> {
          destroyed = true;
          main.removeCallbacks(tick);
          main.removeCallbacks(timeout);
          PluginCall call = pending;
          if (call != null) {
            fail(call, "EPIC_ACTIVITY_DESTROYED", activeOperation, activeRequestId, "lifecycle", "");
            pending = null;
          }
          activeRequestId = 0;
          activeOperation = "";
          // Runs at most once, because initialized is cleared and destroyed blocks
          // re-initialization.
          if (initialized) nativeReleasePlatform();
          initialized = false;
        });
  }

  @annotation.UsedByNative
  private void onNativeResult(
      long requestId,
      boolean ok,
      String code,
      String stage,
      String nativeCode,
      String epicAccountId,
      String idToken,
      String purchaseToken) {
    // Results for a stale or cleared id are dropped. This mutates the same fields as the
    // main-looper runnables, so it must be entered on that thread.
    if (destroyed || requestId != activeRequestId) return;
    PluginCall call = pending;
    String operation = activeOperation;
    main.removeCallbacks(timeout);
    pending = null;
    activeRequestId = 0;
    activeOperation = "";
    String safeStage = safeStage(stage);
    String safeNativeCode = safeNativeCode(nativeCode);
    recordDiagnostic("result", operation, requestId, safeStage, safeNativeCode, code, ok);

    JSObject result = new JSObject();
    result.put("ok", ok);
    result.put("stage", safeStage);
    result.put("nativeCode", safeNativeCode);
    // Codes without a localized message are returned unchanged as the error text.
    if (!code.isEmpty()) {
      result.put("code", code);
      result.put("error", paymentErrorMessage(code));
    }
    if (!epicAccountId.isEmpty()) result.put("epicAccountId", epicAccountId);
    if (!idToken.isEmpty()) result.put("idToken", idToken);
    if (!purchaseToken.isEmpty()) result.put("transactionId", purchaseToken);
    if (call != null) call.resolve(result);
    if (ok && "checkout".equals(operation)) {
      JSObject event = new JSObject();
      event.put("epicAccountId", epicAccountId);
      event.put("transactionId", purchaseToken);
      // Sent only for a successful full checkout, not prepareCheckout. It is retained so a
      // listener added later still receives it.
      notifyListeners("checkoutCompleted", event, true);
    }
  }

  private String paymentErrorMessage(String code) {
    if ("EPIC_PAYMENT_CLIENT_NOT_LINKED".equals(code)) {
      return "商店支付客户端尚未关联应用，请联系支持。";
    }
    if ("EPIC_PAYMENT_CLIENT_INVALID".equals(code)) {
      return "商店支付客户端配置无效，请联系支持。";
    }
    if ("EPIC_PAYMENT_PERMISSION_REQUIRED".equals(code)) {
      return "商店支付权限尚未配置，请联系支持。";
    }
    return code;
  }

  private boolean begin(PluginCall call, String operation) {
    String error = initialize();
    if (!error.isEmpty()) {
      // The initialization error is also offered as nativeCode, but only EOS_-prefixed codes
      // survive safeNativeCode.
      fail(call, error, operation, 0, "initialize", safeNativeCode(error));
      return false;
    }
    if (!foreground) {
      fail(call, "EPIC_ACTIVITY_BACKGROUND", operation, 0, "lifecycle", "");
      return false;
    }
    // Only one operation runs at a time. A second caller fails rather than queueing.
    if (activeRequestId != 0) {
      fail(call, "EPIC_OPERATION_IN_PROGRESS", operation, 0, "begin", "");
      return false;
    }
    pending = call;
    activeOperation = operation;
    long requestId = nextRequestId;
    nextRequestId += 1;
    activeRequestId = requestId;
    timeoutRemaining = FOREGROUND_TIMEOUT_MS;
    // Any operation other than the three named ones gets the logout stage.
    String stage =
        "authorizePayment".equals(operation)
            ? "authorize"
            : "prepareCheckout".equals(operation)
                ? "query_offers"
                : "checkout".equals(operation) ? "checkout" : "logout";
    recordDiagnostic("begin", operation, requestId, stage, "", "", true);
    resumeTimeout();
    return true;
  }

  private void resumeTimeout() {
    if (pending == null || activeRequestId == 0) return;
    // Restarts the foreground window from now with whatever time remains.
    timeoutStarted = SystemClock.elapsedRealtime();
    main.removeCallbacks(timeout);
    main.postDelayed(timeout, Math.max(0, timeoutRemaining));
  }

  /**
   * Only allowlisted stage names leave this class. Null or anything else becomes "unknown".
   */
  private String safeStage(String stage) {
    if (stage == null) return "unknown";
    switch (stage) {
      case "begin":
      case "initialize":
      case "authorize":
      case "query_offers":
      case "offer_lookup":
      case "offer_validation":
      case "checkout":
      case "logout":
      case "timeout":
      case "lifecycle":
        return stage;
      default:
        return "unknown";
    }
  }

  private String safeNativeCode(String code) {
    // Keeps only EOS_ followed by 1 to 120 letters, digits or '_'. Anything else becomes empty.
    return code != null && code.matches("EOS_[A-Za-z0-9_]{1,120}") ? code : "";
  }

  private void recordDiagnostic(
      String event,
      String operation,
      long requestId,
      String stage,
      String nativeCode,
      String code,
      boolean ok) {
    // Each logged field is reduced to an allowlist or pattern, so arbitrary strings never reach
    // logcat or lastDiagnostic.
    String safeOperation =
        "authorizePayment".equals(operation)
                || "prepareCheckout".equals(operation)
                || "checkout".equals(operation)
                || "logout".equals(operation)
            ? operation
            : "unknown";
    String safeCode = code != null && code.matches("^(?:EPIC_|INVALID_EPIC_|EOS_)[A-Za-z0-9_]{1,120}$") ? code : "";
    String safeEvent = "begin".equals(event) || "timeout".equals(event) ? event : "result";
    JSObject diagnostic = new JSObject();
    diagnostic.put("event", safeEvent);
    diagnostic.put("operation", safeOperation);
    diagnostic.put("requestId", requestId);
    diagnostic.put("stage", stage);
    diagnostic.put("nativeCode", nativeCode);
    diagnostic.put("code", safeCode);
    diagnostic.put("ok", ok);
    lastDiagnostic = diagnostic;
    Log.i(LOG_TAG, safeEvent + " operation=" + safeOperation + " requestId=" + requestId + " stage=" + stage + " nativeCode=" + nativeCode + " code=" + safeCode + " ok=" + ok);
  }


  private boolean isEpic() {
    return true;
  }

  /**
   * Returns "" when ready and an error code otherwise. On failure initialized stays false, so the
   * next call retries from the start.
   */
  private String initialize() {
    if (destroyed) return "EPIC_ACTIVITY_DESTROYED";
    if (!isEpic()) return "EPIC_PLATFORM_REQUIRED";
    if (initialized) return "";
    try {
      System.loadLibrary("EOSSDK");
      Activity activity = getActivity();
      Method initializeSdk = null;
      // The SDK initializer is found by name, by being static, and by having one parameter the
      // current activity can be passed to.
      for (Method method : EOSSDK.class.getMethods()) {
        Class<?>[] parameters = method.getParameterTypes();
        if (method.getName().equals("init")
            && Modifier.isStatic(method.getModifiers())
            && parameters.length == 1
            && parameters[0].isInstance(activity)) {
          initializeSdk = method;
          break;
        }
      }
      if (initializeSdk == null) return "EPIC_ANDROID_INITIALIZER_MISSING";
      initializeSdk.invoke(null, activity);
      // The app's native library is loaded only after the SDK has been initialized with the
      // activity.
      System.loadLibrary("she-epic");
      String error =
          nativeInitialize(
              getContext().getFilesDir().getAbsolutePath(),
              getContext().getCacheDir().getAbsolutePath(),
              "3.2.0",
              "YOUR_EOS_PRODUCT_ID",
              "YOUR_EOS_SANDBOX_ID",
              "YOUR_EOS_DEPLOYMENT_ID",
              "YOUR_EOS_CLIENT_ID",
              "YOUR_EOS_CLIENT_SECRET");
      if (!error.isEmpty()) return error;
      initialized = true;
      // Passes the current foreground state, since a pause can precede the first initialization.
      nativeSetApplicationStatus(foreground);
      main.removeCallbacks(tick);
      main.post(tick);
      return "";
    } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
      return "EPIC_SDK_INITIALIZATION_FAILED";
    }
  }

  /**
   * Always resolves with ok false and leaves the active request state untouched.
   */
  private void fail(PluginCall call, String code, String operation, long requestId, String stage, String nativeCode) {
    String safeStage = safeStage(stage);
    String safeNativeCode = safeNativeCode(nativeCode);
    recordDiagnostic(
        "timeout".equals(safeStage) ? "timeout" : "result",
        operation,
        requestId,
        safeStage,
        safeNativeCode,
        code,
        false);
    JSObject result = new JSObject();
    result.put("ok", false);
    result.put("code", code);
    result.put("error", paymentErrorMessage(code));
    result.put("stage", safeStage);
    result.put("nativeCode", safeNativeCode);
    call.resolve(result);
  }

  private native String nativeInitialize(
      String filesDirectory,
      String cacheDirectory,
      String sdkVersion,
      String productId,
      String sandboxId,
      String deploymentId,
      String clientId,
      String clientSecret);

  private native void nativeTick();

  private native void nativeSetApplicationStatus(boolean active);

  private native void nativeReleasePlatform();

  private native String nativeGetAccountId();

  private native void nativeLogout(long requestId);

  private native void nativeCheckout(
      long requestId, String offerId, String epicAccountId);

  private native void nativePrepareCheckout(
      long requestId, String offerId, String epicAccountId);

  private native void nativeAuthorizePayment(long requestId, boolean continuingLogin);
}
