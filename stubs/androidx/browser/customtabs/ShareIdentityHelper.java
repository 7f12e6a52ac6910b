// Stand-in for androidx.browser's share-identity helper (CustomTabsIntent.Api34Impl.setShareIdentityEnabled), API 34 and up.
package androidx.browser.customtabs;

import android.app.ActivityOptions;

public final class ShareIdentityHelper {
    private ShareIdentityHelper() {
    }

    public static void setShareIdentity(ActivityOptions options, boolean enabled) {
        options.setShareIdentityEnabled(enabled);
    }
}
