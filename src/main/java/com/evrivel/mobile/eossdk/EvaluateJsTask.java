/*
 * Callable that finds the browser registered for the overlay id and runs the script in it with the
 * want-result argument set to true. It returns false with a warning when no browser is registered;
 * otherwise it returns what EvaluateJS returns.
 */
package com.evrivel.mobile.eossdk;

import java.util.concurrent.Callable;

public final class EvaluateJsTask implements Callable
{
    public final EOSOverlayWidgetManager manager;
    public final EOSOverlayId overlayId;
    public final long requestId;
    public final String script;

    public EvaluateJsTask(EOSOverlayWidgetManager manager, EOSOverlayId overlayId, long requestId, String script)
    {
        this.manager = manager;
        this.overlayId = overlayId;
        this.requestId = requestId;
        this.script = script;
    }

    @Override
    public Object call()
    {
        EOSOverlayBrowser browser = manager.FindBrowser(overlayId);
        if (browser == null)
        {
            EOSLog.Get().GetOverlayLogger().Warning(overlayId + " " + "EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + requestId);
            return false;
        }

        return browser.EvaluateJS(requestId, true, script);
    }
}
