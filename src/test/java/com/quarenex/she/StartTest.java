/*
 * Launches the app through AppHarness and checks startup: the registered plugin set, transparent
 * system bars and the local start page; how window insets turn into CSS variables for the page;
 * back navigation; and how the authorization plugin validates URLs and hands off to the installed
 * app. Each test starts its own harness, and the inset test sets the density qualifier first so
 * pixel insets convert at a known density.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String GOOD_URL = "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm?app_id=1";
    /**
     * One mask covering system bars and the display cutout, so both kinds get the same inset
     * values in the tests below.
     */
    private static final int BARS = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();

    @Test
    public void startsWithTheFivePluginsAndTransparentBars() {
        AppHarness app = AppHarness.start();
        assertEquals(new HashSet<>(Arrays.asList("MobileSpeechRecognition", "MyClaw", "PhoneControl", "EpicStore", "AlipayWelcome")),
                app.activity.getBridge().getPlugins().keySet());
        assertEquals(Color.TRANSPARENT, app.activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, app.activity.getWindow().getNavigationBarColor());
        assertEquals("https://localhost/", app.activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void safeAreaAndViewportReachThePage() {
        // xxhdpi is density 3, so 3 device pixels make 1 CSS pixel.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        AppHarness app = AppHarness.start();
        WebView webView = app.activity.getBridge().getWebView();
        View container = (View) webView.getParent();
        int windowHeight = app.activity.getWindowManager().getCurrentWindowMetrics().getBounds().height();

        // Left 30, top 96, right 60, bottom 48 px divided by 3 give 10, 32, 20 and 16 px.
        container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(BARS, Insets.of(30, 96, 60, 48)).build());
        // Runs the posted work that evaluates the inset script in the WebView.
        app.idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'--safe-area-inset-top','32px'") && script.contains("'--safe-area-inset-right','20px'")
                && script.contains("'--safe-area-inset-bottom','16px'") && script.contains("'--safe-area-inset-left','10px'")
                && script.contains("toggle('keyboard-visible',false)"));

        // with the keyboard open the bottom bar inset is dropped and the viewport loses the keyboard's height
        container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(BARS, Insets.of(0, 96, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsets.Type.ime(), true).build());
        // With a 900 px keyboard and a window height of, say, 2400 px, the expected viewport is
        // round(1500 / 3) = 500 px.
        app.idle();
        script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'--safe-area-inset-bottom','0px'")
                && script.contains("'--app-viewport-height','" + Math.round((windowHeight - 900) / 3f) + "px'")
                && script.contains("toggle('keyboard-visible',true)"));

        // rotation clears the stored height and measures again
        app.activity.safeAreaHeight = 5;
        RuntimeEnvironment.setQualifiers("+land");
        app.controller.configurationChange();
        // The 5 set above must be replaced by RESET_HEIGHT on the configuration change, and a real
        // height measured once the looper idles.
        assertEquals(MainActivity.RESET_HEIGHT, app.activity.safeAreaHeight);
        app.idle();
        assertTrue(app.activity.safeAreaHeight > 0);
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        AppHarness app = AppHarness.start();
        WebView webView = app.activity.getBridge().getWebView();
        // With history, back navigates the WebView once and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        app.activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(app.activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        // Without history, back finishes the activity and goBack is not called again.
        app.activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(app.activity.isFinishing());
        // The back callback stays enabled even after the activity finishes.
        assertTrue(app.activity.backPressCallback.isEnabled());
    }

    @Test
    public void alipayAuthorizationOpensThePinnedAppOrSaysWhy() throws Exception {
        AppHarness app = AppHarness.start();
        JSONObject notInstalled = app.call("AlipayWelcome", "openAuthorization", "{\"authorizationUrl\":\"" + GOOD_URL + "\"}");
        // With no app installed the call still succeeds, but its data carries the error code.
        assertEquals("ALIPAY_NOT_INSTALLED", notInstalled.getJSONObject("data").getString("error"));

        // Once the package is installed with that scheme, the started intent is pinned to that
        // package and carries the converted link.
        app.install("com.eg.android.AlipayGphone", "alipays");
        JSONObject opened = app.call("AlipayWelcome", "openAuthorization", "{\"authorizationUrl\":\"" + GOOD_URL + "\"}");
        assertTrue(opened.getJSONObject("data").getBoolean("ok"));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.eg.android.AlipayGphone", started.getPackage());
        assertEquals(AlipayWelcomePlugin.authorizationScheme(GOOD_URL), started.getDataString());

        // An http URL and an empty string are both refused with the invalid-URL code.
        for (String bad : new String[] {"http://example.com", ""}) {
            JSONObject refused = app.call("AlipayWelcome", "openAuthorization", "{\"authorizationUrl\":\"" + bad + "\"}");
            assertEquals("INVALID_ALIPAY_AUTHORIZATION_URL", refused.getJSONObject("data").getString("error"));
        }
    }

    @Test
    public void authorizationUrlRules() {
        // Scheme and host match regardless of case and an explicit port 443 is accepted; the given
        // URL is percent-encoded into the link, so "://" becomes %3A%2F%2F.
        assertTrue(AlipayWelcomePlugin.authorizationScheme("HTTPS://OpenAuth.Alipay.com:443/oauth2/publicAppAuthorize.htm?x=1")
                .startsWith("alipays://platformapi/startapp?appId=20000067&url=HTTPS%3A%2F%2F"));
        // Each of these is refused: another port, user info, a fragment, a path differing only in
        // case, another host, and a space in the path.
        for (String bad : new String[] {
                "https://openauth.alipay.com:8443/oauth2/publicAppAuthorize.htm",
                "https://user@openauth.alipay.com/oauth2/publicAppAuthorize.htm",
                "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm#frag",
                "https://openauth.alipay.com/oauth2/PublicAppAuthorize.htm",
                "https://evil.example/oauth2/publicAppAuthorize.htm",
                "https://openauth.alipay.com/ bad"}) {
            // Refusal comes as IllegalArgumentException; any URL that is accepted raises the
            // AssertionError.
            try {
                AlipayWelcomePlugin.authorizationScheme(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
