package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One overlay browser attached to the activity's root view. It owns its background, WebView,
 * loading bar and close button, and forwards JavaScript only to pages on a valid domain.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Requires at least two dot-separated labels. Each label has 1 to 63 letters, digits or
	 * hyphens and does not start or end with a hyphen. "localhost" fails, "a.example.com" passes.
	 */
	public static final Pattern hostPattern = Pattern.compile("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$", Pattern.CASE_INSENSITIVE);

	/**
	 * Read by GetDisplaySettings on any thread and replaced by SetDisplaySettings.
	 */
	public final AtomicReference displaySettings = new AtomicReference(new EOSOverlayWebviewDisplaySettings());

	public final EOSOverlayId OverlayId;

	public EOSOverlayBackground background;

	public EOSOverlayWebView webView;

	public final EOSOverlayEvaluatorJS evaluatorJS;

	public EOSOverlayWebChromeClient webChromeClient;

	public EOSOverlayLoadingBar loadingBar;

	public EOSOverlayClosedButton closeButton;

	public boolean bIsVisible = false;

	@SuppressLint("SetJavaScriptEnabled")
	public EOSOverlayBrowser(Activity activity, EOSOverlayId InId, String JavaScript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(InId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(JavaScript));

		OverlayId = InId;

		// Get app's content view to bring overlay on top
		ViewGroup RootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

		// All overlay views are added to the root of the view hierarchy so they draw above the
		// app's own content.
		background = new EOSOverlayBackground(activity, RootView);

		// Create WebView
		webView = new EOSOverlayWebView(activity, OverlayId);

		// Set JavaScript interface so that it can talk back to EOS
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(OverlayId), "eosBridgeJs");
		webView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(activity) + " " + EOSSDK.EOSUserAgent);
		webView.getSettings().setJavaScriptEnabled(true);

		webChromeClient = new EOSOverlayWebChromeClient(OverlayId);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new EOSOverlayWebViewClient(OverlayId, this));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setOutlineProvider(null);
		// The WebView is attached hidden and non-interactive, so nothing shows until its
		// visibility is changed.
		SetVisibility(webView, false);

		// Show WebView
		RootView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		// Support the device's safe area, if necessary
		if (DisplaySettings != null && DisplaySettings.bUseSafeArea)
		{
			ViewCompat.setOnApplyWindowInsetsListener(webView, new EOSOverlaySafeAreaInsetsListener());
		}

		webView.invalidate();

		// The evaluator wraps the WebView, so it must be created after webView. The initial script
		// uses request id 0 and wants no result.
		evaluatorJS = new EOSOverlayEvaluatorJS(webView, OverlayId);

		// Queue the initial JavaScript for evaluation
		evaluatorJS.Get().EvaluateJS( 0, false, JavaScript);

		// Create Loading View
		loadingBar = new EOSOverlayLoadingBar(activity, RootView);
		// bringToFront puts the loading bar above the WebView added earlier.
		loadingBar.bringToFront();

		// A failed close button is only logged, and the overlay opens without one. closeButton
		// stays null, which EndWebview allows.
		try
		{
			// add close button
			closeButton = new EOSOverlayClosedButton(activity, RootView, this);
		}
		catch (Exception e)
		{
			EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayBrowser close button error " + e);
		}
	}

	/**
	 * Destroy Overlay and objects
	 *
	 * @param crashed bool True if the Overlay webview crashed, False if the webview was destroyed.
	 * @return bool True if EndWebview succeeded, False if web view was previously null
	 */
	public boolean EndWebview(boolean crashed)
	{
		// A null webView marks the browser as ended. A second call returns false and reports no
		// status change.
		if (webView == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");

			return false;
		}

		if (loadingBar != null)
		{
			loadingBar.destroy();
			loadingBar = null;
		}

		if (closeButton != null)
		{
			closeButton.destroy();
			closeButton = null;
		}

		if (background != null)
		{
			background.destroy();
			background = null;
		}

		if (webChromeClient != null)
		{
			webChromeClient.destroyLinkWebView();
			webChromeClient = null;
		}

		// Child views are torn down first. The WebView is destroyed and nulled before native code
		// is told, so anything the status change triggers finds the browser ended.
		webView.destroy();
		webView = null;

		EOSLog.Get().GetOverlayLogger().Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + crashed);

		// CRASHED comes from onRenderProcessGone, and CLOSED covers every other end.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, crashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);

		return true;
	}

	/**
	 * Evaluates the giving JavaScript (string)
	 *
	 * @param RequestId int The request ID to associate with the JavaScript evaluation
	 * @param bWantsResult bool Whether to wait for a result to the EvaluateJavaScript call
	 * @param JavaScript string The JavaScript to evaluate
	 */
	public boolean EvaluateJS(long RequestId, boolean bWantsResult, String JavaScript)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", ReadyToEvaluateJavascript: " + evaluatorJS.IsForwarded() + ", Javascript: " + EOSLog.Redact(JavaScript));

		if (webView == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult);

			return false;
		}

		return evaluatorJS.Get().EvaluateJS(RequestId, bWantsResult, JavaScript);
	}

	/**
	 * Gets the device dpi scale from the context
	 *
	 * @return float The dpi scale from the context
	 */
	public float GetDPIScale()
	{
		if (webView == null)
		{
			EOSLog.Get().GetOverlayLogger().Error("Failed to get DPI scale");

			// NaN rather than a real scale tells the caller the WebView is gone.
			return Float.NaN;
		}

		return webView.GetDensity();
	}

	/**
	 * return overlay display settings
	 *
	 * @return EOSOverlayWebviewDisplaySettings
	 */
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return (EOSOverlayWebviewDisplaySettings)this.displaySettings.get();
	}

	// Page loaded, hide the loading bar
	@Override
	public void onPageFinished()
	{
		if (loadingBar != null)
		{
			loadingBar.hideLoadingBar();
		}
	}

	// Run pending JavaScript, forwarding it only for pages on a valid domain
	@Override
	public void onPageStarted(String url)
	{
		// Hold back JavaScript until the domain has been checked
		evaluatorJS.Defer();

		final List<String> domains = EOSOverlay.GetValidDomains();
		// With no URL or an empty domain list, Forward is not called. Pending scripts are still
		// handed to EvaluatePending while deferred.
		if (url == null || domains == null || domains.isEmpty())
		{
			EOSLog.Get().GetOverlayLogger().Warning("Skipping JS Evaluation for URL: " + EOSLog.Redact(url));

			evaluatorJS.Get().EvaluatePending();

			return;
		}

		final boolean shouldEvaluate = isDomainValid(url, domains);
		if (shouldEvaluate)
		{
			// Trusted domain, forward JavaScript to the page
			evaluatorJS.Forward();
		}
		else
		{
			EOSLog.Get().GetOverlayLogger().Warning("Skipping JS Evaluation for URL: " + EOSLog.Redact(url));
		}

		// Runs in both branches. Forward is called only when the domain passed the check.
		evaluatorJS.Get().EvaluatePending();
	}

	@Override
	public void onRenderProcessGone()
	{
		EndWebview(true);
	}

	/**
	 * Sets the visibility of a website.
	 * @param view - The view of the web page.
	 * @param visible - Whether to display the web page.
	 */
	public void SetVisibility(View view, boolean visible)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + visible);

		if (visible)
		{
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		}
		else
		{
			// INVISIBLE keeps the view's layout space, unlike GONE.
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Initiates browser loading of a specific website.
	 * Clears existing cookies first; loading continues in the cookie removal callback.
	 *
	 * @param URL - A URL to a website to display.
	 * @param Cookies - Cookies needed to display the website (if required).
	 * @param DisplaySettings - website display settings
	 */
	public void LoadURL(final String URL, String[] Cookies, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Get().GetOverlayLogger().Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(URL) + ", Cookies: " + EOSLog.Redact(Arrays.toString(Cookies)));

		ValueCallback<Boolean> loadCallback = new RemoveCookiesCallback(this, URL, Cookies, DisplaySettings);

		EOSCookies.RemoveAllCookies(loadCallback);
	}

	/**
	 * invoke javascript when javascript request has a return value.
	 *
	 * @param ArgumentsString
	 * @param CallbackId
	 * @param bIsSuccess
	 */
	public boolean InvokeJavascriptCallback(String ArgumentsString, long CallbackId, boolean bIsSuccess)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + CallbackId + ", IsSuccess: " + bIsSuccess + ", ArgumentsString: " + EOSLog.Redact(ArgumentsString));

		if (webView == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + CallbackId);

			return false;
		}

		JSONObject jsonData = new JSONObject();

		try
		{
			jsonData.put("callbackId", CallbackId);
			jsonData.put("isSuccess", bIsSuccess);

			StringBuilder InputStrBuf = new StringBuilder();
			// Splices ArgumentsString raw into the JSON. The trailing brace is removed, arguments
			// are appended and the brace is closed again, e.g. callbackId 5, success, ["x"] gives
			// resolveBridgePromise( {"callbackId":5,"isSuccess":true,"arguments":["x"]}).
			// ArgumentsString must be a valid JavaScript value.
			InputStrBuf.append("window.__eos_detail__.resolveBridgePromise( ");
			InputStrBuf.append(jsonData);
			InputStrBuf.deleteCharAt(InputStrBuf.length() - 1);
			InputStrBuf.append(",\"arguments\":");
			InputStrBuf.append(ArgumentsString);
			InputStrBuf.append("}");
			InputStrBuf.append(")");
			String InputStr = InputStrBuf.toString();
			// Uses request id -1 and no result.
			return this.evaluatorJS.Get().EvaluateJS(-1, false, InputStr);
		}
		catch (JSONException exception)
		{
			EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(exception.toString()));
			exception.printStackTrace();
		}

		return false;
	}

	/**
	 * Set display settings
	 *
	 * @param DisplaySettings
	 */
	public void SetDisplaySettings(final EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + DisplaySettings);

		// Stored before the UI task runs, so GetDisplaySettings returns the new value at once.
		this.displaySettings.set(DisplaySettings);

		FutureTask setDisplaySettingsTask = new FutureTask(new WebviewTask(0, this, DisplaySettings));

		EOSSDK.RunOnUiThread(setDisplaySettingsTask);
	}

	/**
	 * True only for https URLs with no user info, a clean authority and a well-formed host equal
	 * to or under one of the domains.
	 */
	private static boolean isDomainValid(String url, List<String> domains)
	{
		Uri uri;

		try
		{
			uri = Uri.parse(url);
		}
		catch (Exception e)
		{
			return false;
		}

		// Only pages served over HTTPS and not containing any credentials are allowed.
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null)
		{
			return false;
		}

		// Go an extra step and look for invalid characters in the authority component
		String authority = null;
		int agentEnd = 0;
		int agentIndex = url.indexOf("://");
		if (agentIndex >= 0)
		{
			agentEnd = agentIndex + 3;
			int end = url.length();

			int i;
			for(i = agentEnd; i < end; ++i)
			{
				char ch = url.charAt(i);
				if (ch == '/' || ch == '?' || ch == '#')
				{
					break;
				}
			}

			authority = url.substring(agentEnd, i);
		}

		if (authority != null)
		{
			for(int i = 0; i < authority.length(); ++i)
			{
				char ch = authority.charAt(i);
				// Rejects a backslash, '@', '%', a space and anything outside printable ASCII.
				if (ch == '\\' || ch == '@' || ch == '%' || ch == ' ' || ch < 32 || ch > 126)
				{
					return false;
				}
			}
		}

		// Grab the host value to check if it is one of the allowed domains.
		String rawHost = uri.getHost();

		// Quit early if hostname is longer than what allowed in the spec
		if (rawHost == null || rawHost.length() > 253)
		{
			return false;
		}

		Matcher matcher = hostPattern.matcher(rawHost);
		if (!matcher.matches())
		{
			return false;
		}

		// Locale.ROOT keeps case mapping independent of the device locale, such as the Turkish
		// dotless i.
		String host = rawHost.toLowerCase(Locale.ROOT);

		// Null and empty entries are skipped. The loop ends with false once all entries are tried.
		final Iterator domainIterator = domains.iterator();
		while (true)
		{
			String domain;
			do
			{
				if (!domainIterator.hasNext())
				{
					return false;
				}

				domain = (String) domainIterator.next();
			}
			while (domain == null || domain.isEmpty());

			domain = domain.toLowerCase(Locale.ROOT);
			// A leading dot is dropped, so ".example.com" and "example.com" behave the same. A
			// lone "." is skipped.
			if (domain.charAt(0) == '.')
			{
				domain = domain.substring(1);
				if (domain.isEmpty())
				{
					continue;
				}
			}

			// The added "." stops partial-label matches. "a.example.com" and "example.com" match
			// "example.com", but "badexample.com" does not.
			if (host.equals(domain) || host.endsWith("." + domain))
			{
				return true;
			}
		}
	}
}
