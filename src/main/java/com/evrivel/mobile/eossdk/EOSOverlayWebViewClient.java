/*
 * Watches page loading in one overlay's web view and reports it in two ways. Start, finish and
 * main-frame errors become BrowserStatus values sent to EOSOverlay.OnBrowserStatusChange under the
 * overlay's InstanceId and BrowserId. Page start, full completion and renderer loss are also
 * passed to the delegate. URLs and error details go through EOSLog.Redact before they are logged.
 * SSL errors cancel the load.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class EOSOverlayWebViewClient extends WebViewClient
{
	public final EOSOverlayId OverlayId;
	public final EOSOverlayWebViewClientDelegate delegate;

	public EOSOverlayWebViewClient(EOSOverlayId overlayId, EOSOverlayWebViewClientDelegate delegate)
	{
		OverlayId = overlayId;
		this.delegate = delegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// False lets the WebView load every navigation itself instead of handing it to the app.
		return false;
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		EOSLog.Get().GetOverlayInternalLogger().VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		super.onPageFinished(view, url);

		// END_LOAD and the delegate call happen only when progress reports 100. A finish callback
		// at lower progress is only logged.
		if (view.getProgress() >= 100)
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
			delegate.onPageFinished();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		EOSLog.Get().GetOverlayInternalLogger().Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
		super.onPageStarted(view, url, favicon);

		// The delegate is told about the new URL before BEGIN_LOAD is sent.
		delegate.onPageStarted(url);
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		EOSLog.Get().GetOverlayLogger().Warning(OverlayId + " EOSOverlayWebViewClient.onReceivedError, IsMainFrame: " +
				request.isForMainFrame() +
				", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
				", Error Code: " + EOSLog.RedactInt(error.getErrorCode()) +
				", Error: " + EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(view, request, error);

		// Errors on subresources such as images or scripts are only logged. Only a main-frame
		// failure marks the whole load as LOAD_ERROR.
		if (request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError, IsMainFrame: " +
				request.isForMainFrame() +
				", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
				", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode()) +
				", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));

		super.onReceivedHttpError(view, request, errorResponse);

		// Same main-frame rule as onReceivedError, here for HTTP error status responses.
		if (request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayWebViewClient.onReceivedSslError, URL: " + EOSLog.Redact(error.getUrl()) +
				", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError()) +
				", Error: " + EOSLog.Redact(error.toString()));

		// Cancelling refuses the certificate problem, so the resource is not loaded. No status
		// change is sent from here.
		handler.cancel();
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		// didCrash false means the system ended the renderer to reclaim memory, which is logged as
		// OOM.
		EOSLog.Get().GetOverlayLogger().Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone, Browser termination unexpected. Sending crashed status, Detail: " + EOSLog.Redact(detail.toString()) + ", " + (detail.didCrash() ? "Unexpected crash" : "OOM"));

		super.onRenderProcessGone(view, detail);

		delegate.onRenderProcessGone();

		// Returning true keeps the app process alive after the renderer is gone. By the WebView
		// contract the dead view must not be used again, which is why the delegate is notified.
		return true;
	}
}
