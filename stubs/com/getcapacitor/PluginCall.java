// Stand-in for Capacitor's PluginCall: one call from the page, its options, and its single answer.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        // Any number is cut to an int here, so 1.5 gives 1, whereas Capacitor's PluginCall accepts
        // only an Integer and gives the default otherwise.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        send(true, result);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) error.put("code", code);
        // Capacitor's PluginCall logs the exception instead of sending its text in the error's
        // data.
        if (exception != null) error.put("data", new JSObject().put("exception", String.valueOf(exception)));
        send(false, error);
    }

    private void send(boolean success, JSONObject payload) {
        JSObject response = new JSObject();
        response.put("callbackId", callbackId);
        response.put("pluginId", pluginId);
        response.put("methodName", methodName);
        response.put("success", success);
        response.put(success ? "data" : "error", payload);
        bridge.sendResponseMessage(response);
    }
}
