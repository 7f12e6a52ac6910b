/*
 * Callable that opens a browser for an overlay and starts loading its URL. With an activity
 * available, it ends and unregisters any browser already registered under the same overlay id,
 * then creates and registers a new one and passes the URL, cookies and display settings to
 * LoadURL. Without an activity, it only reports a failed load to the native overlay. It returns
 * null in every case, so callers learn the outcome through the OnLoadURL report rather than the
 * return value.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

import java.util.concurrent.Callable;

public final class NewBrowserTask implements Callable {
    public final EOSOverlayWidgetManager manager;
    public final EOSOverlayId overlayId;
    public final String url;
    public final EOSOverlayWebviewDisplaySettings displaySettings;
    /**
     * Passed through untouched to LoadURL.
     */
    public final String[] cookies;
    public final String javascriptToInject;

    public NewBrowserTask(EOSOverlayWidgetManager manager, EOSOverlayId overlayId, String url, String javascriptToInject,
                   EOSOverlayWebviewDisplaySettings displaySettings, String[] cookies) {
        this.manager = manager;
        this.overlayId = overlayId;
        this.url = url;
        this.javascriptToInject = javascriptToInject;
        this.displaySettings = displaySettings;
        this.cookies = cookies;
    }

    @Override
    public Object call() {
        Activity activity = EOSSDK.GetActivity();
        EOSOverlayBrowser browser;
        if (activity == null) {
            EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.NewBrowser: no activity available");
            browser = null;
        } else {
            // Close any browser already open for this overlay before creating a new one
            EOSOverlayBrowser existingBrowser = manager.FindBrowser(overlayId);
            if (existingBrowser != null) {
                EOSLog.Get().GetOverlayLogger().Warning(overlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(url));
                // The old browser is ended and unregistered before the new one is registered, so
                // only one browser is registered under this overlay id at a time.
                existingBrowser.EndWebview(false);
                manager.UnregisterBrowser(existingBrowser);
            }
            browser = new EOSOverlayBrowser(activity, overlayId, javascriptToInject, displaySettings);
            // A failed registration is only logged; the browser still goes on to load the URL
            // below.
            if (!manager.RegisterBrowser(browser, overlayId)) {
                EOSLog.Get().GetOverlayLogger().Error(overlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
            }
        }

        // browser is null only when there was no activity, so this is the only place this task
        // reports a failure; success is reported later along the load path.
        if (browser != null) {
            browser.LoadURL(url, cookies, displaySettings);
        } else {
            EOSOverlay.OnLoadURL(overlayId.InstanceId, overlayId.BrowserId, false);
        }
        return null;
    }
}
