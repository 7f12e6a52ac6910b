package com.evrivel.mobile.eossdk.overlay.bridge;

import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;

/**
 * What EOSOverlay forwards to: the overlay browsers keyed by overlay id, and the page's JavaScript
 * calls waiting for their callbacks.
 */
public interface IEOSOverlayBridge
{
	void Cleanup();

	void EndWebview(EOSOverlayId overlayId, long errorCode);

	void EvaluateJS(EOSOverlayId overlayId, long requestId, String js);

	float GetDPIScale(EOSOverlayId overlayId);

	EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId);

	long GetNextJavascriptCallbackId();

	void InvokeJavascriptCallback(String argumentsString, long callbackId, long instanceId, boolean isSuccess);

	void LoadURL(EOSOverlayId overlayId, String url, String[] cookies, String javascriptToInject, EOSOverlayWebviewDisplaySettings displaySettings);

	void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String message);

	boolean SetDisplaySettings(EOSOverlayId overlayId, EOSOverlayWebviewDisplaySettings displaySettings);
}
