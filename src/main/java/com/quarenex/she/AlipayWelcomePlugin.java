package com.quarenex.she;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Results are always resolved with an ok flag, never rejected. Callers must check ok and error.
 */
@CapacitorPlugin(name = "AlipayWelcome")
public class AlipayWelcomePlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());

  @PluginMethod
  public void openAuthorization(PluginCall call) {
    String url;
    try {
      // A missing authorizationUrl becomes "", which fails the validation below.
      url = authorizationScheme(call.getString("authorizationUrl", ""));
    } catch (IllegalArgumentException error) {
      finish(call, false, "INVALID_ALIPAY_AUTHORIZATION_URL");
      return;
    }
    // Validation runs on the caller's thread. Only the activity launch is posted to the main
    // looper.
    main.post(() -> openInAlipay(url, call));
  }

  private void openInAlipay(String url, PluginCall call) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // Pinning the package makes a missing Alipay app show up as ActivityNotFoundException
      // instead of a chooser.
      intent.setPackage("com.eg.android.AlipayGphone");
      getActivity().startActivity(intent);
      // ok only means the intent was dispatched, not that the user authorized.
      finish(call, true, "");
    } catch (ActivityNotFoundException error) {
      finish(call, false, "ALIPAY_NOT_INSTALLED");
    } catch (RuntimeException error) {
      finish(call, false, "ALIPAY_OPEN_FAILED");
    }
  }

  private void finish(PluginCall call, boolean ok, String error) {
    JSObject result = new JSObject();
    result.put("ok", ok);
    if (!ok) {
      result.put("error", error);
    }
    call.resolve(result);
  }

  /** Converts the exact https authorization URL into an Alipay app invocation. */
  public static String authorizationScheme(String authorizationUrl) {
    // URI.create throws IllegalArgumentException on malformed input, which is reported as
    // INVALID_ALIPAY_AUTHORIZATION_URL.
    URI uri = URI.create(authorizationUrl == null ? "" : authorizationUrl);
    // Scheme and host compare case-insensitively and the path exactly. The port may only be absent
    // or 443. The query is not checked.
    if (!"https".equalsIgnoreCase(uri.getScheme())
        || !"openauth.alipay.com".equalsIgnoreCase(uri.getHost())
        || uri.getRawUserInfo() != null
        || uri.getPort() != -1 && uri.getPort() != 443
        || !"/oauth2/publicAppAuthorize.htm".equals(uri.getRawPath())
        || uri.getRawFragment() != null) {
      throw new IllegalArgumentException("Invalid Alipay authorization URL");
    }
    try {
      // The whole original string, query included, is form-encoded as one parameter value.
      return "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(authorizationUrl, "UTF-8");
    } catch (UnsupportedEncodingException error) {
      throw new IllegalStateException(error);
    }
  }
}
