package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import com.evrivel.mobile.eossdk.overlay.bridge.IEOSOverlayBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's eosBridgeJs. A call takes the next callback id, which is put into its message as
 * "callbackId"; the message is stored for this overlay and reaches native code through
 * OnExecuteJavascriptFunction. The answer comes back to the page as
 * window.__eos_detail__.resolveBridgePromise({"callbackId":..,"isSuccess":..,"arguments":..}).
 */
public final class EOSOverlayJavascriptInterface
{
	public final EOSOverlayId overlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId overlayId)
	{
		this.overlayId = overlayId;
	}

	/**
	 * @param message a JSON object from the page naming the function to run and its arguments
	 * @return the callback id the answer will carry, or -1 when the message is not a JSON object
	 */
	@JavascriptInterface
	public long postMessage(String message)
	{
		JSONObject json;
		try
		{
			json = new JSONObject(message);
		}
		catch (JSONException e)
		{
			EOSLog.Get().GetOverlayLogger().Error(overlayId + " EOSOverlayJavascriptInterface.postMessage, message is not a JSON object: " + EOSLog.Redact(String.valueOf(e)));
			return -1;
		}

		IEOSOverlayBridge bridge = EOSOverlay.OverlaySelector;
		long callbackId = bridge.GetNextJavascriptCallbackId();
		try
		{
			json.put("callbackId", callbackId);
		}
		catch (JSONException e)
		{
			// A long under a string key is always accepted.
			throw new IllegalStateException(e);
		}

		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(overlayId + " EOSOverlayJavascriptInterface.postMessage, CallbackId: " + callbackId + ", Message: " + EOSLog.Redact(message));
		bridge.OnExecuteJavascriptFunction(overlayId, callbackId, json.toString());
		return callbackId;
	}
}
