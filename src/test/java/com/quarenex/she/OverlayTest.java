package com.quarenex.she;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;

import com.evrivel.mobile.eossdk.*;

import eosstandin.OverlayNative;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private static final String URL = "https://shop.example.com/checkout";
    private AppHarness app;
    private EOSOverlayWidgetManager manager;

    @Before
    public void setUp() {
        System.loadLibrary("EOSSDK");
        manager = (EOSOverlayWidgetManager) EOSOverlay.OverlaySelector;
        app = AppHarness.start();
        if (EOSSDK.GetActivity() != app.activity) EOSSDK.init(app.activity);
        EOSOverlay.SetValidDomains(new String[] {"example.com"});
        OverlayNative.clear();
    }

    /** Runs r on a thread of its own as native code calls in, then idles the main looper. */
    private void fromNative(Runnable r) {
        CompletableFuture.runAsync(r).join();
        app.idle();
    }

    private EOSOverlayBrowser load(long browserId) {
        return load(browserId, new String[0], null);
    }

    private EOSOverlayBrowser load(long browserId, String[] cookies, EOSOverlayWebviewDisplaySettings s) {
        fromNative(() -> EOSOverlay.LoadURL(1, browserId, URL, cookies, "window.started = 1", s));
        return manager.FindBrowser(new EOSOverlayId(1, browserId));
    }

    private static JSONObject last(String event) {
        List<JSONObject> all = OverlayNative.events(event);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : OverlayNative.events("browserStatus")) out.add(e.optLong("browserId") + ":" + e.opt("status"));
        return out;
    }

    private static void pageStarted(EOSOverlayBrowser b, String url) {
        shadowOf(b.webView).getWebViewClient().onPageStarted(b.webView, url, null);
    }

    private static boolean touch(View v, int action, float x, float y) {
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    /** The engine behind the view: page fully loaded, takes every touch. */
    private static void engine(WebView view) {
        WebViewProvider old = ReflectionHelpers.getField(view, "mProvider");
        WebViewProvider.ViewDelegate delegate = old.getViewDelegate();
        WebViewProvider.ViewDelegate touches = proxy(WebViewProvider.ViewDelegate.class,
                (p, m, a) -> m.getName().equals("onTouchEvent") ? Boolean.TRUE : m.invoke(delegate, a));
        ReflectionHelpers.setField(view, "mProvider", proxy(WebViewProvider.class, (p, m, a) ->
                m.getName().equals("getProgress") ? 100 : m.getName().equals("getViewDelegate") ? touches : m.invoke(old, a)));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return proxy(WebResourceRequest.class, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void loadUrlPutsBrowserOnRootAndReplacesSameId() throws Exception {
        var b = load(2, new String[] {"session=abc"}, null);
        View root = app.activity.findViewById(android.R.id.content).getRootView();
        assertTrue(last("loadURL").getBoolean("success"));
        for (View v : new View[] {b.background, b.webView, b.loadingBar, b.closeButton}) {
            assertSame(root, v.getParent());
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        assertEquals(URL, shadowOf(b.webView).getLastLoadedUrl());
        assertEquals("session=abc", CookieManager.getInstance().getCookie(URL));

        WebView first = b.webView;
        assertNotSame(b, load(2));
        assertNull(first.getParent());
        assertEquals(List.of("2:CLOSED"), statuses());

        EOSSDK.activity = null;
        fromNative(() -> EOSOverlay.LoadURL(1, 3, URL, new String[0], "", null));
        EOSSDK.activity = app.activity;
        assertFalse(last("loadURL").getBoolean("success"));
    }

    @Test
    public void evaluateJsWaitsForPageOnValidDomain() throws Exception {
        var b = load(2);
        fromNative(() -> EOSOverlay.EvaluateJS(1, 2, 7, "1 + 1"));
        assertNull(shadowOf(b.webView).getLastEvaluatedJavascript());
        pageStarted(b, URL);
        assertEquals("1 + 1", shadowOf(b.webView).getLastEvaluatedJavascript());
        shadowOf(b.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        var result = last("evaluateResult");
        assertEquals(7, result.getLong("requestId"));
        assertEquals("2", result.getString("result"));
        assertEquals(Boolean.FALSE, new EvaluateJsTask(manager, new EOSOverlayId(1, 99), 8, "x").call());
    }

    @Test
    public void bridgeCallAndItsCallbackRoundTrip() throws Exception {
        var b = load(2);
        pageStarted(b, URL);
        EOSOverlayJavascriptInterface page = (EOSOverlayJavascriptInterface) shadowOf(b.webView).getJavascriptInterface("eosBridgeJs");
        long[] ids = new long[2];
        fromNative(() -> ids[0] = page.postMessage("{\"functionName\":\"GetOffer\"}"));
        var message = new JSONObject(last("executeFunction").getString("message"));
        assertEquals(ids[0], message.getLong("callbackId"));
        assertEquals("GetOffer", message.getString("functionName"));

        fromNative(() -> EOSOverlay.InvokeJavascriptCallback("[\"ok\"]", ids[0], 1, true));
        assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + ids[0]
                + ",\"isSuccess\":true,\"arguments\":[\"ok\"]})", shadowOf(b.webView).getLastEvaluatedJavascript());

        fromNative(() -> ids[1] = page.postMessage("{}"));
        fromNative(() -> EOSOverlay.InvokeJavascriptCallback("[]", ids[1], 5, false));
        assertFalse(shadowOf(b.webView).getLastEvaluatedJavascript().contains("\"callbackId\":" + ids[1]));
        assertEquals(-1, page.postMessage("not json"));
    }

    @Test
    public void endWebviewAndCloseButtonTapSendClosed() {
        var b = load(2);
        var view = b.webView;
        fromNative(() -> EOSOverlay.EndWebview(1, 2, 0));
        assertNull(view.getParent());
        assertNull(manager.FindBrowser(new EOSOverlayId(1, 2)));

        var button = load(3).closeButton;
        float x = button.GetOriginX() + 15, y = button.GetOriginY() + 15;
        assertTrue(touch(button, ACTION_DOWN, x, y) && touch(button, ACTION_UP, x + 5, y));
        assertNull(button.getParent());
        assertEquals(List.of("2:CLOSED", "3:CLOSED"), statuses());
    }

    @Test
    public void displaySettingsDecideVisibilityAndOrder() {
        var b = load(2);
        var s = new EOSOverlayWebviewDisplaySettings();
        s.bIsVisible = false;
        s.ZIndex = 3;
        assertTrue(EOSOverlay.SetDisplaySettings(1, 2, s));
        app.idle();
        assertSame(s, EOSOverlay.GetDisplaySettings(1, 2));
        assertEquals(View.INVISIBLE, b.webView.getVisibility());
        assertFalse(b.webView.isClickable());
        assertEquals(3f, b.webView.getZ(), 0);
        assertEquals(3.1f, b.closeButton.getZ(), 1e-6);
        assertFalse(EOSOverlay.SetDisplaySettings(1, 9, s));
        assertNull(EOSOverlay.GetDisplaySettings(1, 9));
    }

    @Test
    public void webViewClientReportsPageStatus() {
        var b = load(2);
        var view = b.webView;
        var client = shadowOf(view).getWebViewClient();
        engine(view);
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        assertEquals(View.GONE, b.loadingBar.getVisibility());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "no host"; }
        };
        client.onReceivedError(view, request(URL + "/logo.png", false), error);
        client.onReceivedError(view, request(URL, true), error);
        assertTrue(client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(b.webView);
        assertEquals(List.of("2:BEGIN_LOAD", "2:END_LOAD", "2:LOAD_ERROR", "2:CRASHED"), statuses());
    }

    @Test
    public void chromeClientSendsNewWindowsOutDeniesPermissionsAndLogsConsole() {
        var b = load(2);
        var chrome = b.webChromeClient;
        for (String url : new String[] {"https://help.example.com/", "nohandler://offer/1"}) {
            WebView.WebViewTransport transport = b.webView.new WebViewTransport();
            assertTrue(chrome.onCreateWindow(b.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            WebView link = transport.getWebView();
            boolean opened = shadowOf(link).getWebViewClient().shouldOverrideUrlLoading(link, request(url, true));
            assertEquals(url.startsWith("https"), opened);
            assertTrue(shadowOf(link).wasDestroyCalled());
            shadowOf(app.activity.getApplication()).checkActivities(true);
        }
        assertEquals("https://help.example.com/", shadowOf(app.activity).getNextStartedActivity().getDataString());
        var clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals("nohandler://offer/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        boolean[] denied = new boolean[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return null; }
            public void grant(String[] resources) { fail(); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("boom", "page.js", 7, ConsoleMessage.MessageLevel.ERROR)));
        assertTrue(last("log").optString("message").endsWith("[console] <Redacted> at 7: page.js"));
    }

    @Test
    public void dpiScaleAndEnabledForNextLaunch() {
        load(2);
        assertEquals(app.activity.getResources().getDisplayMetrics().density, EOSOverlay.GetDPIScale(1, 2), 0);
        assertTrue(Float.isNaN(EOSOverlay.GetDPIScale(1, 9)));
        assertTrue(EOSOverlay.GetEnabledForNextLaunch());
        EOSOverlay.SetEnabledForNextLaunch(false);
        assertFalse(EOSOverlay.GetEnabledForNextLaunch());
    }

    private List<String> keys(int... codeAndMeta) {
        View decor = app.activity.getWindow().getDecorView();
        OverlayNative.clear();
        for (int i = 0; i < codeAndMeta.length; i += 3) decor.dispatchKeyEvent(new KeyEvent(0, 0, codeAndMeta[i], codeAndMeta[i + 1], 0, codeAndMeta[i + 2]));
        List<String> out = new ArrayList<>();
        for (JSONObject e : OverlayNative.events("input")) out.add(e.optInt("modifiers") + (e.optBoolean("pressed") ? "+" : "-"));
        return out;
    }

    @Test
    public void loggingGoesToNativeLoggerFirstThenLogcat() {
        ShadowLog.clear();
        EOSLog.Get().GetOverlayLogger().Warning("w1");
        EOSLog.Get().GetOverlayLogger().Verbose("v1");
        EOSLog.Get().GetOverlayInternalLogger().VeryVerbose("v2");
        assertEquals("WARNING w1", last("log").optString("level") + " " + last("log").optString("message"));
        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EOSSDK")) logcat.add(item.type + " " + item.msg);
        assertEquals(List.of(android.util.Log.DEBUG + " LogEosOverlay: v1"), logcat);
    }

    @Test
    public void domainRules() {
        var b = load(2);
        EOSOverlay.SetValidDomains(new String[] {null, "", ".", ".example.com"});
        String[] pass = {URL, "https://EXAMPLE.com", "https://a.b.example.com:8443/x"};
        String[] refuse = {"http://example.com", "https://user@example.com", "https://badexample.com",
                "https://example.com%2F@evil.com", "https://localhost/", null};
        for (String url : pass) assertTrue(url, forwards(b, url));
        for (String url : refuse) assertFalse(url, forwards(b, url));
        EOSOverlay.SetValidDomains(null);
        assertFalse(forwards(b, URL));
    }

    private static boolean forwards(EOSOverlayBrowser b, String url) {
        pageStarted(b, url);
        return b.evaluatorJS.IsForwarded();
    }

    @Test
    public void hitBoxesDecideTouches() {
        var s = new EOSOverlayWebviewDisplaySettings();
        s.bHitBox = true;
        s.setHitBox(10, 10, 100, 50);
        var b = load(2, new String[0], s);
        engine(b.webView);
        assertTrue(touch(b.webView, ACTION_DOWN, 10, 10) && touch(b.webView, ACTION_DOWN, 110.4f, 60));
        assertFalse(touch(b.webView, ACTION_DOWN, 111, 30));
        s.addAdditionalHitBoxes(200, 200, 10, 10);
        assertFalse(touch(b.webView, ACTION_DOWN, 50, 30));
        assertTrue(touch(b.webView, ACTION_DOWN, 205, 210));
        s.bHitBox = false;
        assertTrue(touch(b.webView, ACTION_DOWN, 300, 5));
        s.bIsVisible = false;
        EOSOverlay.SetDisplaySettings(1, 2, s);
        app.idle();
        assertFalse(touch(b.webView, ACTION_DOWN, 300, 5));
    }

    @Test
    public void closeButtonDragsWithinMarginsAndClosesOnlyOnTap() {
        var b = load(2);
        var button = b.closeButton;
        float x = button.GetOriginX() + 15, y = button.GetOriginY() + 15, originX = button.GetOriginX();
        assertFalse(touch(button, ACTION_DOWN, x - 100, y + 100));
        assertTrue(touch(button, ACTION_DOWN, x, y));
        assertTrue(touch(button, ACTION_MOVE, x - 80, y + 40) && touch(button, ACTION_MOVE, x + 1000, y)
                && touch(button, ACTION_UP, x + 1000, y));
        assertEquals(originX - 80, button.GetOriginX(), 0);
        assertNotNull(b.webView);
        x = button.GetOriginX() + 15;
        y = button.GetOriginY() + 15;
        assertTrue(touch(button, ACTION_DOWN, x, y) && touch(button, ACTION_UP, x + 9, y - 9));
        assertNull(b.webView);
    }

    @Test
    public void keyModifiersReachHandleInputAsMasks() {
        int down = KeyEvent.ACTION_DOWN, up = KeyEvent.ACTION_UP, f1 = EOSWindowCallback.EOSOverlayKey.F1.ordinal();
        assertEquals(List.of("65536+", "65536-", "196608+", "196608-", "262144+", "262144-"),
                keys(down, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON,
                        down, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON,
                        down, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.META_ALT_ON,
                        up, KeyEvent.KEYCODE_ALT_LEFT, 0,
                        down, KeyEvent.KEYCODE_A, 0));
        assertEquals(List.of(f1 + "+", f1 + "-"), keys(down, KeyEvent.KEYCODE_F1, 0, up, KeyEvent.KEYCODE_F1, 0));
        // Space (1) stays held while F2 (67, sharing bit 0) is pressed and released: the mask carries one key at a time
        int f2 = f1 + 1;
        assertEquals(List.of("1+", "1-", f2 + "+", f2 + "-", "1+", "1-"), keys(down, KeyEvent.KEYCODE_SPACE, 0,
                down, KeyEvent.KEYCODE_F2, 0, up, KeyEvent.KEYCODE_F2, 0, up, KeyEvent.KEYCODE_SPACE, 0));
    }

    @Test
    public void cookieChainReplacesEveryCookie() {
        var cookies = CookieManager.getInstance();
        cookies.setCookie(URL, "stale=1");
        load(2, new String[] {"a=1", "b=2", "c=3"}, null);
        assertEquals("a=1; b=2; c=3", cookies.getCookie(URL));
        load(2);
        assertFalse(cookies.hasCookies());
        assertTrue(last("loadURL").optBoolean("success"));
    }
}
