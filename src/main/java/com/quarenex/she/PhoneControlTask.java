package com.quarenex.she;

import android.accessibilityservice.GestureDescription;
import android.content.Context;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phone tool call from the gateway, run on PhoneControlService.mainHandler. The future gets
 * the tool's JSON answer, or an IllegalStateException whose message is the error code.
 */
public final class PhoneControlTask implements Runnable {
    /** How long the floating chat stays hidden after a tool finished. */
    static final long ACTION_COOLDOWN_MS = 500;
    private final Context context;
    private final String tool;
    private final JSONObject arguments;
    private final CompletableFuture<JSONObject> future;

    public PhoneControlTask(Context context, String tool, JSONObject arguments, CompletableFuture<JSONObject> future) {
        this.context = context;
        this.tool = tool;
        this.arguments = arguments;
        this.future = future;
    }

    /** The tools with their argument schemas, as an MCP tools/list gives them. */
    public static JSONArray toolList() throws JSONException {
        return new JSONArray()
                .put(tool("phone_status", "Whether phone control is on and connected, and what to do if not.", new JSONObject()))
                .put(tool("phone_read_screen", "Read the active window: each visible node's text, description, class, bounds [left, top, right, bottom], clickable, editable, focused and view id.", new JSONObject()))
                .put(tool("phone_tap", "Tap the screen at a point, in screen pixels.", new JSONObject()
                        .put("x", number("X in pixels from the left"))
                        .put("y", number("Y in pixels from the top")), "x", "y"))
                .put(tool("phone_swipe", "Swipe in a straight line from one point to another, in screen pixels.", new JSONObject()
                        .put("x1", number("Start x")).put("y1", number("Start y"))
                        .put("x2", number("End x")).put("y2", number("End y"))
                        .put("durationMs", number("Duration in milliseconds, default 300")), "x1", "y1", "x2", "y2"))
                .put(tool("phone_type_text", "Replace the text of the focused editable field.", new JSONObject()
                        .put("text", new JSONObject().put("type", "string").put("description", "The text to enter")), "text"))
                .put(tool("phone_open_app", "Open an app by package name or by its launcher label.", new JSONObject()
                        .put("packageName", new JSONObject().put("type", "string").put("description", "Package name, e.g. com.android.settings"))
                        .put("label", new JSONObject().put("type", "string").put("description", "The app's name as the launcher shows it"))))
                .put(tool("phone_screenshot", "Take a PNG screenshot of the screen (Android 11 and up), base64 in data.", new JSONObject()));
    }

    private static JSONObject tool(String name, String description, JSONObject properties, String... required) throws JSONException {
        JSONObject schema = new JSONObject().put("type", "object").put("properties", properties);
        if (required.length > 0) schema.put("required", new JSONArray(required));
        return new JSONObject().put("name", name).put("description", description).put("inputSchema", schema);
    }

    private static JSONObject number(String description) throws JSONException {
        return new JSONObject().put("type", "number").put("description", description);
    }

    @Override
    public void run() {
        // The caller gave up (timed out) before the main thread got here.
        if (future.isDone()) return;
        try {
            runTool();
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
    }

    private void runTool() throws JSONException {
        if (!PhoneControlService.isEnabled(context)) throw new IllegalStateException("PHONE_CONTROL_DISABLED");
        PhoneControlService service = PhoneControlService.instance;
        if (service == null) throw new IllegalStateException("PHONE_CONTROL_NOT_CONNECTED");
        // The floating chat is hidden while the tool works, so it is neither read nor touched.
        FloatingChatOverlay chat = service.floatingChat;
        if (chat != null) {
            chat.holdForAction();
            future.whenComplete((result, error) ->
                    PhoneControlService.mainHandler.post(() -> chat.releaseAfterAction(ACTION_COOLDOWN_MS)));
        }
        switch (tool) {
            case "phone_read_screen":
                service.readScreen(future);
                break;
            case "phone_tap":
                service.tap(coordinate("x"), coordinate("y"), future);
                break;
            case "phone_swipe": {
                long duration = arguments.has("durationMs") ? (long) numberArgument("durationMs") : 300;
                if (duration < 1 || duration > GestureDescription.getMaxGestureDuration())
                    throw new IllegalStateException("INVALID_ARGUMENTS: durationMs must be between 1 and "
                            + GestureDescription.getMaxGestureDuration());
                service.swipe(coordinate("x1"), coordinate("y1"), coordinate("x2"), coordinate("y2"), duration, future);
                break;
            }
            case "phone_type_text": {
                Object text = arguments.opt("text");
                if (!(text instanceof String)) throw new IllegalStateException("INVALID_ARGUMENTS: text must be a string");
                service.typeText((String) text, future);
                break;
            }
            case "phone_open_app": {
                String packageName = arguments.optString("packageName", "").trim();
                String label = arguments.optString("label", "").trim();
                if (packageName.isEmpty() && label.isEmpty())
                    throw new IllegalStateException("INVALID_ARGUMENTS: packageName or label is required");
                service.openApp(packageName, label, future);
                break;
            }
            case "phone_screenshot":
                service.screenshot(future);
                break;
            default:
                throw new IllegalStateException("UNKNOWN_TOOL: " + tool);
        }
    }

    private double numberArgument(String name) {
        Object value = arguments.opt(name);
        if (!(value instanceof Number)) throw new IllegalStateException("INVALID_ARGUMENTS: " + name + " must be a number");
        return ((Number) value).doubleValue();
    }

    /** Gesture paths may not have negative coordinates. */
    private float coordinate(String name) {
        double value = numberArgument(name);
        if (value < 0 || Double.isNaN(value)) throw new IllegalStateException("INVALID_ARGUMENTS: " + name + " must not be negative");
        return (float) value;
    }
}
