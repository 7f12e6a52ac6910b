package com.quarenex.she.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrivel.mobile.eossdk.EOSOverlayClosedButton;

/** Host part: the user's tap on the close cross of the store's overlay browser. */
public final class OverlayHost {
    private OverlayHost() {
    }

    public static EOSOverlayClosedButton closeButton(View view) {
        if (view instanceof EOSOverlayClosedButton) return (EOSOverlayClosedButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EOSOverlayClosedButton found = closeButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the close cross of the overlay showing over the activity; false when none shows. */
    public static boolean tapClose(Activity activity) {
        EOSOverlayClosedButton button = closeButton(activity.getWindow().getDecorView());
        return button != null && button.performClick();
    }
}
