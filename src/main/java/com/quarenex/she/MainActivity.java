/*
 * Runs the Capacitor bridge activity edge to edge, drawing behind transparent system bars and
 * passing window insets to the web page as CSS custom properties. onCreate sets the window layout
 * before the bridge is built. It then hooks the WebView's parent container so that inset
 * dispatches, size changes and page loads all end in applySafeAreaInsets. safeAreaHeight caches
 * the full window height between calls and is reset on configuration changes so the next dispatch
 * measures it again. A back-press callback is registered last.
 */
package com.quarenex.she;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Used both as the reset value for safeAreaHeight and as the bottom inset sent while the
     * keyboard is shown.
     */
    public static final int RESET_HEIGHT = 0;

    /**
     * Full window height in pixels, written by applySafeAreaInsets; 0 means not measured yet.
     */
    public int safeAreaHeight;
    public BackPressCallback backPressCallback;

    /**
     * Plugins are registered in the constructor so they are in place before super.onCreate builds
     * the bridge.
     */
    public MainActivity() {
        registerPlugin(MobileSpeechRecognitionPlugin.class);
        registerPlugin(MyClawPlugin.class);
        registerPlugin(PhoneControlPlugin.class);
        registerPlugin(EpicStorePlugin.class);
        registerPlugin(AlipayWelcomePlugin.class);
    }

    // Pushes the current window insets and viewport height into CSS variables of the web page.
    public static void applySafeAreaInsets(MainActivity activity, View contentView, WebView webView, WindowInsetsCompat insets) {
        // System bars and display cutout are combined, so each side gets the larger of the two.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        boolean ime = insets.isVisible(WindowInsetsCompat.Type.ime());
        Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
        int container = contentView.getHeight();
        // On API 30 and above the height is re-read from window metrics on every call; below that
        // it is taken from the container only while the keyboard is hidden and the container is
        // laid out, and the decor view is used only if nothing is cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.safeAreaHeight = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        } else if (!ime && container > 0) {
            activity.safeAreaHeight = container;
        } else if (activity.safeAreaHeight <= 0) {
            activity.safeAreaHeight = activity.getWindow().getDecorView().getHeight();
        }
        // Falls back to the container height if no window height could be found.
        int full = activity.safeAreaHeight > 0 ? activity.safeAreaHeight : container;
        // With the keyboard up, for example full 2400 and keyboard.bottom 900 give visible 1500;
        // Math.max keeps the value at least 1 pixel.
        int visible = ime
                ? Math.max(1, full - keyboard.bottom)
                : Math.max(1, container);
        // While the keyboard is visible the bottom inset is sent as 0, because the viewport height
        // already ends at the keyboard.
        int bottomInset = ime ? RESET_HEIGHT : bars.bottom;
        // Pixels are converted to CSS pixels; at density 2.75, bars.top 66 becomes 24 and visible
        // 1500 becomes 545.
        float density = activity.getResources().getDisplayMetrics().density;
        int top = Math.round(bars.top / density);
        int right = Math.round(bars.right / density);
        int bottom = Math.round(bottomInset / density);
        int left = Math.round(bars.left / density);
        int viewportHeight = Math.round(visible / density);
        // Locale.US keeps the digits ASCII inside the script, and the try block logs a failure to
        // the page console instead of throwing. The she:viewport-changed event lets page code
        // react after the variables are set.
        String script =
                        String.format(
                                Locale.US,
                                "try {"
                                        + "document.documentElement.style.setProperty('--safe-area-inset-top','%dpx');"
                                        + "document.documentElement.style.setProperty('--safe-area-inset-right','%dpx');"
                                        + "document.documentElement.style.setProperty('--safe-area-inset-bottom','%dpx');"
                                        + "document.documentElement.style.setProperty('--safe-area-inset-left','%dpx');"
                                        + "document.documentElement.style.setProperty('--app-viewport-height','%dpx');"
                                        + "document.documentElement.classList.toggle('keyboard-visible',%s);"
                                        + "window.dispatchEvent(new Event('she:viewport-changed'));"
                                        + "} catch (error) { console.error('Safe area injection failed', error); }",
                                top,
                                right,
                                bottom,
                                left,
                                viewportHeight,
                                ime ? "true" : "false");
        // evaluateJavascript runs on the WebView's thread, so the call is queued on the view.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Clearing the cache makes the pre-API-30 branches measure the height again for the new
        // configuration.
        safeAreaHeight = RESET_HEIGHT;
        // Bar colours and appearance are applied again after each configuration change.
        configureSystemBars();
        Bridge bridge = this.bridge;
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                View container = (View) webView.getParent();
                if (container != null)
                    container.post(() -> ViewCompat.requestApplyInsets(container));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        // On API 30 and above, decor fitting is turned off; older releases get the legacy stable,
        // fullscreen and hide-navigation layout flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(w, false);
        } else {
            View decorView = w.getDecorView();
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The window layout is set before super.onCreate creates the bridge and its WebView.
        super.onCreate(savedInstanceState);
        // Turns off remote debugging of the WebView content.
        WebView.setWebContentsDebuggingEnabled(false);
        configureSystemBars();
        Bridge bridge = this.bridge;
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                View container = (View) webView.getParent();
                if (container != null) {
                    // Returning the insets unchanged leaves them available to the container's
                    // children.
                    ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
                        applySafeAreaInsets(this, container, webView, insets);
                        return insets;
                    });
                    // Insets are requested again only when width or height changes, for example
                    // 1080x2400 to 1080x1500; a move with the same size does not trigger it.
                    container.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
                        if (r - l != or - ol || b - t != ob - ot) ViewCompat.requestApplyInsets(view);
                    });
                    // A newly loaded page has none of the CSS variables yet, so the insets are
                    // pushed again on each load.
                    bridge.addWebViewListener(new WebViewListener() {
                        @Override
                        public void onPageLoaded(WebView page) {
                            ViewCompat.requestApplyInsets(container);
                        }
                    });
                    // First request, so the page gets values without waiting for a layout change.
                    ViewCompat.requestApplyInsets(container);
                }
            }
        }
        backPressCallback = new BackPressCallback(this);
        // Registered with the activity as lifecycle owner, so the dispatcher removes the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    /**
     * Sets both bars transparent without a contrast scrim on API 29 and above. Light appearance is
     * turned off, so the bars use light icons over the app's content.
     */
    public final void configureSystemBars() {
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        View decorView = w.getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(w, decorView);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }
}
