/*
 * Capacitor plugin "PhoneControl" that reports the accessibility-control status, shows a consent
 * dialog, and connects a floating chat run by PhoneControlService with the web page. The page
 * pushes chat state with setFloatingChatState and reports send results with
 * finishFloatingChatSend. The service reads that state, checks readiness and delivers messages
 * through sendFloatingChat, which fires "floatingChatSend" events to the page. Lifecycle hooks and
 * state-changing calls are posted to the main looper, so they run in the order they arrived. Each
 * lifecycle step attaches this instance to PhoneControlService, and destroy detaches it only if it
 * is still the one held.
 */
package com.quarenex.she;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PhoneControl")
public class PhoneControlPlugin extends Plugin {
    /**
     * Main-thread handler through which lifecycle and state updates are serialized.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last state pushed by the page, replaced whole on each setFloatingChatState and emptied on
     * destroy.
     */
    private JSObject floatingChatState = new JSObject();
    /**
     * True between a pause and the next resume; read by the service through isHostBackground.
     */
    private boolean hostBackground;
    /**
     * Set once the page has pushed state at least once; cleared on destroy.
     */
    private boolean bridgeReady;
    /**
     * Set only in runDestroy and never cleared, so later calls see this instance as closed.
     */
    private boolean destroyed;

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            JSONObject result = PhoneControlService.phoneStatus(getContext());
            // Only the first locale is checked, and only an exact "zh" language code counts.
            boolean zh =
                    getContext()
                            .getResources()
                            .getConfiguration()
                            .getLocales()
                            .get(0)
                            .getLanguage()
                            .equals("zh");
            String statusLabel;
            // "available" wins over "enabled"; a missing key makes getBoolean throw, which rejects
            // the call below.
            if (result.getBoolean("available"))
                statusLabel =
                        zh
                                ? "\u5df2\u5f00\u542f"
                                : "On";
            else if (result.getBoolean("enabled"))
                statusLabel =
                        zh
                                ? "\u7b49\u5f85\u65e0\u969c\u788d\u6388\u6743"
                                : "Waiting for accessibility permission";
            else
                statusLabel =
                        zh
                                ? "\u5df2\u5173\u95ed"
                                : "Off";
            // Adds label and statusLabel to the service's status object before converting it for
            // the call.
            call.resolve(
                    JSObject.fromJSONObject(
                            result.put(
                                            "label",
                                            zh
                                                    ? "\u624b\u673a\u63a7\u5236"
                                                    : "Phone control")
                                    .put("statusLabel", statusLabel)));
        } catch (Exception e) {
            call.reject("PHONE_STATUS_FAILED", null, e);
        }
    }

    @PluginMethod
    public void showControls(PluginCall call) {
        // The dialog is built on the UI thread; the call stays pending until a button or a cancel
        // resolves it.
        getActivity()
                .runOnUiThread(() -> buildControlsDialog(call));
    }

    private void buildControlsDialog(PluginCall call) {
        boolean enabled = PhoneControlService.isEnabled(getContext());
        boolean zh =
                getContext()
                        .getResources()
                        .getConfiguration()
                        .getLocales()
                        .get(0)
                        .getLanguage()
                        .equals("zh");
        String title =
                zh
                        ? "\u624b\u673a\u63a7\u5236"
                        : "Phone control";
        String body =
                zh
                        ? "\u5f00\u542f\u540e\uff0c\u8bfa\u74e6\u53ef\u6839\u636e\u4f60\u7684\u8bf7\u6c42\u8bfb\u53d6\u5c4f\u5e55\u5185\u5bb9\u3001\u70b9\u51fb\u3001\u6ed1\u52a8\u3001\u8f93\u5165\u548c\u6253\u5f00\u5176\u4ed6\u5e94\u7528\u3002Android 11 \u53ca\u4ee5\u4e0a\u8fd8\u53ef\u622a\u56fe\u3002\u5c4f\u5e55\u4fe1\u606f\u4f1a\u53d1\u9001\u7ed9\u4f60\u6b63\u5728\u4f7f\u7528\u7684 AI \u670d\u52a1\u3002\u4f60\u53ef\u4ee5\u968f\u65f6\u5728\u8fd9\u91cc\u5173\u95ed\u3002\n\n\u8bf7\u5728\u7cfb\u7edf\u65e0\u969c\u788d\u8bbe\u7f6e\u4e2d\u624b\u52a8\u5141\u8bb8\u201c\u8bfa\u74e6\u624b\u673a\u63a7\u5236\u201d\u3002"
                        : "When enabled, Nova can read the screen, tap, swipe, type and open other apps for your requests. Screenshots are supported on Android 11+. Screen information is sent to the AI service you use. You can turn this off here at any time.\n\nManually allow Nova phone control in Android accessibility settings.";
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(body)
                        .setNegativeButton(
                                zh
                                        ? "\u53d6\u6d88"
                                        : "Cancel",
                                (dialog, which) -> resolveCancel(call, dialog, which));
        builder.setPositiveButton(
                zh
                        ? "\u540c\u610f\u5e76\u6253\u5f00\u8bbe\u7f6e"
                        : "Agree and open settings",
                (dialog, which) -> openAccessibilitySettings(call, dialog, which));
        // The turn-off button is offered only while control is currently enabled.
        if (enabled)
            builder.setNeutralButton(
                    zh
                            ? "\u5173\u95ed\u624b\u673a\u63a7\u5236"
                            : "Turn off",
                    (dialog, which) -> turnOffControls(call, dialog, which));
        // Back or outside taps cancel the dialog, and this resolves the call so it is not left
        // pending.
        builder.setOnCancelListener(
                dialog -> dismissControlsDialog(call, dialog));
        builder.show();
    }

    private static void resolveCancel(PluginCall call, DialogInterface dialog, int which) {
        call.resolve();
    }

    /**
     * The flag is enabled first; if the settings screen cannot be opened, the flag is rolled back
     * and the call rejected.
     */
    private void openAccessibilitySettings(PluginCall call, DialogInterface dialog, int which) {
        try {
            PhoneControlService.setEnabled(getContext(), true);
            getActivity()
                    .startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
            call.resolve();
        } catch (Exception e) {
            PhoneControlService.setEnabled(getContext(), false);
            call.reject("ACCESSIBILITY_SETTINGS_UNAVAILABLE", null, e);
        }
    }

    private void turnOffControls(PluginCall call, DialogInterface dialog, int which) {
        PhoneControlService.setEnabled(getContext(), false);
        call.resolve();
    }

    private static void dismissControlsDialog(PluginCall call, DialogInterface dialog) {
        call.resolve();
    }

    @PluginMethod
    public void setFloatingChatState(PluginCall call) {
        main.post(
                () -> applyFloatingChatState(call));
    }

    private void applyFloatingChatState(PluginCall call) {
        // After destroy, state pushes are refused so a closed instance is not marked ready again.
        if (destroyed) {
            call.reject("FLOATING_CHAT_BRIDGE_CLOSED", null, null);
            return;
        }
        floatingChatState = call.getData();
        bridgeReady = true;
        // This only acts when this instance is the one held in PhoneControlService.plugin.
        if (
                PhoneControlService.plugin.get() == this
                        && PhoneControlService.instance != null)
            PhoneControlService.instance.refreshFloatingChat();
        call.resolve();
    }

    @PluginMethod
    public void finishFloatingChatSend(PluginCall call) {
        main.post(() -> finishFloatingChatSendTask(call));
    }

    private void finishFloatingChatSendTask(PluginCall call) {
        // Missing fields default to an empty id and message and to false for ok and unknown;
        // Boolean.TRUE.equals also treats null as false.
        String requestId = call.getString("id", "");
        boolean ok =
                Boolean.TRUE.equals(
                        call.getBoolean(
                                "ok",
                                Boolean.FALSE));
        boolean unknown =
                Boolean.TRUE.equals(
                        call.getBoolean(
                                "unknown",
                                Boolean.FALSE));
        String message =
                call.getString("error", "");
        // The result is forwarded only when this is the attached plugin and the service has a
        // floating chat; the call is resolved either way.
        if (
                PhoneControlService.plugin.get() == this
                        && PhoneControlService.instance != null
                        && PhoneControlService.instance.floatingChat != null) {
            PhoneControlService.instance.floatingChat.onSendFinished(requestId, ok, unknown, message);
        }
        call.resolve();
    }

    public JSObject floatingChatState() {
        return floatingChatState;
    }

    /**
     * Ready means not destroyed, state pushed, the page listening for "floatingChatSend", and a
     * non-empty sessionKey in the state.
     */
    public boolean isFloatingChatReady() {
        return !destroyed
                && bridgeReady
                && hasListeners("floatingChatSend")
                && !floatingChatState
                        .optString("sessionKey")
                        .isEmpty();
    }

    public boolean sendFloatingChat(String id, String text, String sessionKey, String pageId) {
        // Besides readiness, the state must be available and match both keys; with state pageId
        // "p1", a send for "p2" returns false and nothing is emitted.
        if (
                isFloatingChatReady()
                        && floatingChatState.optBoolean("available")
                        && sessionKey.equals(
                                floatingChatState.optString("sessionKey"))
                        && pageId.equals(
                                floatingChatState.optString("pageId"))) {
            JSObject payload = new JSObject();
            payload.put("id", id);
            payload.put("text", text);
            payload.put("sessionKey", sessionKey);
            payload.put("pageId", pageId);
            notifyListeners("floatingChatSend", payload);
            return true;
        }
        return false;
    }

    public boolean isHostBackground() {
        return hostBackground;
    }

    /**
     * No event is sent after destroy or when the page has no listener.
     */
    public void refreshFloatingChat() {
        if (
                !destroyed
                        && hasListeners("floatingChatRefresh"))
            notifyListeners("floatingChatRefresh", new JSObject());
    }

    @Override
    public void handleOnResume() {
        main.post(
                this::runResume);
    }

    private void runResume() {
        hostBackground = false;
        // Re-attaches on resume so the service holds this instance again.
        if (!destroyed) PhoneControlService.attach(this);
    }

    @Override
    public void handleOnPause() {
        main.post(
                this::runPause);
    }

    private void runPause() {
        // The service is kept attached while in the background; the refresh event lets the page
        // push fresh state.
        hostBackground = true;
        if (!destroyed) PhoneControlService.attach(this);
        refreshFloatingChat();
    }

    @Override
    public void load() {
        main.post(
                this::runLoad);
    }

    private void runLoad() {
        // Attaches on load without the destroyed check the resume and pause paths make.
        PhoneControlService.attach(this);
    }

    @Override
    public void handleOnDestroy() {
        main.post(
                this::runDestroy);
    }

    private void runDestroy() {
        // State is cleared before detaching, so any later readiness check fails.
        destroyed = true;
        bridgeReady = false;
        floatingChatState = new JSObject();
        // Only the instance the service still holds may clear it and tear down the chat, so a
        // newer instance's chat is left alone.
        if (
                PhoneControlService.plugin.get() == this) {
            PhoneControlService.plugin.clear();
            if (PhoneControlService.instance != null)
                PhoneControlService.instance.destroyFloatingChat();
        }
    }
}
