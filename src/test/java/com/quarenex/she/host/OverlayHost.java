/*
 * Test helpers that look through an activity's view tree for the store overlay's views. find does
 * the search that the others use: tapClose clicks the close button, and describe reports as JSON
 * which overlay views are visible and the page URL. describe also appends the OverlayNative events
 * added since its previous call, tracked by the static eventsSeen, which carries over between
 * activities and tests.
 */
package com.quarenex.she.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evrivel.mobile.eossdk.EOSOverlayBackground;
import com.evrivel.mobile.eossdk.EOSOverlayClosedButton;
import com.evrivel.mobile.eossdk.EOSOverlayLoadingBar;
import com.evrivel.mobile.eossdk.EOSOverlayWebView;

import eosstandin.OverlayNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** Host part: the user's eyes and tap on the store's overlay browser. */
public final class OverlayHost {
    /**
     * How many OverlayNative events describe has already reported.
     */
    private static int eventsSeen;

    private OverlayHost() {
    }

    /**
     * Depth-first in child order: the view itself if it matches, else the first match in its
     * subtree, else null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The ViewGroup test sits in the loop condition, so a plain view has no children to
        // search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static EOSOverlayClosedButton closeButton(View view) {
        return find(view, EOSOverlayClosedButton.class);
    }

    /** Taps the close cross of the overlay showing over the activity; false when none shows. */
    public static boolean tapClose(Activity activity) {
        EOSOverlayClosedButton button = closeButton(activity.getWindow().getDecorView());
        // performClick is true only when a click listener ran, so a button without a listener also
        // gives false.
        return button != null && button.performClick();
    }

    /** What the overlay shows, and the native events it sent since the last look, as one JSON line. */
    public static String describe(Activity activity) throws JSONException {
        View root = activity.getWindow().getDecorView();
        EOSOverlayWebView page = find(root, EOSOverlayWebView.class);
        List<JSONObject> events = OverlayNative.events();
        JSONArray sent = new JSONArray();
        // Math.min covers a list that shrank: with eventsSeen 5 and 2 events, nothing is sent and
        // eventsSeen becomes 2.
        for (int i = Math.min(eventsSeen, events.size()); i < events.size(); i++) sent.put(events.get(i));
        eventsSeen = events.size();
        // JSONObject.wrap turns a missing URL into JSONObject.NULL, so the url key stays in the
        // line instead of being dropped, which put with null would do.
        return new JSONObject().put("host", "overlay")
                .put("shown", shown(page))
                .put("url", JSONObject.wrap(page == null ? null : page.getUrl()))
                .put("closeButton", shown(find(root, EOSOverlayClosedButton.class)))
                .put("loadingBar", shown(find(root, EOSOverlayLoadingBar.class)))
                .put("darkenedBackground", shown(find(root, EOSOverlayBackground.class)))
                .put("events", sent).toString();
    }

    private static boolean shown(View view) {
        // isShown is false if this view or any ancestor is not visible, or if it is not attached
        // to a window.
        return view != null && view.isShown();
    }
}
