/*
 * Exercises the EpicStore plugin through AppHarness, sending calls as the page would. After each
 * call it advances Robolectric's main looper until an answer carrying the call's callback id
 * appears in app.received. Sign-in waits for the custom tab browser to receive an https
 * mayLaunchUrl, then opens the redirect URI with a code. Checkouts end when the overlay's close
 * button is clicked, and StoreSdk.payNextCheckout makes the next checkout come back paid. The
 * tests cover validation codes, the one-operation busy guard, lifecycle destruction, a timeout
 * that counts only foreground time, redirect and client-id checks, and how native results outside
 * the allowlists are reported.
 */
package com.quarenex.she;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evrivel.mobile.eossdk.EOSAuthHandlerActivity;
import com.evrivel.mobile.eossdk.EOSOverlayClosedButton;
import com.quarenex.she.host.CustomTabsBrowser;
import com.quarenex.she.host.OverlayHost;

import eosstandin.StoreSdk;
import hostparts.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EpicStoreTest {
    /**
     * The redirect URI in the exact scheme case the app accepts, with the code appended. Its
     * lower-cased variant is refused in the redirect test.
     */
    private static final String REDIRECT = "eos.YOUR_EOS_CLIENT_ID://epic/auth?code=";
    private AppHarness app;

    @Before
    public void setUp() {
        // Each test starts a fresh app, so no sign-in or pending request carries over between
        // tests.
        app = AppHarness.start();
    }

    private static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The main looper's clock runs on in 16 ms steps (the SDK's tick) until the condition holds. */
    private void until(BooleanSupplier condition) {
        // The looper's clock moves only when the condition is polled, 16 ms per poll. The limit of
        // 10000 is passed on to app.waitFor.
        app.waitFor(() -> {
            advance(Duration.ofMillis(16));
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * Scans every received answer while holding the list's own monitor, keeps the last one
     * matching the callback id, and returns its "data" object. The one-element array lets the
     * lambda store the match.
     */
    private JSONObject await(String callbackId) throws Exception {
        JSONObject[] found = {null};
        until(() -> {
            synchronized (app.received) {
                for (JSONObject a : app.received) if (callbackId.equals(a.optString("callbackId"))) found[0] = a;
            }
            return found[0] != null;
        });
        return found[0].getJSONObject("data");
    }

    private JSONObject call(String method, String options) throws Exception {
        return await(app.send("EpicStore", method, options));
    }

    private String code(String method, String options) throws Exception {
        // getString throws JSONException when the answer has no "code" field, so this works only
        // for calls expected to fail.
        return call(method, options).getString("code");
    }

    private String startLogin() {
        // Recorded browser calls are cleared first, so a mayLaunchUrl left from an earlier login
        // cannot end the wait early. The login's callback id is returned still unanswered, leaving
        // the redirect to the caller.
        CustomTabsBrowser.calls.clear();
        String id = app.send("EpicStore", "login", "{\"interactive\":true}");
        until(() -> CustomTabsBrowser.calls.stream().anyMatch(c -> c.startsWith("mayLaunchUrl https://")));
        return id;
    }

    private String login(String code) throws Exception {
        String id = startLogin();
        app.open(REDIRECT + code);
        JSONObject r = await(id);
        assertTrue(r.toString(), r.getBoolean("ok"));
        return r.getString("epicAccountId");
    }

    private static String offer(String offer, String account) {
        // Built by plain concatenation with no escaping, so arguments must not contain quotes. The
        // " " and "a b" values in the tests are passed on purpose to hit validation.
        return "{\"offerId\":\"" + offer + "\",\"epicAccountId\":\"" + account + "\"}";
    }

    private EOSOverlayClosedButton overlay() {
        EOSOverlayClosedButton[] found = {null};
        until(() -> (found[0] = OverlayHost.closeButton(app.activity.getWindow().getDecorView())) != null);
        return found[0];
    }

    private static Activity run(Class<? extends Activity> type, String uri) {
        // The activity runs through setup with a VIEW intent for the URI, as the system would
        // deliver a link.
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    @Test
    public void platformConfigAndStatus() throws Exception {
        assertEquals(18791, call("getPlatformConfig", "{}").getInt("gatewayPort"));
        JSONObject status = call("getStatus", "{}");
        assertTrue(status.getBoolean("ready"));
        assertEquals("YOUR_EOS_CLIENT_ID", EOSAuthHandlerActivity.ClientId);
    }

    @Test
    public void keychainThatCannotBeMadeLeavesTheStoreReady() throws Exception {
        // Security providers are JVM-wide, so the finally block reinstalls the keystore provider
        // for the tests that run after this one.
        Security.removeProvider("AndroidKeyStore");
        try {
            assertTrue(call("getStatus", "{}").getBoolean("ready"));
        } finally {
            AndroidKeyStoreProvider.install();
        }
    }

    @Test
    public void loginInBrowserThenAuthorizePayment() throws Exception {
        String id = startLogin();
        // The first activity started after login begins is the custom tab, aimed at the browser's
        // package.
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomTabsBrowser.PACKAGE, tab.getPackage());
        app.open(REDIRECT + "c0de1");
        JSONObject login = await(id);
        String account = login.getString("epicAccountId");
        // The account is 32 lowercase hex digits, and the id token has three dot-separated parts.
        assertTrue(account.matches("[0-9a-f]{32}"));
        assertEquals(3, login.getString("idToken").split("\\.").length);
        JSONObject pay = call("authorizePayment", "{}");
        assertTrue(pay.getBoolean("ok"));
        assertEquals(account, pay.getString("epicAccountId"));
        assertEquals(account, call("getStatus", "{}").getString("epicAccountId"));
    }

    @Test
    public void checkoutUnpaidPaidBusyAndDestroyed() throws Exception {
        // The listener is registered before any checkout, so the checkoutCompleted event later in
        // this test reaches the page.
        app.addListener("EpicStore", "checkoutCompleted");
        assertEquals("INVALID_EPIC_OFFER", code("prepareCheckout", offer(" ", "a")));
        assertEquals("INVALID_EPIC_ACCOUNT", code("checkout", offer("she_pro_monthly", "a b")));
        assertEquals("EPIC_LOGIN_REQUIRED", code("prepareCheckout", offer("she_pro_monthly", "a")));
        String account = login("c0de2");
        JSONObject prepared = call("prepareCheckout", offer("she_pro_monthly", account));
        assertTrue(prepared.getBoolean("ok"));
        assertEquals("query_offers", prepared.getString("stage"));
        JSONObject missing = call("prepareCheckout", offer("no_such_offer", account));
        assertEquals("EPIC_OFFER_NOT_FOUND", missing.getString("code"));
        assertEquals("offer_lookup", missing.getString("stage"));

        // The first checkout is left open, so a second one gets EPIC_OPERATION_IN_PROGRESS.
        // Closing the overlay without payment then answers the first with EOS_Canceled.
        String first = app.send("EpicStore", "checkout", offer("she_pro_monthly", account));
        assertEquals("EPIC_OPERATION_IN_PROGRESS", code("checkout", offer("she_pro_yearly", account)));
        overlay().performClick();
        JSONObject unpaid = await(first);
        assertEquals("EPIC_CHECKOUT_CANCELLED", unpaid.getString("code"));
        assertEquals("EOS_Canceled", unpaid.getString("nativeCode"));

        String second = app.send("EpicStore", "checkout", offer("she_pro_yearly", account));
        // Marking the payment before the close makes the answer succeed, and its transactionId
        // must match the one in the event.
        StoreSdk.payNextCheckout();
        overlay().performClick();
        JSONObject paid = await(second);
        assertTrue(paid.getBoolean("ok"));
        assertEquals(paid.getString("transactionId"),
                app.awaitEvent("EpicStore", "checkoutCompleted", 5000).getString("transactionId"));

        String third = app.send("EpicStore", "checkout", offer("she_pro_yearly", account));
        // Waiting for the overlay makes sure the third checkout is in flight when the activity is
        // destroyed.
        overlay();
        app.controller.pause().stop().destroy();
        JSONObject destroyed = await(third);
        assertEquals("EPIC_ACTIVITY_DESTROYED", destroyed.getString("code"));
        assertEquals("lifecycle", destroyed.getString("stage"));
    }

    @Test
    public void logoutForgetsTheSignIn() throws Exception {
        login("c0de3");
        JSONObject out = call("logout", "{}");
        assertTrue(out.getBoolean("ok"));
        assertEquals("", call("getStatus", "{}").getString("epicAccountId"));
        assertEquals("EPIC_LOGIN_REQUIRED", code("authorizePayment", "{}"));
        assertEquals("EPIC_NOT_LOGGED_IN", code("logout", "{}"));
    }

    @Test
    public void redirectFinishesLoginOnResumeAndBadRedirectCancels() throws Exception {
        String id = startLogin();
        // the scheme in other case is not the app's: nothing comes back, so the resume cancels the login
        app.open("eos.your_eos_client_id://epic/auth?code=x");
        JSONObject cancelled = await(id);
        assertEquals("EPIC_LOGIN_CANCELLED", cancelled.getString("code"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue; // the tab
        // The three URIs differ in scheme case, host and path. Each one finishes the redirect
        // activity without forwarding anything.
        for (String bad : new String[] {"eos.your_eos_client_id://epic/auth?code=x",
                "eos.YOUR_EOS_CLIENT_ID://other/auth?code=x", "eos.YOUR_EOS_CLIENT_ID://epic/auth/x?code=x"}) {
            Activity redirect = run(EpicAuthRedirectActivity.class, bad);
            assertTrue(redirect.isFinishing() && shadowOf(redirect).getNextStartedActivity() == null);
        }
        // A well-formed redirect is forwarded to EOSAuthHandlerActivity with its scheme in lower
        // case.
        Intent forwarded = shadowOf(run(EpicAuthRedirectActivity.class, REDIRECT + "y")).getNextStartedActivity();
        assertEquals(EOSAuthHandlerActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("eos.your_eos_client_id", forwarded.getData().getScheme());
        // Login still completes after all the refused redirects.
        login("c0de4");
    }

    @Test
    public void authHandlerChecksTheClientId() throws Exception {
        call("getStatus", "{}");
        // Both a foreign scheme and the app's own redirect URI are refused: the handler finishes,
        // starts nothing and leaves LoginData empty.
        for (String other : new String[] {"eos.someoneelse://epic/auth?code=z", REDIRECT + "z"}) {
            Activity handler = run(EOSAuthHandlerActivity.class, other);
            assertTrue(handler.isFinishing() && shadowOf(handler).getNextStartedActivity() == null);
            assertEquals("", EOSAuthHandlerActivity.LoginData);
        }
        String web = "https://signin.store.invalid/done?code=z";
        // An https URI is accepted: it is stored as LoginData, and the handler starts
        // MainActivity.
        Activity handler = run(EOSAuthHandlerActivity.class, web);
        assertEquals(web, EOSAuthHandlerActivity.LoginData);
        assertEquals(MainActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        // LoginData is static, so it is cleared here for any test that runs later.
        EOSAuthHandlerActivity.ResetData();
    }

    @Test
    public void timeoutCountsForegroundTimeOnlyAndKeepsTheRequestBusy() throws Exception {
        String id = app.send("EpicStore", "checkout", offer("she_pro_monthly", login("c0de5")));
        overlay();
        // Foreground time is 50 s, then 300 s paused that must not count, then 69 s more, for 119
        // s with no answer. Two more seconds bring it to 121 s and the timeout, so the limit lies
        // between 119 and 121 s of foreground time.
        advance(Duration.ofSeconds(50));
        app.controller.pause();
        advance(Duration.ofSeconds(300));
        app.controller.resume();
        advance(Duration.ofSeconds(69));
        assertTrue(app.received.stream().noneMatch(a -> id.equals(a.optString("callbackId"))));
        advance(Duration.ofSeconds(2));
        JSONObject timedOut = await(id);
        assertEquals("EPIC_OPERATION_TIMEOUT", timedOut.getString("code"));
        assertEquals("timeout", timedOut.getString("stage"));
        JSONObject status = call("getStatus", "{}");
        // After a timeout the request stays busy and is flagged as timed out. Closing the overlay
        // then clears busy within 100 ms.
        assertTrue(status.getBoolean("busy") && status.getBoolean("operationTimedOut"));
        overlay().performClick();
        advance(Duration.ofMillis(100));
        assertFalse(call("getStatus", "{}").getBoolean("busy"));
    }

    @Test
    public void requestIdsAndAllowlistedStagesAndCodes() throws Exception {
        // A call refused for its empty offer still records a diagnostic, with request id 0. The
        // calls after it make the checkout request 3, which is the number the reflective call
        // below uses.
        call("prepareCheckout", offer("", "a"));
        assertEquals(0, call("getStatus", "{}").getJSONObject("lastDiagnostic").getLong("requestId"));
        call("authorizePayment", "{}");
        String id = app.send("EpicStore", "checkout", offer("she_pro_monthly", login("c0de6")));
        overlay();
        // the native side answers request 3 with a stage and codes outside the allowlists
        Object plugin = app.activity.getBridge().getPlugins().get("EpicStore");
        // onNativeResult is reached by reflection with the request id, a success flag and six
        // strings. Here the error is "EPIC_X\nY", the stage is "shipping" and the native code is
        // "EOS_bad-code".
        Method result = plugin.getClass().getDeclaredMethod("onNativeResult", long.class, boolean.class, String.class,
                String.class, String.class, String.class, String.class, String.class);
        result.setAccessible(true);
        result.invoke(plugin, 3L, false, "EPIC_X\nY", "shipping", "EOS_bad-code", "", "", "");
        JSONObject r = await(id);
        // The stage outside the allowlist becomes "unknown" and the native code becomes "". The
        // error text is kept as given, newline included.
        assertEquals("unknown", r.getString("stage"));
        assertEquals("", r.getString("nativeCode"));
        assertEquals("EPIC_X\nY", r.getString("error"));
        // a stale result is dropped: the diagnostic is still the one above, its code cleared
        result.invoke(plugin, 3L, true, "", "checkout", "EOS_Success", "", "", "");
        JSONObject diagnostic = call("getStatus", "{}").getJSONObject("lastDiagnostic");
        assertEquals(3, diagnostic.getLong("requestId"));
        assertEquals("unknown", diagnostic.getString("stage"));
        assertEquals("", diagnostic.getString("code"));
    }
}
