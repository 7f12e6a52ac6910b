package com.quarenex.she;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

/**
 * Back goes back in the page's history when it can; otherwise back does what it would do without
 * this callback.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    private final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = activity.getBridge() == null ? null : activity.getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
