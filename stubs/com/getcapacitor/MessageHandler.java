// Stand-in for Capacitor's MessageHandler: the page's androidBridge.postMessage, parsed and handed to the Bridge; errors are logged.
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;
    /** The page's reply proxy, kept after a web message. */
    public Object javaScriptReplyProxy;

    MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /** A message from the page: {callbackId, pluginId, methodName, options}. */
    @JavascriptInterface
    public void postMessage(String jsonString) {
        try {
            JSONObject message = new JSONObject(jsonString);
            JSONObject options = message.optJSONObject("options");
            PluginCall call = new PluginCall(
                    bridge,
                    message.optString("callbackId"),
                    message.getString("pluginId"),
                    message.getString("methodName"),
                    options == null ? new JSObject() : JSObject.fromJSONObject(options));
            bridge.callPluginMethod(message.getString("pluginId"), message.getString("methodName"), call);
        } catch (JSONException e) {
            Log.e("Capacitor", "Post message error:", e);
        }
    }
}
