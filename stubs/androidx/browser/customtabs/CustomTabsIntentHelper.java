// Stand-in for androidx.browser's CustomTabsIntent language helper (Api24Impl.getDefaultLocale): the device's first language tag.
package androidx.browser.customtabs;

import android.os.LocaleList;

public final class CustomTabsIntentHelper {
    private CustomTabsIntentHelper() {
    }

    public static String getAcceptLanguage() {
        LocaleList locales = LocaleList.getAdjustedDefault();
        return locales.size() > 0 ? locales.get(0).toLanguageTag() : null;
    }
}
