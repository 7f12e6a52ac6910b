// Stand-in for Capacitor's MessageHandler as TaggedHolder's web message listener sees it (shrunk name): page messages go to the bridge, errors are logged.
package com.getcapacitor;

import android.util.Log;

import org.json.JSONException;

public class x_2 extends MessageHandler {
    /** The page's reply proxy, kept after a message. */
    public Object d;

    x_2(Bridge bridge) {
        super(bridge);
    }

    @Override
    public void postMessage(String jsonString) {
        try {
            super.postMessage(jsonString);
        } catch (JSONException e) {
            Log.e("Capacitor", "Post message error:", e);
        }
    }
}
