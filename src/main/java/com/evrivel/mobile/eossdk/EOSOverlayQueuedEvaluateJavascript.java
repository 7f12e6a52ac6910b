package com.evrivel.mobile.eossdk;

/**
 * One EvaluateJS call held by the deferred evaluator until the page may run it.
 */
public final class EOSOverlayQueuedEvaluateJavascript
{
	public final long nativeCallbackInfoId;
	public final boolean waitForReturnValue;
	public final String javaScript;

	public EOSOverlayQueuedEvaluateJavascript(long nativeCallbackInfoId, boolean waitForReturnValue, String javaScript)
	{
		this.nativeCallbackInfoId = nativeCallbackInfoId;
		this.waitForReturnValue = waitForReturnValue;
		this.javaScript = javaScript;
	}
}
