// Stand-in for the app's own native library libshe-epic, the glue between EpicStorePlugin and the store SDK, reached
// through the JNI shim stubs/native/libshe-epic/sheepic.c: each plugin native call lands here and drives StoreSdk;
// each operation ends in one Result (request id, ok, app code, stage, EOS result code, account, id token, purchase
// token) that nativeTick hands to the plugin's onNativeResult.
package eosstandin;

import java.util.ArrayDeque;

public final class SheEpicNative {
    public static final class Result {
        public final long requestId;
        public final boolean ok;
        public final String code;
        public final String stage;
        public final String nativeCode;
        public final String epicAccountId;
        public final String idToken;
        public final String purchaseToken;

        Result(long requestId, boolean ok, String code, String stage, String nativeCode, String epicAccountId,
                String idToken, String purchaseToken) {
            this.requestId = requestId;
            this.ok = ok;
            this.code = code;
            this.stage = stage;
            this.nativeCode = nativeCode;
            this.epicAccountId = epicAccountId;
            this.idToken = idToken;
            this.purchaseToken = purchaseToken;
        }
    }

    private static final ArrayDeque<Result> results = new ArrayDeque<>();

    private SheEpicNative() {
    }

    static synchronized String initialize(String filesDirectory, String cacheDirectory, String sdkVersion,
            String productId, String sandboxId, String deploymentId, String clientId, String clientSecret) {
        results.clear();
        return StoreSdk.createPlatform(cacheDirectory, sdkVersion, productId, sandboxId, deploymentId, clientId,
                clientSecret);
    }

    static void tick() {
        StoreSdk.tick();
    }

    /** The next finished operation, or null. */
    static synchronized Result poll() {
        return results.poll();
    }

    static void setApplicationStatus(boolean active) {
        StoreSdk.setApplicationStatus(active);
    }

    static synchronized void releasePlatform() {
        StoreSdk.release();
        results.clear();
    }

    static String getAccountId() {
        return StoreSdk.accountId();
    }

    /** Signed in already: a fresh id token; otherwise a sign-in, in the browser when continuing an interactive login. */
    static void authorizePayment(long requestId, boolean continuingLogin) {
        String accountId = StoreSdk.accountId();
        if (!accountId.isEmpty()) {
            add(new Result(requestId, true, "", "authorize", "EOS_Success", accountId, StoreSdk.copyIdToken(), ""));
            return;
        }
        StoreSdk.login(continuingLogin, outcome -> {
            String code = outcome.success() ? ""
                    : "EOS_Canceled".equals(outcome.result) ? "EPIC_LOGIN_CANCELLED"
                    : "EOS_InvalidAuth".equals(outcome.result) ? "EPIC_LOGIN_REQUIRED" : "EPIC_LOGIN_FAILED";
            add(new Result(requestId, outcome.success(), code, "authorize", outcome.result, outcome.accountId,
                    outcome.idToken, ""));
        });
    }

    static void logout(long requestId) {
        StoreSdk.logout(outcome -> add(new Result(requestId, outcome.success(),
                outcome.success() ? "" : "EPIC_NOT_LOGGED_IN", "logout", outcome.result, outcome.accountId, "", "")));
    }

    static void prepareCheckout(long requestId, String offerId, String epicAccountId) {
        if (!signedInAs(requestId, epicAccountId)) return;
        StoreSdk.queryOffer(epicAccountId, offerId, outcome -> add(new Result(requestId, outcome.success(),
                outcome.success() ? "" : "EPIC_OFFER_NOT_FOUND", outcome.success() ? "query_offers" : "offer_lookup",
                outcome.result, epicAccountId, "", "")));
    }

    static void checkout(long requestId, String offerId, String epicAccountId) {
        if (!signedInAs(requestId, epicAccountId)) return;
        StoreSdk.checkout(epicAccountId, offerId, outcome -> {
            String code = outcome.success() ? ""
                    : "EOS_NotFound".equals(outcome.result) ? "EPIC_OFFER_NOT_FOUND"
                    : "EOS_Canceled".equals(outcome.result) ? "EPIC_CHECKOUT_CANCELLED" : "EPIC_CHECKOUT_FAILED";
            String stage = "EOS_NotFound".equals(outcome.result) ? "offer_lookup" : "checkout";
            add(new Result(requestId, outcome.success(), code, stage, outcome.result, epicAccountId, "",
                    outcome.purchaseToken));
        });
    }

    /** Checkout needs the named account signed in; otherwise the operation ends here at the authorize stage. */
    private static boolean signedInAs(long requestId, String epicAccountId) {
        String signedIn = StoreSdk.accountId();
        if (signedIn.equals(epicAccountId)) return true;
        add(new Result(requestId, false, signedIn.isEmpty() ? "EPIC_LOGIN_REQUIRED" : "EPIC_ACCOUNT_MISMATCH",
                "authorize", signedIn.isEmpty() ? "EOS_InvalidAuth" : "EOS_InvalidUser", signedIn, "", ""));
        return false;
    }

    private static synchronized void add(Result result) {
        results.add(result);
    }
}
