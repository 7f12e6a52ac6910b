// Stand-in for Capacitor's Logger, only what TaggedHolder calls.
package com.getcapacitor;

import android.util.Log;

public final class Logger {
    /** The log tag for a part of Capacitor. */
    public static String tags(String subTag) {
        return "Capacitor/" + subTag;
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /** A warning under the Capacitor tag. */
    public static void warn(String message) {
        Log.w("Capacitor", message);
    }
}
