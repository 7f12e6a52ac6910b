/*
 * Robolectric tests drive the floating chat overlay that the phone control service shows while the
 * app is in the background. Each test first runs startInBackground, then reads the overlay from
 * the service's floatingChat field. A send fills inputField and clicks sendButton, and the harness
 * waits for the page's floatingChatSend event. The page then settles that send by calling
 * finishFloatingChatSend with the event's id. Between those calls the tests check which window is
 * attached, what the panel renders, how the send state changes and how the layout follows insets
 * and the keyboard.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingChatTest {
    /**
     * The page state the overlay starts from: s1 and p1 come back in every send event, the title
     * fills the panel header, and the two items become two message rows.
     */
    private static final String STATE = "{\"available\":true,\"sessionKey\":\"s1\",\"pageId\":\"p1\",\"title\":\"Mira\","
            + "\"items\":[{\"role\":\"sent\",\"text\":\"hi\"},{\"role\":\"received\",\"text\":\"hello\"}]}";

    private AppHarness app;
    private FloatingChatOverlay chat;

    /** Phone control on, the service connected, the page's state set and listening, the app in the background. */
    private void startInBackground() throws Exception {
        app = AppHarness.start();
        PhoneControlService.setEnabled(app.activity, true);
        PhoneControlService service = Robolectric.buildService(PhoneControlService.class).create().get();
        service.onServiceConnected();
        app.addListener("PhoneControl", "floatingChatSend");
        assertTrue(app.call("PhoneControl", "setFloatingChatState", STATE).getBoolean("success"));
        // The listener and state are set while the app is in front; pausing moves it to the
        // background, and only then does the bubble attach, as the resume step in the first test
        // confirms.
        app.controller.pause();
        app.idle();
        chat = service.floatingChat;
    }

    /**
     * Down and event times and meta state are all 0; coordinates are in the view's own space, and
     * the event goes straight into the view's touch handling.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Blocks for at most 5000 ms for the page event; its payload carries the new id along with
     * text, sessionKey and pageId.
     */
    private JSONObject sendText(String text) throws Exception {
        chat.inputField.setText(text);
        chat.sendButton.performClick();
        return app.awaitEvent("PhoneControl", "floatingChatSend", 5000);
    }

    /**
     * rest must start with a comma: finish("a", ",\"ok\":true") sends {"id":"a","ok":true}.
     */
    private void finish(String id, String rest) throws Exception {
        assertTrue(app.call("PhoneControl", "finishFloatingChatSend", "{\"id\":\"" + id + "\"" + rest + "}").getBoolean("success"));
    }

    @Test
    public void bubblePanelSendFinishAndDrag() throws Exception {
        startInBackground();
        // Only one overlay window is attached at a time, and attachedView names it; the bubble is
        // added as an accessibility overlay.
        assertSame(chat.bubbleView, chat.attachedView);
        assertTrue(chat.bubbleView.isAttachedToWindow());
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) chat.bubbleView.getLayoutParams()).type);

        // a tap opens the panel with the page's items
        touch(chat.bubbleView, MotionEvent.ACTION_DOWN, 20, 20);
        // A one-pixel move from 20,20 to 21,21 still counts as a tap, unlike the 40-pixel drag
        // further down.
        touch(chat.bubbleView, MotionEvent.ACTION_UP, 21, 21);
        app.idle();
        assertSame(chat.panelView, chat.attachedView);
        assertFalse(chat.bubbleView.isAttachedToWindow());
        assertEquals("Mira", chat.titleView.getText().toString());
        assertEquals(2, chat.messageList.getChildCount());
        assertEquals("hello", ((TextView) chat.messageList.getChildAt(1)).getText().toString());

        // send: the page gets the text, the panel waits; ok clears the draft
        JSONObject event = sendText("open the map");
        assertEquals("open the map", event.getString("text"));
        assertEquals("s1", event.getString("sessionKey"));
        assertEquals("p1", event.getString("pageId"));
        // While a send is in flight the input is locked and the status shows Sending….
        assertFalse(chat.inputField.isEnabled());
        assertEquals("Sending…", chat.statusView.getText().toString());
        // Settling the send with ok clears the draft and unlocks the input.
        finish(event.getString("id"), ",\"ok\":true");
        assertEquals("", chat.inputField.getText().toString());
        assertTrue(chat.inputField.isEnabled());

        // failed: the page's message is shown and the draft kept
        event = sendText("second");
        // A failure's error text replaces the status, the draft stays and the badge shows "!".
        finish(event.getString("id"), ",\"ok\":false,\"error\":\"Mira is offline\"");
        assertEquals("Mira is offline", chat.statusView.getText().toString());
        assertEquals("second", chat.inputField.getText().toString());
        assertEquals("!", chat.badgeView.getText().toString());

        // unknown: retry appears and resends the draft under a new id
        event = sendText("third");
        finish(event.getString("id"), ",\"unknown\":true");
        assertEquals(View.VISIBLE, chat.retryButton.getVisibility());
        assertTrue(chat.statusView.getText().toString().startsWith("Delivery is unknown"));
        chat.retryButton.performClick();
        JSONObject again = app.awaitEvent("PhoneControl", "floatingChatSend", 5000);
        assertEquals("third", again.getString("text"));
        // The retry is a new send, so the page receives a fresh id for the same text.
        assertFalse(again.getString("id").equals(event.getString("id")));
        assertEquals(View.GONE, chat.retryButton.getVisibility());

        // close keeps the draft and brings the bubble back; a drag moves it, clamped, and opens nothing
        chat.inputField.setText("draft");
        // The header row's second child acts as the close control; the draft survives in
        // draftText.
        chat.headerRow.getChildAt(1).performClick();
        assertSame(chat.bubbleView, chat.attachedView);
        assertEquals("draft", chat.draftText);
        int y = chat.bubbleParams.y;
        touch(chat.bubbleView, MotionEvent.ACTION_DOWN, 20, 20);
        // The x clamps from -5000 to the 4dp left margin, while y moves by 60 - 20 = 40 pixels;
        // the release after the move does not open the panel.
        touch(chat.bubbleView, MotionEvent.ACTION_MOVE, -5000, 60);
        touch(chat.bubbleView, MotionEvent.ACTION_UP, -5000, 60);
        app.idle();
        assertSame(chat.bubbleView, chat.attachedView);
        assertEquals(chat.dpToPx(4), chat.bubbleParams.x);
        assertEquals(y + 40, chat.bubbleParams.y);
        assertEquals(chat.dpToPx(4), ((WindowManager.LayoutParams) chat.bubbleView.getLayoutParams()).x);

        // back in the app the chat hides; the plugin's destroy removes it for good
        app.controller.resume();
        app.idle();
        assertNull(chat.attachedView);
        app.controller.pause();
        app.idle();
        assertSame(chat.bubbleView, chat.attachedView);
        // Destroy detaches the overlay and sets disabled, so a later pause would not bring it
        // back.
        app.controller.stop().destroy();
        app.idle();
        assertNull(chat.attachedView);
        assertTrue(chat.disabled);
    }

    @Test
    public void syncWindowShowsOnlyWhenTheChatMayShow() throws Exception {
        startInBackground();
        chat.pendingCount = 1;
        chat.syncWindow();
        assertNull(chat.attachedView);
        chat.pendingCount = 0;
        chat.cooldownUntil = SystemClock.uptimeMillis() + 1000;
        chat.syncWindow();
        assertNull(chat.attachedView);
        chat.cooldownUntil = 0;
        chat.conversationId = "";
        chat.syncWindow();
        assertNull(chat.attachedView);

        // a tool holds the chat away while it acts, and a cooldown keeps it away a little longer
        chat.refresh();
        app.idle();
        assertSame(chat.bubbleView, chat.attachedView);
        // holdForAction detaches at once, and releaseAfterAction(500) keeps the chat away until
        // 500 ms of looper time pass.
        chat.holdForAction();
        assertNull(chat.attachedView);
        chat.releaseAfterAction(500);
        app.idle();
        assertNull(chat.attachedView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(chat.bubbleView, chat.attachedView);

        // a page that stops listening makes the chat not ready
        app.call("PhoneControl", "removeAllListeners", "{}");
        chat.refresh();
        app.idle();
        assertFalse(chat.chatEnabled);
        assertNull(chat.attachedView);

        // a panel the window manager refuses leaves nothing attached and falls back to the bubble
        app.addListener("PhoneControl", "floatingChatSend");
        // Waits, bounded at 5000 ms, for the plugin to report ready again before the refresh.
        app.waitFor(() -> PhoneControlService.plugin.get().isFloatingChatReady(), 5000);
        chat.refresh();
        app.idle();
        // The panel is rebuilt and given a parent; a view that already has a parent cannot be
        // added as a window, so attaching it fails.
        new ChatPanelView(chat);
        new FrameLayout(app.activity).addView(chat.panelView);
        chat.expanded = true;
        chat.syncWindow();
        // syncWindow survives the failure, leaves nothing attached and clears expanded, so the
        // next sync falls back to the bubble.
        assertNull(chat.attachedView);
        assertFalse(chat.expanded);
        chat.syncWindow();
        assertSame(chat.bubbleView, chat.attachedView);
    }

    @Test
    public void sendFinishRules() throws Exception {
        startInBackground();
        chat.bubbleView.performClick();
        JSONObject event = sendText("one");
        String id = event.getString("id");

        // a finish for another message changes nothing
        finish("other", ",\"ok\":true");
        assertEquals(id, chat.sendingMessage);
        assertEquals("one", chat.inputField.getText().toString());

        // no answer in time: delivery unknown, still in flight, the badge warns
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FloatingClickListener.SEND_TIMEOUT_MS));
        assertTrue(chat.deliveryUnknown);
        assertEquals(id, chat.sendingMessage);
        assertNull(chat.sendTimeoutTask);
        assertFalse(chat.sendButton.isEnabled());
        // a late answer still settles it; failed without a message gives the default one
        finish(id, ",\"ok\":false");
        assertFalse(chat.deliveryUnknown);
        assertEquals("", chat.sendingMessage);
        assertEquals("Message was not sent. Your draft is saved.", chat.statusView.getText().toString());
        assertEquals("one", chat.inputField.getText().toString());

        // the page says the chat is not available: the send is refused, the draft kept and no event sent
        int events = app.received.size();
        app.call("PhoneControl", "setFloatingChatState", STATE.replace("\"available\":true", "\"available\":false"));
        app.idle();
        assertFalse(chat.sendButton.isEnabled());
        chat.sendButton.performClick();
        app.idle();
        assertEquals("one", chat.inputField.getText().toString());
        assertEquals("", chat.sendingMessage);
        assertTrue(chat.statusView.getText().toString().startsWith("Mira can't take messages"));
        assertEquals(events + 1, app.received.size());

        // after destroy nothing is settled any more
        chat.sendingMessage = "late";
        // Destroy clears the in-flight id, and after that onSendFinished leaves state alone even
        // for a matching id.
        chat.destroy();
        assertEquals("", chat.sendingMessage);
        chat.sendingMessage = "late";
        chat.onSendFinished("late", true, false, "");
        assertEquals("late", chat.sendingMessage);
    }

    @Test
    public void renderPanelFiltersCutsAndPrioritisesStatus() throws Exception {
        startInBackground();
        // A fresh panel gives renderPanel its views; the state below lacks a title, availability
        // and valid items.
        new ChatPanelView(chat);
        // A system role, an empty text and a non-object are all dropped, so only the placeholder
        // row is shown.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("role", "system").put("text", "skip"))
                .put(new JSONObject().put("role", "sent").put("text", ""))
                .put("not an object");
        chat.chatState = new JSONObject().put("items", items).put("typing", true);
        chat.renderPanel();
        assertEquals("Mira chat", chat.titleView.getText().toString());
        assertEquals(1, chat.messageList.getChildCount());
        assertEquals("Continue your current Mira conversation here.",
                ((TextView) chat.messageList.getChildAt(0)).getText().toString());
        // With typing set and availability missing, the status reads as replying and send stays
        // disabled.
        assertEquals("Mira is replying…", chat.statusView.getText().toString());
        assertFalse(chat.sendButton.isEnabled());

        StringBuilder longText = new StringBuilder();
        while (longText.length() < 7000) longText.append("abcdefghij");
        // 45 short messages plus one long one give 46 valid items; the panel keeps the last 40, so
        // the first row shown is index 6, m6.
        for (int i = 0; i < 45; i++) items.put(new JSONObject().put("role", i % 2 == 0 ? "sent" : "received").put("text", "m" + i));
        items.put(new JSONObject().put("role", "received").put("text", longText));
        chat.chatState.put("available", true);
        chat.failureMessage = "failed";
        chat.renderPanel();
        assertEquals(40, chat.messageList.getChildCount());
        assertEquals("m6", ((TextView) chat.messageList.getChildAt(0)).getText().toString());
        // The 7000-character message is cut to 6001 characters.
        assertEquals(6001, ((TextView) chat.messageList.getChildAt(39)).getText().length());
        // typing is still true, yet failureMessage wins the status line.
        assertEquals("failed", chat.statusView.getText().toString());
        assertTrue(chat.sendButton.isEnabled());
        chat.sendingMessage = "x";
        chat.renderPanel();
        // An in-flight id outranks the failure text and locks both the input and send.
        assertEquals("Sending…", chat.statusView.getText().toString());
        assertFalse(chat.sendButton.isEnabled());
        assertFalse(chat.inputField.isEnabled());
        chat.deliveryUnknown = true;
        chat.renderPanel();
        // Unknown delivery outranks Sending… and shows retry.
        assertTrue(chat.statusView.getText().toString().startsWith("Delivery is unknown"));
        assertEquals(View.VISIBLE, chat.retryButton.getVisibility());
    }

    @Test
    public void panelLayoutFollowsScreenInsetsAndKeyboard() throws Exception {
        startInBackground();
        chat.bubbleView.performClick();
        android.graphics.Rect screen = chat.getScreenBounds();
        WindowManager.LayoutParams params = chat.createPanelLayoutParams();
        int left = chat.dpToPx(12);
        // Width is 360dp capped by 12dp side margins, centred between them; for example, on a
        // 400dp-wide screen it is min(360, 376) = 360dp and x = 12 + 16/2 = 20dp.
        int width = Math.min(chat.dpToPx(360), screen.width() - 2 * left);
        assertEquals(width, params.width);
        assertEquals(left + (screen.width() - 2 * left - width) / 2, params.x);
        assertEquals(chat.dpToPx(32), params.y);
        // Height is 460dp, capped at the screen height minus 40dp; the top sits 32dp down.
        assertEquals(Math.min(chat.dpToPx(460), screen.height() - chat.dpToPx(40)), params.height);

        // the keyboard's top bounds the panel; below 240dp only the input row and expand remain
        chat.imeTop = chat.dpToPx(32 + 8 + 100);
        chat.updateLayout();
        assertEquals(chat.dpToPx(100), ((WindowManager.LayoutParams) chat.panelView.getLayoutParams()).height);
        assertTrue(chat.compactMode);
        assertEquals(View.GONE, chat.messageScroll.getVisibility());
        assertEquals(View.VISIBLE, chat.expandButton.getVisibility());
        assertEquals(1, chat.inputField.getMaxLines());
        // expand hides the keyboard; the panel's next insets find it gone and give back the full height
        InputMethodManager keyboard = app.activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(chat.inputField, 0);
        chat.expandButton.performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Empty insets carry no keyboard, so imeTop drops to 0 and the full height and three input
        // lines return.
        chat.panelView.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0, chat.imeTop);
        assertEquals(params.height, ((WindowManager.LayoutParams) chat.panelView.getLayoutParams()).height);
        assertFalse(chat.compactMode);
        assertEquals(3, chat.inputField.getMaxLines());
        // a keyboard top above the safe top is ignored
        chat.imeTop = chat.dpToPx(10);
        chat.updateLayout();
        assertEquals(params.height, ((WindowManager.LayoutParams) chat.panelView.getLayoutParams()).height);

        // the bubble is pulled back on screen, with room for its size
        chat.bubbleParams.x = 100000;
        chat.bubbleParams.y = -50;
        // x is capped at screen width minus 58dp and y is raised to at least 28dp.
        chat.clampBubblePosition();
        assertEquals(screen.width() - chat.dpToPx(58), chat.bubbleParams.x);
        assertEquals(chat.dpToPx(28), chat.bubbleParams.y);
    }
}
