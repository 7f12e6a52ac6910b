// Stand-in for the native store SDK's sign-in and billing service (libEOSSDK's platform, auth and ecom parts, with the
// store's sign-in and checkout servers behind them). It works as the SDK does for this app: the platform is created
// with the SDK's Java calls (verifyPlatformsOptions, setUserAgent, GetMetaData*, GetOSVersion, GetSalesMarketIdentifier,
// RunOnUiThread/getDeviceOrientation); callbacks wait for tick and are held while the app is in the background; sign-in
// opens the store's sign-in page through EOSSDK.PrewarmURL/LaunchURL and finishes when EOSSDK.auth hands back the
// redirect, the account id and id token derived from the returned code (the kept sign-in is a refresh token in the
// SDK keychain); checkout opens the store's checkout page in the overlay browser (EOSOverlay.LoadURL) and ends when
// the overlay reports it closed: unpaid, unless a test's own call to payNextCheckout() said the buyer paid.
package eosstandin;

import android.net.Uri;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StoreSdk {
    public static final String SIGN_IN_HOST = "signin.store.invalid";
    public static final String CHECKOUT_HOST = "checkout.store.invalid";
    /** The store's catalog for this product: offer id to title. */
    public static final Map<String, String> OFFERS = Map.of(
            "she_pro_monthly", "She Pro, one month",
            "she_pro_yearly", "She Pro, one year");
    private static final String PERSISTENT_AUTH = "EOS_PersistentAuth";
    private static final long ID_TOKEN_SECONDS = 3600;

    /** How an operation ended: an EOS result code and what the operation produced. */
    public static final class Outcome {
        public final String result;
        public final String accountId;
        public final String idToken;
        public final String purchaseToken;

        Outcome(String result, String accountId, String idToken, String purchaseToken) {
            this.result = result;
            this.accountId = accountId;
            this.idToken = idToken;
            this.purchaseToken = purchaseToken;
        }

        public boolean success() {
            return "EOS_Success".equals(result);
        }
    }

    private static final class Platform {
        final long handle;
        final String clientId;
        final String clientSecret;
        final String deploymentId;
        volatile int orientation;
        boolean foreground = true;
        String accountId = "";
        Consumer<Outcome> pendingLogin;
        final Map<Long, Checkout> checkouts = new HashMap<>();
        final ArrayDeque<Runnable> due = new ArrayDeque<>();

        Platform(long handle, String clientId, String clientSecret, String deploymentId) {
            this.handle = handle;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.deploymentId = deploymentId;
        }
    }

    private static final class Checkout {
        final String accountId;
        final String offerId;
        final Consumer<Outcome> callback;

        Checkout(String accountId, String offerId, Consumer<Outcome> callback) {
            this.accountId = accountId;
            this.offerId = offerId;
            this.callback = callback;
        }
    }

    private static Platform platform;
    private static long nextHandle = 1;
    private static long nextBrowserId = 1;
    private static boolean payNext;
    private static boolean listening;

    private StoreSdk() {
    }

    /** Test-only: the buyer pays in the next checkout that closes. */
    public static synchronized void payNextCheckout() {
        payNext = true;
    }

    /** Creates the platform, replacing one made before; "" on success, otherwise an EOS result code. */
    public static synchronized String createPlatform(String cacheDirectory, String sdkVersion, String productId,
            String sandboxId, String deploymentId, String clientId, String clientSecret) {
        if (isEmpty(cacheDirectory) || isEmpty(productId) || isEmpty(sandboxId) || isEmpty(deploymentId)
                || isEmpty(clientId) || isEmpty(clientSecret)) {
            return "EOS_InvalidParameters";
        }
        if (!EOSSDK.verifyPlatformsOptions(clientId)) return "EOS_InvalidParameters";
        release();
        String deploymentOverride = EOSSDK.GetMetaDataString("com.evrivel.mobile.eossdk.DeploymentId");
        Platform created = new Platform(nextHandle++, clientId, clientSecret,
                deploymentOverride.isEmpty() ? deploymentId : deploymentOverride);
        int appVersion = EOSSDK.GetMetaDataInt("com.evrivel.mobile.eossdk.AppVersionCode");
        EOSSDK.setUserAgent("EOSSDK/" + sdkVersion + " (Android " + EOSSDK.GetOSVersion() + "; market "
                + EOSSDK.GetSalesMarketIdentifier() + ") " + productId + (appVersion < 0 ? "" : "/" + appVersion));
        EOSSDK.RunOnUiThread(() -> created.orientation = EOSSDK.getDeviceOrientation());
        EOSOverlay.SetValidDomains(new String[] {CHECKOUT_HOST});
        if (!listening) {
            OverlayNative.addListener(StoreSdk::onOverlayEvent);
            listening = true;
        }
        platform = created;
        return "";
    }

    public static synchronized void setApplicationStatus(boolean foreground) {
        if (platform != null) platform.foreground = foreground;
    }

    /** Runs the callbacks that are due; none while the app is in the background. */
    public static void tick() {
        while (true) {
            Runnable next;
            synchronized (StoreSdk.class) {
                if (platform == null || !platform.foreground || platform.due.isEmpty()) return;
                next = platform.due.poll();
            }
            next.run();
        }
    }

    /** Drops the platform with its signed-in account and every operation still open; nothing is called back. */
    public static synchronized void release() {
        platform = null;
        payNext = false;
    }

    public static synchronized String accountId() {
        return platform == null ? "" : platform.accountId;
    }

    /** A fresh id token for the signed-in account, or "" when nobody is signed in. */
    public static synchronized String copyIdToken() {
        return platform == null || platform.accountId.isEmpty() ? "" : idToken(platform, platform.accountId);
    }

    /**
     * Signs in: with interaction through the store's sign-in page in the browser (finished by auth), without it
     * through the kept sign-in only.
     */
    public static synchronized void login(boolean interactive, Consumer<Outcome> callback) {
        Platform p = platform;
        if (p == null) return;
        if (p.pendingLogin != null) {
            finish(p, callback, "EOS_AlreadyPending", "", "", "");
            return;
        }
        if (!interactive) {
            String kept = EOSSDK.Keychain_ReadValue(PERSISTENT_AUTH);
            int split = kept.indexOf('|');
            if (split <= 0) {
                finish(p, callback, "EOS_InvalidAuth", "", "", "");
                return;
            }
            p.accountId = kept.substring(0, split);
            finish(p, callback, "EOS_Success", p.accountId, idToken(p, p.accountId), "");
            return;
        }
        String url = "https://" + SIGN_IN_HOST + "/authorize?client_id=" + Uri.encode(p.clientId)
                + "&response_type=code&redirect_uri=" + Uri.encode("eos." + p.clientId + "://epic/auth");
        p.pendingLogin = callback;
        // the sign-in page opens on the SDK's next tick, as its other work does
        p.due.add(() -> launchSignIn(p, callback, url));
    }

    private static synchronized void launchSignIn(Platform p, Consumer<Outcome> callback, String url) {
        if (platform != p || p.pendingLogin != callback) return;
        EOSSDK.PrewarmURL(url);
        long launched = EOSSDK.LaunchURL(url);
        if (launched != 0 && p.pendingLogin == callback) {
            p.pendingLogin = null;
            finish(p, callback, "EOS_UnexpectedError", "", "", "");
        }
    }

    /** The sign-in redirect (or "auth?error=..."), handed back by the SDK's Java side. */
    public static synchronized void auth(String response) {
        Platform p = platform;
        if (p == null || p.pendingLogin == null || response == null) return;
        Consumer<Outcome> callback = p.pendingLogin;
        p.pendingLogin = null;
        Uri uri = Uri.parse(response);
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        if (error != null || isEmpty(code)) {
            finish(p, callback, "cancelled".equals(error) ? "EOS_Canceled" : "EOS_InvalidAuth", "", "", "");
            return;
        }
        String accountId = hex(sha256("account:" + p.clientId + ":" + code)).substring(0, 32);
        String refreshToken = hex(sha256("refresh:" + p.clientSecret + ":" + code));
        EOSSDK.Keychain_WriteValue(PERSISTENT_AUTH, accountId + "|" + refreshToken);
        p.accountId = accountId;
        finish(p, callback, "EOS_Success", accountId, idToken(p, accountId), "");
    }

    /** Signs the account out and forgets the kept sign-in. */
    public static synchronized void logout(Consumer<Outcome> callback) {
        Platform p = platform;
        if (p == null) return;
        EOSSDK.Keychain_WriteValue(PERSISTENT_AUTH, "");
        if (p.accountId.isEmpty()) {
            finish(p, callback, "EOS_InvalidUser", "", "", "");
            return;
        }
        String accountId = p.accountId;
        p.accountId = "";
        finish(p, callback, "EOS_Success", accountId, "", "");
    }

    /** Looks the offer up in the store's catalog for the signed-in account. */
    public static synchronized void queryOffer(String accountId, String offerId, Consumer<Outcome> callback) {
        Platform p = platform;
        if (p == null) return;
        finish(p, callback, offerResult(p, accountId, offerId), accountId, "", "");
    }

    /** Opens the store's checkout page for the offer in the overlay browser; ends when the overlay closes. */
    public static synchronized void checkout(String accountId, String offerId, Consumer<Outcome> callback) {
        Platform p = platform;
        if (p == null) return;
        String result = offerResult(p, accountId, offerId);
        if (!"EOS_Success".equals(result)) {
            finish(p, callback, result, accountId, "", "");
            return;
        }
        long browserId = nextBrowserId++;
        p.checkouts.put(browserId, new Checkout(accountId, offerId, callback));
        EOSSDK.RunOnUiThread(() -> p.orientation = EOSSDK.getDeviceOrientation());
        String url = "https://" + CHECKOUT_HOST + "/purchase?offer=" + Uri.encode(offerId) + "&deployment="
                + Uri.encode(p.deploymentId) + "&orientation=" + p.orientation;
        String[] cookies = {"store_account=" + accountId + "; Secure"};
        EOSOverlay.LoadURL(p.handle, browserId, url, cookies, "", new EOSOverlayWebviewDisplaySettings());
    }

    private static String offerResult(Platform p, String accountId, String offerId) {
        if (p.accountId.isEmpty() || !p.accountId.equals(accountId)) return "EOS_InvalidUser";
        return OFFERS.containsKey(offerId) ? "EOS_Success" : "EOS_NotFound";
    }

    private static synchronized void onOverlayEvent(String name, JSONObject data) {
        Platform p = platform;
        if (p == null || data.optLong("instanceId") != p.handle) return;
        long browserId = data.optLong("browserId");
        boolean failedLoad = "loadURL".equals(name) && !data.optBoolean("success");
        String status = "browserStatus".equals(name) ? data.optString("status") : "";
        if (!failedLoad && !"CLOSED".equals(status) && !"CRASHED".equals(status)) return;
        Checkout checkout = p.checkouts.remove(browserId);
        if (checkout == null) return;
        if (failedLoad || "CRASHED".equals(status)) {
            finish(p, checkout.callback, "EOS_UnexpectedError", checkout.accountId, "", "");
        } else if (payNext) {
            payNext = false;
            String purchaseToken = hex(sha256("purchase:" + checkout.accountId + ":" + checkout.offerId + ":"
                    + System.nanoTime())).substring(0, 32);
            finish(p, checkout.callback, "EOS_Success", checkout.accountId, "", purchaseToken);
        } else {
            finish(p, checkout.callback, "EOS_Canceled", checkout.accountId, "", "");
        }
    }

    private static void finish(Platform p, Consumer<Outcome> callback, String result, String accountId, String idToken,
            String purchaseToken) {
        Outcome outcome = new Outcome(result, accountId, idToken, purchaseToken);
        p.due.add(() -> callback.accept(outcome));
    }

    /** A signed JWT naming the account, for this client, valid for an hour. */
    private static String idToken(Platform p, String accountId) {
        long now = System.currentTimeMillis() / 1000;
        try {
            String header = new JSONObject().put("alg", "HS256").put("typ", "JWT").toString();
            String claims = new JSONObject().put("sub", accountId).put("aud", p.clientId).put("iss", "https://" + SIGN_IN_HOST)
                    .put("iat", now).put("exp", now + ID_TOKEN_SECONDS).toString();
            String body = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "." + base64Url(claims.getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(p.clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return body + "." + base64Url(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
