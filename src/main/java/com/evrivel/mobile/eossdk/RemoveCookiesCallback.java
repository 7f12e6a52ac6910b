/*
 * Runs once the existing cookies have been removed. On failure it reports a failed load to the
 * native overlay and stops. On success it sets the requested cookies for the URL, with a
 * UrlLoadCallback in mode 1 that finishes the load after they are set.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ValueCallback;

import java.util.Arrays;
import java.util.List;

public final class RemoveCookiesCallback implements ValueCallback {
    public final EOSOverlayBrowser browser;
    public final String url;
    public final String[] cookies;
    public final EOSOverlayWebviewDisplaySettings displaySettings;

    public RemoveCookiesCallback(EOSOverlayBrowser browser, String url, String cookies[], EOSOverlayWebviewDisplaySettings displaySettings)
    {
        this.browser = browser;
        this.url = url;
        this.cookies = cookies;
        this.displaySettings = displaySettings;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // Unboxed in the check below; a null value would throw NullPointerException.
        Boolean bResult = (Boolean)obj;
        if (!bResult)
        {
            EOSLog.Get().GetOverlayLogger().Error(browser.OverlayId + " " + "EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
            EOSOverlay.OnLoadURL(browser.OverlayId.InstanceId, browser.OverlayId.BrowserId, false);
            return;
        }

        // Arrays.asList gives a fixed-size view backed by the cookies array; it is not a copy.
        List<String> cookieList = Arrays.asList(cookies);

        ValueCallback callback = new UrlLoadCallback(browser, displaySettings, url);

        EOSCookies.SetCookies(url, cookieList, callback);
    }
}
