// Stand-in for Capacitor's Plugin base class: context, listeners, permission aliases and lifecycle hooks.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();
    private final Set<String> requestedAliases = new HashSet<>();
    private PluginCall permissionCall;
    private String permissionCallback;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> retained;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject data : retained) call.resolve(data);
        }
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (this) {
            listeners.clear();
        }
        call.resolve();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (this) {
            List<PluginCall> current = listeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retainUntilConsumed) retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                return;
            }
            calls = new ArrayList<>(current);
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    protected synchronized boolean hasListeners(String eventName) {
        List<PluginCall> current = listeners.get(eventName);
        return current != null && !current.isEmpty();
    }

    private String[] permissionsFor(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The asked-before mark lives only in memory, so a new process reports PROMPT
                // again, whereas Capacitor keeps each requested permission's state in shared
                // preferences.
                return requestedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestedAliases.add(alias);
        permissionCall = call;
        permissionCallback = callbackName;
        bridge.requestPermissions(this, permissionsFor(alias));
    }

    void onPermissionResult() {
        PluginCall call = permissionCall;
        String callbackName = permissionCallback;
        permissionCall = null;
        if (call == null) return;
        try {
            Method method = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            method.setAccessible(true);
            method.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Permission callback failed", null, e);
        }
    }
}
