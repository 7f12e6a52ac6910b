package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {
    private AppHarness app;

    @Before
    public void setUp() {
        app = AppHarness.start();
    }

    @After
    public void tearDown() {
        PhoneHost.disconnect();
        app.controller.pause().stop().destroy();
        app.idle();
    }

    private JSONObject status() throws Exception {
        JSONObject answer = app.call("PhoneControl", "getStatus", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** A phone tool as MyClaw's tool server runs it; the answer's JSON, or the error code. */
    private Object tool(String name, String arguments) throws Exception {
        if (name.equals("phone_status")) return PhoneControlService.phoneStatus(app.activity);
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        PhoneControlService.mainHandler.post(new PhoneControlTask(app.activity, name, new JSONObject(arguments), future));
        app.waitFor(future::isDone, 5000);
        try {
            return future.get();
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
    }

    private JSONObject node(JSONObject screen, String id) throws Exception {
        JSONArray nodes = screen.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("id").equals(id)) return nodes.getJSONObject(i);
        }
        throw new AssertionError("no node " + id + " in " + screen);
    }

    private AlertDialog openControls() {
        ShadowAlertDialog.reset();
        app.send("PhoneControl", "showControls", "{}");
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private JSONObject lastAnswer() {
        return app.received.get(app.received.size() - 1);
    }

    @Test
    public void getStatusFollowsTheSwitchAndTheService() throws Exception {
        JSONObject off = status();
        assertEquals("Phone control", off.getString("label"));
        assertEquals("Off", off.getString("statusLabel"));
        assertFalse(off.getBoolean("available"));
        PhoneControlService.setEnabled(app.activity, true);
        assertEquals("Waiting for accessibility permission", status().getString("statusLabel"));
        PhoneHost.connect();
        JSONObject on = status();
        assertEquals("On", on.getString("statusLabel"));
        assertTrue(on.getBoolean("available"));

        RuntimeEnvironment.setQualifiers("zh-rTW");
        app.controller.configurationChange();
        assertEquals("\u624b\u673a\u63a7\u5236", status().getString("label"));
        assertEquals("\u5df2\u5f00\u542f", status().getString("statusLabel"));
        PhoneHost.disconnect();
        assertEquals("\u7b49\u5f85\u65e0\u969c\u788d\u6388\u6743", status().getString("statusLabel"));
        PhoneControlService.setEnabled(app.activity, false);
        assertEquals("\u5df2\u5173\u95ed", status().getString("statusLabel"));
    }

    @Test
    public void showControlsCancelsAgreesAndTurnsOff() throws Exception {
        AlertDialog dialog = openControls();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertTrue(lastAnswer().getBoolean("success"));
        assertFalse(PhoneControlService.isEnabled(app.activity));

        openControls().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(lastAnswer().getBoolean("success"));
        assertTrue(PhoneControlService.isEnabled(app.activity));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", settings.getAction());

        // dismissed with back: still answered, still on
        openControls().cancel();
        app.idle();
        assertTrue(lastAnswer().getBoolean("success"));
        assertTrue(PhoneControlService.isEnabled(app.activity));

        Button turnOff = openControls().getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, turnOff.getVisibility());
        assertEquals("Turn off", turnOff.getText().toString());
        turnOff.performClick();
        app.idle();
        assertTrue(lastAnswer().getBoolean("success"));
        assertFalse(PhoneControlService.isEnabled(app.activity));
    }

    @Test
    public void agreeWithoutSettingsRejectsAndLeavesTheSwitchOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(PhoneHost.SETTINGS);
        openControls().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        JSONObject answer = lastAnswer();
        assertFalse(answer.getBoolean("success"));
        assertEquals("ACCESSIBILITY_SETTINGS_UNAVAILABLE", answer.getJSONObject("error").getString("message"));
        assertFalse(PhoneControlService.isEnabled(app.activity));
        assertEquals("Off", status().getString("statusLabel"));
    }

    @Test
    public void toolsReadAndActOnTheScreen() throws Exception {
        PhoneControlService.setEnabled(app.activity, true);
        PhoneHost.connect();
        PhoneHost.showScreen();
        JSONObject screen = (JSONObject) tool("phone_read_screen", "{}");
        JSONObject field = node(screen, "android:id/edit");
        assertEquals("android.widget.EditText", field.getString("className"));
        assertTrue(field.getBoolean("editable"));
        JSONObject button = node(screen, "android:id/button1");
        assertTrue(button.getBoolean("clickable"));
        assertFalse(button.getBoolean("editable"));
        assertEquals("Ready", node(screen, "android:id/text1").getString("text"));

        JSONArray box = field.getJSONArray("bounds");
        tool("phone_tap", "{\"x\":" + (box.getInt(0) + box.getInt(2)) / 2 + ",\"y\":" + (box.getInt(1) + box.getInt(3)) / 2 + "}");
        assertEquals(true, ((JSONObject) tool("phone_type_text", "{\"text\":\"hello\"}")).get("ok"));
        box = button.getJSONArray("bounds");
        tool("phone_tap", "{\"x\":" + (box.getInt(0) + box.getInt(2)) / 2 + ",\"y\":" + (box.getInt(1) + box.getInt(3)) / 2 + "}");
        screen = (JSONObject) tool("phone_read_screen", "{}");
        assertEquals("hello", node(screen, "android:id/edit").getString("text"));
        assertEquals("Sent: hello", node(screen, "android:id/text1").getString("text"));

        tool("phone_swipe", "{\"x1\":100,\"y1\":400,\"x2\":100,\"y2\":250,\"durationMs\":200}");
        assertEquals("Swiped up", node((JSONObject) tool("phone_read_screen", "{}"), "android:id/text1").getString("text"));

        JSONObject opened = (JSONObject) tool("phone_open_app", "{\"label\":\"settings\"}");
        assertEquals("com.android.settings", opened.getString("packageName"));
        assertEquals(PhoneHost.SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        tool("phone_open_app", "{\"packageName\":\"com.android.settings\"}");
        assertEquals("com.android.settings", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        assertTrue(((JSONObject) tool("phone_status", "{}")).getBoolean("available"));
        // this host's screenshot buffer cannot be read as a bitmap; a failed capture reports its error code
        assertTrue(String.valueOf(tool("phone_screenshot", "{}")).startsWith("SCREENSHOT_FAILED"));
        shadowOf(PhoneHost.connect()).setTakeScreenshotErrorCode(3);
        assertEquals("SCREENSHOT_FAILED: error 3", tool("phone_screenshot", "{}"));
    }

    @Test
    public void gatewayCallsAPhoneToolThroughTheToolServer() throws Exception {
        PhoneControlService.setEnabled(app.activity, true);
        PhoneHost.connect();
        PhoneHost.showScreen();
        JSONObject started = app.call("MyClaw", "start", "{}");
        assertTrue(started.toString(), started.getBoolean("success"));
        try {
            JSONObject answer = app.call("MyClaw", "gatewayRequest",
                    "{\"path\":\"/api/v1/tools/mcp_android_phone_phone_read_screen\",\"method\":\"POST\",\"body\":{\"arguments\":{}}}");
            assertTrue(answer.toString(), answer.getBoolean("success"));
            JSONObject result = answer.getJSONObject("data").getJSONObject("result");
            assertFalse(result.getBoolean("isError"));
            JSONObject screen = new JSONObject(result.getJSONArray("content").getJSONObject(0).getString("text"));
            assertEquals("Ready", node(screen, "android:id/text1").getString("text"));
        } finally {
            app.call("MyClaw", "stop", "{}");
        }
    }

    @Test
    public void toolsRefuseUntilOnAndConnectedAndTheChatFollowsTheSwitch() throws Exception {
        assertEquals("PHONE_CONTROL_DISABLED", tool("phone_read_screen", "{}"));
        assertFalse(((JSONObject) tool("phone_status", "{}")).getBoolean("enabled"));
        PhoneControlService service = PhoneHost.connect();
        assertEquals("PHONE_CONTROL_DISABLED", tool("phone_tap", "{\"x\":1,\"y\":1}"));
        assertNull(service.floatingChat);
        PhoneControlService.setEnabled(app.activity, true);
        assertNotNull(service.floatingChat);
        assertTrue(((JSONObject) tool("phone_status", "{}")).getBoolean("available"));
        PhoneControlService.setEnabled(app.activity, false);
        assertNull(service.floatingChat);
        PhoneControlService.setEnabled(app.activity, true);
        PhoneHost.disconnect();
        assertNull(service.floatingChat);
        assertNull(PhoneControlService.instance);
        assertEquals("PHONE_CONTROL_NOT_CONNECTED", tool("phone_read_screen", "{}"));
        JSONObject status = (JSONObject) tool("phone_status", "{}");
        assertTrue(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("available"));
    }

    @Test
    public void toolsRejectBadArgumentsAndMissingTargets() throws Exception {
        PhoneControlService.setEnabled(app.activity, true);
        PhoneHost.connect();
        assertEquals("NO_ACTIVE_WINDOW", tool("phone_read_screen", "{}"));
        assertEquals("NO_FOCUSED_EDITABLE_FIELD", tool("phone_type_text", "{\"text\":\"x\"}"));
        PhoneHost.showScreen();
        assertTrue(String.valueOf(tool("phone_tap", "{\"x\":5}")).startsWith("INVALID_ARGUMENTS: y"));
        assertTrue(String.valueOf(tool("phone_tap", "{\"x\":\"5\",\"y\":5}")).startsWith("INVALID_ARGUMENTS: x"));
        assertTrue(String.valueOf(tool("phone_tap", "{\"x\":-1,\"y\":5}")).startsWith("INVALID_ARGUMENTS: x"));
        assertTrue(String.valueOf(tool("phone_swipe", "{\"x1\":1,\"y1\":1,\"x2\":2,\"y2\":2,\"durationMs\":0}")).startsWith("INVALID_ARGUMENTS: durationMs"));
        assertTrue(String.valueOf(tool("phone_type_text", "{}")).startsWith("INVALID_ARGUMENTS: text"));
        assertTrue(String.valueOf(tool("phone_open_app", "{\"label\":\" \"}")).startsWith("INVALID_ARGUMENTS"));
        assertEquals("APP_NOT_FOUND", tool("phone_open_app", "{\"label\":\"No such app\"}"));
        assertEquals("APP_NOT_FOUND", tool("phone_open_app", "{\"packageName\":\"com.example.missing\"}"));
        assertEquals("UNKNOWN_TOOL: phone_fly", tool("phone_fly", "{}"));
        // the button has focus, not an editable field
        PhoneHost.screen.findViewById(android.R.id.button1).setFocusableInTouchMode(true);
        PhoneHost.screen.findViewById(android.R.id.button1).requestFocus();
        assertEquals("NO_FOCUSED_EDITABLE_FIELD", tool("phone_type_text", "{\"text\":\"x\"}"));
        shadowOf(PhoneHost.connect()).setCanDispatchGestures(false);
        assertEquals("GESTURE_REJECTED", tool("phone_tap", "{\"x\":5,\"y\":5}"));
    }
}
