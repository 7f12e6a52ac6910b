package com.quarenex.she;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.a0_2;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.b0_2;
import com.getcapacitor.v_2;

import org.json.JSONObject;

@CapacitorPlugin(name = "PhoneControl")
public class PhoneControlPlugin extends a0_2 {
    /**
     * Every plugin call and lifecycle hook is posted to the main thread, so the fields below are
     * only touched there, in posting order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private v_2 floatingChatState = new v_2();
    private boolean hostBackground;
    private boolean bridgeReady;
    /**
     * This is set only by runDestroy and never cleared, so a destroyed plugin stays inert.
     */
    private boolean destroyed;

    @PluginMethod
    public void getStatus(b0_2 call) {
        try {
            JSONObject result = PhoneControlService.m(getContext());
            // Only the language of the first locale is checked, so Chinese in any region gets the
            // Chinese strings and every other language gets English.
            boolean zh =
                    getContext()
                            .getResources()
                            .getConfiguration()
                            .getLocales()
                            .get(0)
                            .getLanguage()
                            .equals("zh");
            String s;
            // available takes precedence; enabled without available is reported as still waiting
            // for accessibility permission.
            if (result.getBoolean("available"))
                s =
                        zh
                                ? "\u5df2\u5f00\u542f"
                                : "On";
            else if (result.getBoolean("enabled"))
                s =
                        zh
                                ? "\u7b49\u5f85\u65e0\u969c\u788d\u6388\u6743"
                                : "Waiting for accessibility permission";
            else
                s =
                        zh
                                ? "\u5df2\u5173\u95ed"
                                : "Off";
            call.i(
                    v_2.a(
                            result.put(
                                            "label",
                                            zh
                                                    ? "\u624b\u673a\u63a7\u5236"
                                                    : "Phone control")
                                    .put("statusLabel", s)));
        } catch (Exception e) {
            // This also catches a missing "available" or "enabled" key, because getBoolean throws
            // JSONException in that case.
            call.g("PHONE_STATUS_FAILED", null, e);
        }
    }

    @PluginMethod
    public void showControls(b0_2 call) {
        // The AlertDialog has to be built and shown on the UI thread.
        getActivity()
                .runOnUiThread(new PhoneControlCallTask(this, call, 2));
    }

    private void buildControlsDialog(b0_2 call) {
        boolean enabled = PhoneControlService.j(getContext());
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
        // Every button and the cancel path settle the call, so the JS side always gets an answer.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(body)
                        .setNegativeButton(
                                zh
                                        ? "\u53d6\u6d88"
                                        : "Cancel",
                                new PhoneControlDialogClickListener(
                                        0, call));
        builder.setPositiveButton(
                zh
                        ? "\u540c\u610f\u5e76\u6253\u5f00\u8bbe\u7f6e"
                        : "Agree and open settings",
                new PhoneControlConfirmListener(this, call, 0));
        // The turn-off button is only offered when phone control is already enabled.
        if (enabled)
            builder.setNeutralButton(
                    zh
                            ? "\u5173\u95ed\u624b\u673a\u63a7\u5236"
                            : "Turn off",
                    new PhoneControlConfirmListener(this, call, 1));
        builder.setOnCancelListener(
                new PhoneControlCancelListener(0, call));
        builder.show();
    }

    private static void resolveCancel(b0_2 call, DialogInterface dialog, int which) {
        call.h();
    }

    private void openAccessibilitySettings(b0_2 call, DialogInterface dialog, int which) {
        try {
            // The flag is set before settings are opened. If starting the settings activity
            // throws, the flag is set back to false and the call is rejected.
            PhoneControlService.l(getContext(), true);
            getActivity()
                    .startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
            call.h();
        } catch (Exception e) {
            PhoneControlService.l(getContext(), false);
            call.g("ACCESSIBILITY_SETTINGS_UNAVAILABLE", null, e);
        }
    }

    private void turnOffControls(b0_2 call, DialogInterface dialog, int which) {
        PhoneControlService.l(getContext(), false);
        call.h();
    }

    private static void dismissControlsDialog(b0_2 call, DialogInterface dialog) {
        call.h();
    }

    @PluginMethod
    public void setFloatingChatState(b0_2 call) {
        main.post(
                new PhoneControlCallTask(this, call, 0));
    }

