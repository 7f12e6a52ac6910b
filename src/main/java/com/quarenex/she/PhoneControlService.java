package com.quarenex.she;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.compat.TaggedHolder;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accessibility service behind phone control. The user's switch lives in the app's
 * preferences; the tools run only while the switch is on and the system has connected the service.
 * Everything here runs on the main thread except phoneStatus and isEnabled.
 */
public class PhoneControlService extends AccessibilityService {
    private static final String PREFS = "phone_control";
    private static final String KEY_ENABLED = "enabled";
    /** read_screen lists at most this many nodes and marks the answer truncated. */
    static final int MAX_SCREEN_NODES = 300;
    static final long TAP_DURATION_MS = 50;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The plugin of the app's page: set on its load, resume and pause, cleared on its destroy. */
    public static WeakReference<PhoneControlPlugin> plugin = new WeakReference<>(null);
    /** The connected service, or null while the system has not bound it. */
    public static volatile PhoneControlService instance;

    public FloatingChatOverlay floatingChat;

    public static void attach(PhoneControlPlugin attached) {
        plugin = new WeakReference<>(attached);
        // The overlay reads the plugin's state and background flag, so it is refreshed here.
        if (instance != null) instance.refreshFloatingChat();
    }

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
        PhoneControlService service = instance;
        if (service != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) service.refreshFloatingChat();
            else mainHandler.post(service::refreshFloatingChat);
        }
    }

    public static JSONObject phoneStatus(Context context) throws JSONException {
        boolean enabled = isEnabled(context);
        boolean connected = instance != null;
        String message;
        if (!enabled) message = "Phone control is off. The user can turn it on in the app's phone control settings.";
        else if (!connected) message = "Phone control is on but waiting for the user to allow it in Android accessibility settings.";
        else message = "Phone control is ready.";
        return new JSONObject()
                .put("enabled", enabled)
                .put("connected", connected)
                .put("available", enabled && connected)
                .put("screenshotSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                .put("message", message);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        refreshFloatingChat();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (instance == this) instance = null;
        destroyFloatingChat();
    }

    /** Shows or refreshes the floating chat while phone control is on, and removes it otherwise. */
    public void refreshFloatingChat() {
        if (instance != this || !isEnabled(this)) {
            destroyFloatingChat();
            return;
        }
        if (floatingChat == null) floatingChat = new FloatingChatOverlay(this, new TaggedHolder(11, null));
        floatingChat.refresh();
    }

    public void destroyFloatingChat() {
        FloatingChatOverlay overlay = floatingChat;
        floatingChat = null;
        if (overlay != null) overlay.destroy();
    }

    // ---- the phone tools; each completes the future with JSON or an IllegalStateException whose
    // message is the error code ----

    void readScreen(CompletableFuture<JSONObject> future) throws JSONException {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            future.completeExceptionally(new IllegalStateException("NO_ACTIVE_WINDOW"));
            return;
        }
        JSONArray nodes = new JSONArray();
        boolean truncated = collectNodes(root, nodes);
        future.complete(new JSONObject()
                .put("packageName", String.valueOf(root.getPackageName()))
                .put("nodes", nodes)
                .put("truncated", truncated));
    }

    /** Depth first; returns true when the node limit cut the walk short. */
    private static boolean collectNodes(AccessibilityNodeInfo node, JSONArray out) throws JSONException {
        if (node.isVisibleToUser()) {
            CharSequence text = node.getText();
            CharSequence description = node.getContentDescription();
            if (text != null || description != null || node.isClickable() || node.isEditable()) {
                if (out.length() >= MAX_SCREEN_NODES) return true;
                Rect bounds = new Rect();
                node.getBoundsInScreen(bounds);
                out.put(new JSONObject()
                        .put("text", text == null ? "" : text.toString())
                        .put("description", description == null ? "" : description.toString())
                        .put("className", String.valueOf(node.getClassName()))
                        .put("id", node.getViewIdResourceName() == null ? "" : node.getViewIdResourceName())
                        .put("bounds", new JSONArray().put(bounds.left).put(bounds.top).put(bounds.right).put(bounds.bottom))
                        .put("clickable", node.isClickable())
                        .put("editable", node.isEditable())
                        .put("focused", node.isFocused()));
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null && collectNodes(child, out)) return true;
        }
        return false;
    }

    void tap(float x, float y, CompletableFuture<JSONObject> future) throws JSONException {
        Path path = new Path();
        path.moveTo(x, y);
        dispatch(path, TAP_DURATION_MS, future, new JSONObject().put("ok", true).put("x", x).put("y", y));
    }

    void swipe(float x1, float y1, float x2, float y2, long durationMs, CompletableFuture<JSONObject> future) throws JSONException {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        dispatch(path, durationMs, future, new JSONObject().put("ok", true).put("durationMs", durationMs));
    }

    private void dispatch(Path path, long durationMs, CompletableFuture<JSONObject> future, JSONObject done) {
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, durationMs))
                .build();
        boolean accepted = dispatchGesture(gesture, new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription description) {
                future.complete(done);
            }

            @Override
            public void onCancelled(GestureDescription description) {
                future.completeExceptionally(new IllegalStateException("GESTURE_CANCELLED"));
            }
        }, null);
        if (!accepted) future.completeExceptionally(new IllegalStateException("GESTURE_REJECTED"));
    }

    void typeText(String text, CompletableFuture<JSONObject> future) throws JSONException {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo field = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (field == null || !field.isEditable()) {
            future.completeExceptionally(new IllegalStateException("NO_FOCUSED_EDITABLE_FIELD"));
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
            future.completeExceptionally(new IllegalStateException("TYPE_TEXT_FAILED"));
            return;
        }
        future.complete(new JSONObject().put("ok", true).put("length", text.length()));
    }

    /** Opens an app by its package name, or else by the label of one of its launcher entries. */
    void openApp(String packageName, String label, CompletableFuture<JSONObject> future) throws JSONException {
        PackageManager packages = getPackageManager();
        Intent launch = null;
        String appLabel = "";
        if (!packageName.isEmpty()) {
            launch = packages.getLaunchIntentForPackage(packageName);
        } else {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : packages.queryIntentActivities(query, 0)) {
                String entryLabel = String.valueOf(info.loadLabel(packages));
                if (entryLabel.equalsIgnoreCase(label)) {
                    packageName = info.activityInfo.packageName;
                    appLabel = entryLabel;
                    launch = new Intent(query).setClassName(packageName, info.activityInfo.name);
                    break;
                }
            }
        }
        if (launch == null) {
            future.completeExceptionally(new IllegalStateException("APP_NOT_FOUND"));
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launch);
        future.complete(new JSONObject().put("ok", true).put("packageName", packageName).put("label", appLabel));
    }

    void screenshot(CompletableFuture<JSONObject> future) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            future.completeExceptionally(new IllegalStateException("SCREENSHOT_UNSUPPORTED"));
            return;
        }
        takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                try (HardwareBuffer buffer = result.getHardwareBuffer()) {
                    Bitmap wrapped = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                    if (wrapped == null) throw new IllegalStateException("the buffer cannot be read");
                    // A hardware bitmap cannot be compressed; copy it into memory first.
                    Bitmap bitmap = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                    wrapped.recycle();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    future.complete(new JSONObject()
                            .put("mimeType", "image/png")
                            .put("width", bitmap.getWidth())
                            .put("height", bitmap.getHeight())
                            .put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
                    bitmap.recycle();
                } catch (Exception e) {
                    future.completeExceptionally(new IllegalStateException("SCREENSHOT_FAILED: " + e.getMessage(), e));
                }
            }

            @Override
            public void onFailure(int errorCode) {
                future.completeExceptionally(new IllegalStateException("SCREENSHOT_FAILED: error " + errorCode));
            }
        });
    }
}
