// Stand-in for androidx.browser's ActivityOptions helper (CustomTabsIntent.Api23Impl.makeBasicActivityOptions).
package androidx.browser.customtabs;

import android.app.ActivityOptions;

public final class ActivityOptionsHelper {
    private ActivityOptionsHelper() {
    }

    public static ActivityOptions makeBasic() {
        return ActivityOptions.makeBasic();
    }
}
