/*
 * Serves the overlay bridge by keeping a registry of browsers keyed by overlay id and a map from
 * JavaScript callback ids to overlay ids. Calls that create or drive views are wrapped in a
 * FutureTask and posted through EOSSDK.RunOnUiThread, and are not awaited. Lookups, settings
 * changes and callback bookkeeping run on the caller's thread against the concurrent maps. If no
 * activity exists, load and evaluate requests are answered at once with a failure through
 * EOSOverlay instead of being posted.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import com.evrivel.mobile.eossdk.overlay.bridge.IEOSOverlayBridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public final class EOSOverlayWidgetManager implements IEOSOverlayBridge
{
	/**
	 * Concurrent so that lookups from caller threads are safe while UI-thread tasks register and
	 * unregister browsers.
	 */
	public final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> browsers = new ConcurrentHashMap<>();
	/**
	 * Holds a callback's overlay id from OnExecuteJavascriptFunction until
	 * RetrieveOverlayIdForCallback removes it, so each id is consumed at most once.
	 */
	public final ConcurrentHashMap<Long, EOSOverlayId> callbackOverlayIds = new ConcurrentHashMap<>();
	/**
	 * Starts at 0. Cleanup does not reset it, so ids stay unique for the manager's lifetime.
	 */
	public final AtomicLong callbackIdCounter = new AtomicLong();

	public EOSOverlayWidgetManager()
	{
		EOSLog.Get().GetOverlayLogger().Log("Starting embedded EOSOverlayWidgetManager");
	}

	@Override
	public void Cleanup()
	{
		// Runs on the caller's thread rather than being posted. Each browser is ended before both
		// maps are cleared.
		for (EOSOverlayBrowser browser : browsers.values())
		{
			browser.EndWebview(false);
		}
		browsers.clear();

		callbackOverlayIds.clear();
	}

	@Override
	public void EndWebview(EOSOverlayId overlayId, long errorCode)
	{
		// errorCode is not passed on. The teardown runs later on the UI thread, and this method
		// returns before it finishes.
		FutureTask<Void> task = new FutureTask<>(new WebviewTask(1, this, overlayId));
		EOSSDK.RunOnUiThread(task);
	}

	@Override
	public void EvaluateJS(EOSOverlayId overlayId, long requestId, String js)
	{
		// Without an activity, a failed JSON result is sent right away for the same requestId, so
		// the caller still gets an answer.
		if (EOSSDK.GetActivity() == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.EvaluateJS: no activity available, RequestId: " + requestId);

			EOSOverlay.OnEvaluateJavascriptResult(overlayId.InstanceId, overlayId.BrowserId, requestId, "{\"isOk\":false,\"error\":\"no activity available\"}");
			return;
		}

		FutureTask<Void> task = new FutureTask<>(new EvaluateJsTask(this, overlayId, requestId, js));
		EOSSDK.RunOnUiThread(task);
	}

	public EOSOverlayBrowser FindBrowser(EOSOverlayId id)
	{
		return browsers.get(id);
	}

	@Override
	public float GetDPIScale(EOSOverlayId overlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if (browser != null)
		{
			return browser.GetDPIScale();
		}

		EOSLog.Get().GetOverlayLogger().Error("Failed to get DPI scale for " + overlayId);
		// NaN signals "no browser". It never compares equal to itself, so callers must test it
		// with isNaN.
		return Float.NaN;
	}

	@Override
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if (browser != null)
		{
			return browser.GetDisplaySettings();
		}

		EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
		return null;
	}

	@Override
	public long GetNextJavascriptCallbackId()
	{
		// getAndIncrement hands out 0, 1, 2 and so on, one per call, with no repeats across
		// threads.
		return callbackIdCounter.getAndIncrement();
	}

	@Override
	public void InvokeJavascriptCallback(String argumentsString, long callbackId, long instanceId, boolean isSuccess)
	{
		FutureTask<Void> task = new FutureTask<>(new InvokeCallbackTask(this, callbackId, instanceId, argumentsString, isSuccess));
		EOSSDK.RunOnUiThread(task);
	}

	@Override
	public void LoadURL(EOSOverlayId overlayId, String url, String[] cookies, String javascriptToInject, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		if (EOSSDK.GetActivity() == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.LoadURL: no activity available");

			EOSOverlay.OnLoadURL(overlayId.InstanceId, overlayId.BrowserId, false);
			return;
		}

		// A null argument becomes the defaults, with hit boxes off so the whole view accepts
		// touches.
		if (displaySettings == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
			displaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		FutureTask<Void> task = new FutureTask<>(new NewBrowserTask(this, overlayId, url, javascriptToInject, displaySettings, cookies));
		EOSSDK.RunOnUiThread(task);
	}

	@Override
	public void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String message)
	{
		// A callback id can be stored only once. A repeated id is logged with a stack trace and
		// its message is not forwarded.
		if (!StoreOverlayIdForCallback(overlayId, callbackId))
		{
			EOSLog.Get().GetOverlayLogger().Error(overlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + callbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}

		EOSOverlay.OnExecuteJavascriptFunction(overlayId.InstanceId, overlayId.BrowserId, message);
	}

	public boolean RegisterBrowser(EOSOverlayBrowser browser, EOSOverlayId overlayId)
	{
		// putIfAbsent returns null only when the id was free. A second browser for the same id
		// gets false, and the first one stays.
		return browsers.putIfAbsent(overlayId, browser) == null;
	}

	public EOSOverlayId RetrieveOverlayIdForCallback(long callbackId)
	{
		// Removal makes retrieval one-shot: a second call for the same id returns null.
		return callbackOverlayIds.remove(callbackId);
	}

	@Override
	public boolean SetDisplaySettings(EOSOverlayId overlayId, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		if (displaySettings == null)
		{
			EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
			displaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if (browser != null)
		{
			// Applied directly on the caller's thread, not posted to the UI thread.
			browser.SetDisplaySettings(displaySettings);
		}
		else
		{
			EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}

		return true;
	}

	public boolean StoreOverlayIdForCallback(EOSOverlayId overlayId, long callbackId)
	{
		return callbackOverlayIds.putIfAbsent(callbackId, overlayId) == null;
	}

	public boolean UnregisterBrowser(EOSOverlayBrowser browser)
	{
		// Removes whatever browser is stored under this browser's OverlayId, even if it is a
		// different object.
		EOSOverlayBrowser unregisteredBrowser = browsers.remove(browser.OverlayId);

		return unregisteredBrowser != null;
	}
}