    private void applyFloatingChatState(b0_2 call) {
        if (destroyed) {
            call.g("FLOATING_CHAT_BRIDGE_CLOSED", null, null);
            return;
        }
        // The new state replaces the old one entirely rather than being merged into it.
        floatingChatState = call.e;
        bridgeReady = true;
        // This only acts when this instance is the one held in PhoneControlService.p.
        if (
                PhoneControlService.p.get() == this
                        && PhoneControlService.o != null)
            PhoneControlService.o.o();
        call.h();
    }

    @PluginMethod
    public void finishFloatingChatSend(b0_2 call) {
        main.post(new PhoneControlCallTask(this, call, 1));
    }

    private void finishFloatingChatSendTask(b0_2 call) {
        // A missing id or error becomes an empty string, and a missing or non-true ok or unknown
        // becomes false.
        String requestId = call.f("id", "");
        boolean ok =
                Boolean.TRUE.equals(
                        call.c(
                                "ok",
                                Boolean.FALSE));
        boolean unknown =
                Boolean.TRUE.equals(
                        call.c(
                                "unknown",
                                Boolean.FALSE));
        String message =
                call.f("error", "");
        if (
                PhoneControlService.p.get() == this
                        && PhoneControlService.o != null
                        && PhoneControlService.o.h != null) {
            PhoneControlService.o.h.j(requestId, ok, unknown, message);
        }
        call.h();
    }

    public v_2 floatingChatState() {
        return floatingChatState;
    }

    /**
     * All of these must hold: not destroyed, state set at least once, a JS listener for
     * floatingChatSend, and a non-empty sessionKey. Destroy resets the state, so the sessionKey
     * check fails afterwards too.
     */
    public boolean isFloatingChatReady() {
        return !destroyed
                && bridgeReady
                && hasListeners("floatingChatSend")
                && !floatingChatState
                        .optString("sessionKey")
                        .isEmpty();
    }

    /**
     * sessionKey and pageId must be non-null. The method emits nothing and returns false unless
     * both match the current state and it is marked available.
     */
    public boolean sendFloatingChat(String id, String text, String sessionKey, String pageId) {
        if (
                isFloatingChatReady()
                        && floatingChatState.optBoolean("available")
                        && sessionKey.equals(
                                floatingChatState.optString("sessionKey"))
                        && pageId.equals(
                                floatingChatState.optString("pageId"))) {
            v_2 payload = new v_2();
            payload.g("id", id);
            payload.g("text", text);
            payload.g("sessionKey", sessionKey);
            payload.g("pageId", pageId);
            notifyListeners("floatingChatSend", payload);
            return true;
        }
        return false;
    }

    public boolean isHostBackground() {
        return hostBackground;
    }

    public void refreshFloatingChat() {
        if (
                !destroyed
                        && hasListeners("floatingChatRefresh"))
            notifyListeners("floatingChatRefresh", new v_2());
    }

    @Override
    public void handleOnResume() {
        // This is posted rather than run inline so it stays ordered with the plugin calls queued
        // on the same handler.
        main.post(
                new PhoneControlTask(this, 2));
    }

    private void runResume() {
        hostBackground = false;
        if (!destroyed) PhoneControlService.a(this);
    }

    @Override
    public void handleOnPause() {
        main.post(
                new PhoneControlTask(this, 1));
    }

    /**
     * The background flag is set before re-registering so the service sees the new value, and then
     * the page is asked to refresh.
     */
    private void runPause() {
        hostBackground = true;
        if (!destroyed) PhoneControlService.a(this);
        refreshFloatingChat();
    }

    @Override
    public void load() {
        main.post(
                new PhoneControlTask(this, 3));
    }

    private void runLoad() {
        PhoneControlService.a(this);
    }

    @Override
    public void handleOnDestroy() {
        main.post(
                new PhoneControlTask(this, 0));
    }

    /**
     * Reset state makes isFloatingChatReady false. The shared reference is cleared only if it
     * still points here, so an instance registered later is left alone.
     */
    private void runDestroy() {
        destroyed = true;
        bridgeReady = false;
        floatingChatState = new v_2();
        if (
                PhoneControlService.p.get() == this) {
            PhoneControlService.p.clear();
            if (PhoneControlService.o != null)
                PhoneControlService.o.d();
        }
    }
}
