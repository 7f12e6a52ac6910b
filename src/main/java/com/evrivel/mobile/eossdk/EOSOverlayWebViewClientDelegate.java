package com.evrivel.mobile.eossdk;

/**
 * What EOSOverlayWebViewClient tells the browser about its page.
 */
public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted(String url);

	void onPageFinished();

	void onRenderProcessGone();
}
