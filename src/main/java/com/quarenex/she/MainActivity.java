package com.quarenex.she;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.activity.k_2;

import com.getcapacitor.e_2;

import f0.j1_2;
import f0.m1_2;
import f0.n1;
import f0.o1_2;
import f0.p1_2;
import f0.q1_2;

import java.util.Locale;

public class MainActivity extends com.getcapacitor.f_2 {
    /**
     * Zero doubles as the "height not measured yet" marker and as the bottom inset reported while
     * the keyboard is open.
     */
    public static final int RESET_HEIGHT = 0;

    /**
     * Window height in physical pixels; zero or less means no usable value yet.
     */
    public int safeAreaHeight;
    public androidx.fragment.app.m_2 backPressCallback;

    public MainActivity() {
        C.b.add(MobileSpeechRecognitionPlugin.class);
        C.b.add(MyClawPlugin.class);
        C.b.add(PhoneControlPlugin.class);
        C.b.add(EpicStorePlugin.class);
        C.b.add(AlipayWelcomePlugin.class);
    }

    // Pushes the current window insets and viewport height into CSS variables of the web page.
    public static void applySafeAreaInsets(MainActivity activity, View v, WebView w, m1_2 compat) {
        j1_2 insets = compat.a;
        // 647: system bars and display cutout; 8: IME
        y.c_2 bars = insets.f(647);
        boolean ime = insets.o(8);
        y.c_2 keyboard = insets.f(8);
        int container = v.getHeight();
        // On API 30+ the height is read fresh from the window bounds, which the keyboard does not
        // shrink. Below that, only a container height measured with no IME shown is stored, and
        // the decor view height is used only while nothing is stored.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.safeAreaHeight = activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();
        } else if (!ime && container > 0) {
            activity.safeAreaHeight = container;
        } else if (activity.safeAreaHeight <= 0) {
            activity.safeAreaHeight = activity.getWindow().getDecorView().getHeight();
        }
        int full = activity.safeAreaHeight > 0 ? activity.safeAreaHeight : container;
        // With the keyboard open the visible height is the full height minus the keyboard's bottom
        // inset, e.g. 2400 - 900 = 1500 px. It is floored at 1 so it is never zero or negative.
        int visible = ime
                ? Math.max(1, full - keyboard.d)
                : Math.max(1, container);
        // The bottom bar inset is dropped while the keyboard is open because the keyboard height
        // is already taken out of the viewport height.
        int bottomInset = ime ? RESET_HEIGHT : bars.d;
        float density = activity.getResources().getDisplayMetrics().density;
        // Physical pixels become CSS pixels by dividing by density, e.g. 96 px at density 3.0
        // gives 32.
        int top = Math.round(bars.b / density);
        int right = Math.round(bars.c / density);
        int bottom = Math.round(bottomInset / density);
        int left = Math.round(bars.a / density);
        int viewportHeight = Math.round(visible / density);
        w.post(
                new k_2(
                        1,
                        w,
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
                                ime ? "true" : "false")));
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Clears the stored height so the next inset pass measures the new size; otherwise, below
        // API 30 with the keyboard open, the old orientation's height would be kept.
        safeAreaHeight = RESET_HEIGHT;
        configureSystemBars();
        e_2 bridge = this.z;
        if (bridge != null) {
            WebView w = bridge.k_3;
            if (w != null) {
                View v = (View) w.getParent();
                if (v != null)
                    v.post(new ViewTask(v, 0));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 35) {
            f0.u0_2.c(w);
        } else if (Build.VERSION.SDK_INT >= 30) {
            f0.u0_2.b(w);
        } else {
            View decorView = w.getDecorView();
            // Below API 30 the legacy layout flags let content draw behind the status and
            // navigation bars.
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // This is a static switch and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        configureSystemBars();
        e_2 bridge = this.z;
        // If the bridge, its WebView or the WebView's parent is missing, no inset or layout
        // listeners are attached.
        if (bridge != null) {
            WebView webView = bridge.k_3;
            if (webView != null) {
                View container = (View) webView.getParent();
                if (container != null) {
                    SafeAreaInsetsListener insetsListener = new SafeAreaInsetsListener(this, container, webView);
                    f0.g0_2.i(container, insetsListener);
                    container.addOnLayoutChangeListener(new ViewportLayoutListener(this));
                    e_2 currentBridge = this.z;
                    InsetsRefreshListener webViewListener = new InsetsRefreshListener(0, container);
                    currentBridge.z.add(webViewListener);
                    f0.e0_2.c(container);
                }
            }
        }
        backPressCallback = new androidx.fragment.app.m_2(this);
        g().a(this, backPressCallback);
    }

    public final void configureSystemBars() {
        Window w = getWindow();
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement only exists from API 29; turning it off keeps the transparent bars
        // from being tinted.
        if (Build.VERSION.SDK_INT >= 29) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false);
        }
        View decorView = w.getDecorView();
        x0.i_2 keyboardController = new x0.i_2(decorView);
        y1.b_2 controller = Build.VERSION.SDK_INT >= 35
                ? new q1_2(w, keyboardController)
                : Build.VERSION.SDK_INT >= 30
                ? new p1_2(w, keyboardController)
                : Build.VERSION.SDK_INT >= 26
                ? new o1_2(w, keyboardController)
                : new n1(w, keyboardController);
        controller.K(false);
        controller.J(false);
    }
}
