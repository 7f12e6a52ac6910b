/*
 * Receives the output of a JavaScript evaluation, logs it with its request id (output redacted),
 * and only when the request asked for a result passes the raw string to the native overlay with
 * the overlay's instance id, browser id and the same request id.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ValueCallback;

public final class EvaluateJsCallback implements ValueCallback {

    public final EOSOverlayEvaluatorJS evaluator;
    public final long requestId;
    public final boolean bWantsResult;

    public EvaluateJsCallback(EOSOverlayEvaluatorJS evaluator, long requestId, boolean bWantsResult)
    {
        this.evaluator = evaluator;
        this.requestId = requestId;
        this.bWantsResult = bWantsResult;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The value is cast to String; any other type would throw ClassCastException here, before
        // anything is logged.
        String evalOutput = (String)obj;
        EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(evaluator.overlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(evalOutput));
        if (bWantsResult)
        {
            EOSOverlayId overlayId = evaluator.overlayId;
            EOSOverlay.OnEvaluateJavascriptResult(overlayId.InstanceId, overlayId.BrowserId, requestId, evalOutput);
        }
    }
}
