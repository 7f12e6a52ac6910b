package com.evrivel.mobile.eossdk;

import com.evrivel.mobile.eossdk.overlay.bridge.IEOSOverlayBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static overlay entry points; forwards calls to the overlay bridge.
 */
public final class EOSOverlay
{
	public enum BrowserStatus
	{
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	/**
	 * This raw List is replaced whole by SetValidDomains, never edited in place. It is volatile so
	 * readers on other threads see the newest list.
	 */
	public static volatile List validDomains = Collections.emptyList();

	/**
	 * A single bridge instance serves every overlay browser in the process.
	 */
	public static final IEOSOverlayBridge OverlaySelector = new EOSOverlayWidgetManager();

	/**
	 * Reports the result of loading a URL to native code.
	 */
	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean bIsSuccess);

	/**
	 * Reports a browser status change to native code.
	 */
	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);

	/**
	 * Called when we have results from the EvaluateJS API.
	 */
	public static native void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result);

	/**
	 * Reads the stored setting whether the overlay is enabled for the next launch.
	 *
	 * @return true if overlay should start. false if overlay should not run.
	 */
	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	/**
	 * Asks native code to reload the social overlay.
	 */
	public static native void RequestReloadSocialOverlay();

	/**
	 * Forwards the result of a JavaScript callback to the overlay bridge.
	 */
	public static void InvokeJavascriptCallback(String ArgumentsString, long CallbackId, long InstanceId, boolean bIsSuccess)
	{
		OverlaySelector.InvokeJavascriptCallback(ArgumentsString, CallbackId, InstanceId, bIsSuccess);
	}

	/**
	 * Creating Overlay and loading URL.
	 */
	public static void LoadURL(long InstanceId, long BrowserId, String URL, String[] Cookies, String JavaScript, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		// InstanceId and BrowserId are combined into one EOSOverlayId key for the bridge, as in
		// every forwarding method here.
		OverlaySelector.LoadURL(new EOSOverlayId(InstanceId, BrowserId), URL, Cookies, JavaScript, DisplaySettings);
	}

	/**
	 * Forwards a JavaScript function call to native code.
	 */
	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String Message);

	/**
	 * Evaluates JavaScript, calling for the active browser.
	 *
	 * @param InstanceId    - Instance identifier.
	 * @param BrowserId     - Overlay id.
	 * @param RequestId     - Request ID
	 * @param JavaScript    - String with the JavaScript to evaluate.
	 */
	public static void EvaluateJS(long InstanceId, long BrowserId, long RequestId, String JavaScript)
	{
		OverlaySelector.EvaluateJS(new EOSOverlayId(InstanceId, BrowserId), RequestId, JavaScript);
	}

	public static List<String> GetValidDomains()
	{
		return validDomains;
	}

	/**
	 * Null clears the list. Arrays.asList is backed by the passed array, so later writes to that
	 * array show through.
	 */
	public static void SetValidDomains(String[] domains)
	{
		List newDomains;
		if (domains != null)
		{
			newDomains = Arrays.asList(domains);
		}
		else
		{
			newDomains = Collections.emptyList();
		}

		// With an empty list, EOSOverlayBrowser.onPageStarted never calls Forward, so no page gets
		// queued JavaScript forwarded.
		validDomains = newDomains;
	}

	/**
	 * End Webview(Overlay)
	 */
	public static void EndWebview(long InstanceId, long BrowserId, long ErrorCode)
	{
		OverlaySelector.EndWebview(new EOSOverlayId(InstanceId, BrowserId), ErrorCode);
	}

	/**
	 * set display setting
	 */
	public static boolean SetDisplaySettings(long InstanceId, long BrowserId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		return OverlaySelector.SetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId), DisplaySettings);
	}

	/**
	 * get display setting
	 */
	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long InstanceId, long BrowserId)
	{
		return OverlaySelector.GetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId));
	}

	/**
	 * get DPI Scale
	 *
	 * @param InstanceId - Instance Id
	 * @param BrowserId - Browser Id
	 */
	public static float GetDPIScale(long InstanceId, long BrowserId)
	{
		return OverlaySelector.GetDPIScale(new EOSOverlayId(InstanceId, BrowserId));
	}

	/**
	 * set whether to enable the overlay on next startup
	 *
	 * @param enable - Whether to enable the overlay.
	 */
	public static void SetEnabledForNextLaunch(boolean enable)
	{
		EOSPreferences.SetEnabledForNextLaunch(enable);
	}
}
