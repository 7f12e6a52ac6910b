// Stand-in for the store SDK's native overlay side (libEOSSDK): receives the overlay's native calls from the C shim
// stubs/native/libEOSSDK/overlay.c, records each one and tells subscribed listeners; also the SDK's native logger
// and its redaction switch.
//
// Events (name -> data fields), recorded in order and sent to every listener as they arrive:
//   "loadURL"            {instanceId, browserId, success}           EOSOverlay.OnLoadURL
//   "browserStatus"      {instanceId, browserId, status}            EOSOverlay.OnBrowserStatusChange; status is
//                                                                   BEGIN_LOAD, END_LOAD, LOAD_ERROR, CLOSED or CRASHED
//   "evaluateResult"     {instanceId, browserId, requestId, result} EOSOverlay.OnEvaluateJavascriptResult
//   "executeFunction"    {instanceId, browserId, message}           EOSOverlay.OnExecuteJavascriptFunction (the page's
//                                                                   eosBridgeJs call; message is the page's JSON with its
//                                                                   callbackId, answered through EOSOverlay
//                                                                   .InvokeJavascriptCallback(args, callbackId, instanceId, ok))
//   "reloadSocialOverlay" {}                                        EOSOverlay.RequestReloadSocialOverlay
//   "input"              {modifiers, pressed}                       EOSWindowCallback.handleInput
//   "log"                {category, level, message}                 EOSLogger.Log, only for messages the native logger
//                                                                   takes (level LOG or more severe)
// Listeners run on the thread that made the native call (the main thread for the browser's own callbacks).
package eosstandin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OverlayNative {
    /** Told of every event as it arrives. */
    public interface Listener {
        void onEvent(String name, JSONObject data);
    }

    /** The levels the native logger takes, most severe first; VERBOSE and VERY_VERBOSE are left to the caller. */
    private static final List<String> LOGGED_LEVELS = List.of("FATAL", "ERROR", "WARNING", "DISPLAY", "LOG");

    private static final List<JSONObject> events = new ArrayList<>();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private OverlayNative() {
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Every event so far, oldest first, each with its name under "event". */
    public static List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The events so far with this name, oldest first. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events()) {
            if (name.equals(event.optString("event"))) found.add(event);
        }
        return found;
    }

    public static void clear() {
        synchronized (events) {
            events.clear();
        }
    }

    // ---- called from overlay.c ----

    static void onLoadURL(long instanceId, long browserId, boolean success) {
        record("loadURL", "instanceId", instanceId, "browserId", browserId, "success", success);
    }

    static void onBrowserStatusChange(long instanceId, long browserId, Enum<?> status) {
        record("browserStatus", "instanceId", instanceId, "browserId", browserId, "status", String.valueOf(status));
    }

    static void onEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result) {
        record("evaluateResult", "instanceId", instanceId, "browserId", browserId, "requestId", requestId,
                "result", result);
    }

    static void onExecuteJavascriptFunction(long instanceId, long browserId, String message) {
        record("executeFunction", "instanceId", instanceId, "browserId", browserId, "message", message);
    }

    static void requestReloadSocialOverlay() {
        record("reloadSocialOverlay");
    }

    static void handleInput(int modifiers, boolean pressed) {
        record("input", "modifiers", modifiers, "pressed", pressed);
    }

    /** The native logger: true when it took the message, false to leave it to the caller's logcat fallback. */
    static boolean log(Enum<?> category, Enum<?> level, String message) {
        if (level == null || !LOGGED_LEVELS.contains(level.name())) return false;
        record("log", "category", String.valueOf(category), "level", level.name(), "message", message);
        return true;
    }

    /** Whether log lines may carry values unredacted: off, as in a shipped build. */
    static boolean isIncludeRedactEnabled() {
        return false;
    }

    private static void record(String name, Object... fields) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) data.put((String) fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
            JSONObject event = new JSONObject(data.toString()).put("event", name);
            synchronized (events) {
                events.add(event);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Listener listener : listeners) listener.onEvent(name, data);
    }
}
