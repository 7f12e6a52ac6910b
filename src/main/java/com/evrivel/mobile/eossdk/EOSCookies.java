/*
 * Wraps the WebView CookieManager singleton in helpers that report completion through a
 * ValueCallback<Boolean>. When there is nothing to do, the callback gets true right away.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;

public class EOSCookies
{
    public static void SetCookies(String Url, List<String> Cookies, ValueCallback<Boolean> Callback)
    {
        if(!Cookies.isEmpty()) {
            final String cookie = Cookies.get(0);

            // Only the first cookie goes to setCookie, and the full list, URL and callback go to
            // UrlLoadCallback, which receives setCookie's result.
            CookieManager.getInstance().setCookie(Url, cookie, new UrlLoadCallback(Url, Cookies, Callback));
        }
        else {
            Callback.onReceiveValue(true);
        }
    }

    public static void RemoveAllCookies(ValueCallback<Boolean> Callback)
    {
        if (CookieManager.getInstance().hasCookies())
        {
            // The removal result is delivered to Callback asynchronously, and with no stored
            // cookies the callback runs synchronously with true.
            CookieManager.getInstance().removeAllCookies(Callback);
        }
        else
        {
            Callback.onReceiveValue(true);
        }
    }
}
