/*
 * One callback class with two modes, each set by its own constructor. target and argument hold
 * different types in each mode. Mode 0 forms a chain that moves to the next cookie after each one
 * succeeds and hands the final outcome to the wrapped callback. Mode 1 completes the load: it
 * checks that cookies were set and that the WebView still exists, applies display settings,
 * reports success to the native overlay, loads the URL and shows the loading bar, close button and
 * darkened background as the settings ask.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ValueCallback;

import java.util.List;

/**
 * Mode 0 sets the remaining cookies one after another; mode 1 loads the URL
 * once all cookies have been set.
 */
public final class UrlLoadCallback implements ValueCallback {
    /**
     * Any value other than 0 takes the default branch, that is, the mode-1 path.
     */
    public final int mode;
    /**
     * A List of cookies in mode 0 and an EOSOverlayBrowser in mode 1; argument is the wrapped
     * ValueCallback in mode 0 and the display settings in mode 1.
     */
    public final Object target;
    public final Object argument;
    public final String url;

    @Override
    public final void onReceiveValue(Object obj) {
        ValueCallback wrapped;
        switch (this.mode) {
			case 0:
				Boolean cookieSet = (Boolean) obj;
				{
					List cookies = (List) this.target;
					wrapped = (ValueCallback) this.argument;
					if (cookieSet.booleanValue()) {
						// Continues with the list minus its head and the same final callback. For
						// example, [a, b, c] becomes [b, c].
						EOSCookies.SetCookies(this.url, cookies.subList(1, cookies.size()), wrapped);
						return;
					} else {
						// One failed cookie ends the chain, and the final callback receives false
						// without the remaining cookies being tried.
						wrapped.onReceiveValue(Boolean.FALSE);
						return;
					}
				}
			default:
				EOSOverlayBrowser browser = (EOSOverlayBrowser) this.target;
				EOSOverlayWebviewDisplaySettings displaySettings = (EOSOverlayWebviewDisplaySettings) this.argument;
				Boolean loadComplete = (Boolean)obj;
				if (!loadComplete)
				{
					EOSLog.Get().GetOverlayLogger().Error(browser.OverlayId + " " + "EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(browser.OverlayId.InstanceId, browser.OverlayId.BrowserId, false);
					return;
				}
				else if (browser.webView == null)
				{
					EOSLog.Get().GetOverlayLogger().Error(browser.OverlayId + " " + "EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(browser.OverlayId.InstanceId, browser.OverlayId.BrowserId, false);
					return;
				}

				browser.SetDisplaySettings(displaySettings);
				// Visibility is taken from the settings just applied, and it decides below whether
				// the loading bar appears.
				browser.bIsVisible = displaySettings.bIsVisible;

				EOSLog.Get().GetOverlayInternalLogger().Log(browser.OverlayId + " " + "EOSOverlayBrowser.LoadURL, OnLoadURL");
				// Success is reported before loadUrl is called, so it means the load was started,
				// not that the page finished.
				EOSOverlay.OnLoadURL(browser.OverlayId.InstanceId, browser.OverlayId.BrowserId, true);
				browser.webView.loadUrl(url);

				if (browser.loadingBar != null && browser.bIsVisible)
				{
					browser.loadingBar.showLoadingBar();
				}

				// GetDisplaySettings is read after SetDisplaySettings above, so it reflects the
				// settings passed in here.
				if (browser.closeButton != null && browser.GetDisplaySettings().bHasCloseButton)
				{
					browser.closeButton.showCloseButton();
				}

				if (browser.background != null && browser.GetDisplaySettings().bHasDarkenedBackground)
				{
					browser.background.showBackground();
				}
			return;
        }
    }

    public UrlLoadCallback(EOSOverlayBrowser browser, EOSOverlayWebviewDisplaySettings displaySettings, String url) {
        this.mode = 1;
        this.target = browser;
        this.argument = displaySettings;
        this.url = url;
    }

    public UrlLoadCallback(String url, List cookies, ValueCallback callback) {
        this.mode = 0;
        this.url = url;
        this.target = cookies;
        this.argument = callback;
    }

}
