/*
 * Callable that hands a callback payload to the browser that registered that callback. It maps the
 * callback id to an overlay id through the manager, rejects the call when the stored instance id
 * differs from the caller's, then finds the browser and passes it the payload, callback id and
 * success flag. Each failing step logs a warning and returns false; otherwise the browser's result
 * is returned.
 */
package com.evrivel.mobile.eossdk;

import java.util.concurrent.Callable;

public final class InvokeCallbackTask implements Callable
{
    public final EOSOverlayWidgetManager manager;

    /**
     * callbackId is the lookup key; instanceId comes from the caller and is used only for the
     * ownership check and for log prefixes.
     */
    public final long callbackId, instanceId;
    public final String payload;
    public final boolean isSuccess;

    public InvokeCallbackTask(EOSOverlayWidgetManager manager, long callbackId, long instanceId, String payload, boolean isSuccess)
    {
        this.manager = manager;
        this.callbackId = callbackId;
        this.instanceId = instanceId;
        this.payload = payload;
        this.isSuccess = isSuccess;
    }

    @Override
    public Object call()
    {
        EOSOverlayId overlayId = manager.RetrieveOverlayIdForCallback(callbackId);
        if (overlayId == null)
        {
            EOSLog.Get().GetOverlayLogger().Warning(EOSOverlayId.UnknownBrowserIdString(instanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + callbackId);
            return false;
        }

        // Example: a callback stored for instance 3 but invoked with instance 5 stops here, so one
        // instance cannot complete another instance's callbacks.
        if (overlayId.InstanceId != instanceId)
        {
            EOSLog.Get().GetOverlayLogger().Warning(EOSOverlayId.UnknownBrowserIdString(instanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + overlayId + ", CallbackId: " + callbackId);
            return false;
        }

        EOSOverlayBrowser browser = manager.FindBrowser(overlayId);
        if (browser == null)
        {
            EOSLog.Get().GetOverlayLogger().Warning(overlayId + " " + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
            return false;
        }

        return browser.InvokeJavascriptCallback(payload, callbackId, isSuccess);
    }
}
