// Stand-in for Capacitor's Logger as a shrinker merged it into androidx.emoji2's package (shrunk name), only what TaggedHolder calls.
package androidx.emoji2.text;

import android.util.Log;

public final class c_2 {
    /** tags(subTag): the log tag for a part of Capacitor. */
    public static String r(String subTag) {
        return "Capacitor/" + subTag;
    }

    /** error(tag, message, e). */
    public static void f(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /** warn(message) under the Capacitor tag. */
    public static void s(String message) {
        Log.w("Capacitor", message);
    }
}
