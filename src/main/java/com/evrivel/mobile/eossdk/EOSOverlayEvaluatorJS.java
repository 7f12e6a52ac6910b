/*
 * Routes JavaScript evaluation requests for one overlay webview through a deferred evaluator or a
 * forwarding evaluator. The deferred one queues each request in pendingEvaluations. The forwarding
 * one passes each request to WebView.evaluateJavascript with a callback that carries the native
 * callback id. Callers use Get() for the current evaluator. Switching with Forward() does not
 * drain the queue; the forwarding evaluator's EvaluatePending replays the queued requests in
 * insertion order and then empties the list.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.WebView;

import java.util.ArrayList;

public class EOSOverlayEvaluatorJS
{
	public interface IEvaluatorJS
	{
		boolean EvaluateJS(long nativeCallbackInfoId, boolean waitForReturnValue, String javaScript);
		/**
		 * The no-op default means calling EvaluatePending on the deferred evaluator leaves the
		 * queue untouched.
		 */
		default void EvaluatePending() {}
	}

	public final EOSOverlayId	overlayId;
	public final WebView		webView;
	public final ArrayList<EOSOverlayQueuedEvaluateJavascript> pendingEvaluations = new ArrayList<EOSOverlayQueuedEvaluateJavascript>();

	public final IEvaluatorJS deferredEvaluator = new IEvaluatorJS() {
		@Override
		public boolean EvaluateJS(long nativeCallbackInfoId, boolean waitForReturnValue, String javaScript)
		{
			EOSOverlayQueuedEvaluateJavascript queuedEval =
					new EOSOverlayQueuedEvaluateJavascript(nativeCallbackInfoId, waitForReturnValue, javaScript);
			// The result of ArrayList.add is returned, which is true.
			return pendingEvaluations.add(queuedEval);
		}
	};

	public final IEvaluatorJS forwardingEvaluator = new IEvaluatorJS() {
		@Override
		public boolean EvaluateJS(long nativeCallbackInfoId, boolean waitForReturnValue, String javaScript)
		{
			EvaluateJsCallback evaluateJsCallback = new EvaluateJsCallback(EOSOverlayEvaluatorJS.this, nativeCallbackInfoId, waitForReturnValue);
			webView.evaluateJavascript(javaScript, evaluateJsCallback);
			return true;
		}

		@Override
		public void EvaluatePending()
		{
			for (EOSOverlayQueuedEvaluateJavascript queuedEval : pendingEvaluations)
			{
				// The requests go straight to the WebView through this forwarding evaluator,
				// whichever evaluator is current.
				EvaluateJS(queuedEval.nativeCallbackInfoId, queuedEval.waitForReturnValue, queuedEval.javaScript);
			}
			pendingEvaluations.clear();
		}
	};

	/**
	 * Requests are queued until Forward() is called.
	 */
	public IEvaluatorJS currentEvaluator = deferredEvaluator;

	public EOSOverlayEvaluatorJS(WebView inWebView, EOSOverlayId inOverlayId)
	{
		webView = inWebView;
		overlayId = inOverlayId;
	}

	public boolean IsDeferred()
	{
		return (currentEvaluator == deferredEvaluator);
	}

	public boolean IsForwarded()
	{
		return (currentEvaluator == forwardingEvaluator);
	}

	public IEvaluatorJS Get()
	{
		return (currentEvaluator);
	}
	public IEvaluatorJS Forward()
	{
		return (currentEvaluator = forwardingEvaluator);
	}

	public IEvaluatorJS Defer()
	{
		return (currentEvaluator = deferredEvaluator);
	}
}
