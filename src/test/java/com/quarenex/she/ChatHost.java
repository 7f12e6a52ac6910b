/*
 * Drives the floating chat overlay that PhoneControlService.instance holds, from one text command.
 * The command checks that the targeted control is reachable, then sends it synthetic touches, a
 * text change or a click. It then calls app.idle() and prints a JSON snapshot of the chat. The
 * reachability check walks from the control up through its parents to the window the chat has
 * attached now. A command aimed at the panel while only the bubble is attached therefore throws
 * IllegalStateException instead of acting on a hidden view.
 */
package com.quarenex.she;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's hand on the floating chat, for the start command: {@code chat tap|type <text>|send|retry|expand|close|
 * drag <dx> <dy>|show}. Each prints what the screen then shows as one JSON line.
 */
public final class ChatHost {
    private ChatHost() {
    }

    /**
     * Fails before any parsing when the service or its chat is absent. The argument is split only
     * at its first run of spaces, so "type hello world" sets the text "hello world" with its inner
     * space kept.
     */
    public static void command(AppHarness app, String argument) {
        FloatingChatOverlay chat = PhoneControlService.instance == null ? null : PhoneControlService.instance.floatingChat;
        if (chat == null) throw new IllegalStateException("no floating chat: phone control is off or the service is not connected");
        String[] parts = argument.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap":
                shown(chat, chat.bubbleView, "bubble");
                // DOWN and UP land on the same point (10, 10) with no MOVE between them, which is
                // what separates a tap from the drag below.
                touch(chat.bubbleView, MotionEvent.ACTION_DOWN, 10, 10);
                touch(chat.bubbleView, MotionEvent.ACTION_UP, 10, 10);
                break;
            case "drag":
                // For "drag 30 -40", DOWN goes to (10, 10), then MOVE and UP both go to (40, -30),
                // so the finger ends offset by exactly dx, dy.
                String[] by = rest.split("\\s+");
                float dx = Float.parseFloat(by[0]);
                float dy = Float.parseFloat(by[1]);
                shown(chat, chat.bubbleView, "bubble");
                touch(chat.bubbleView, MotionEvent.ACTION_DOWN, 10, 10);
                touch(chat.bubbleView, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
                touch(chat.bubbleView, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
                break;
            case "type":
                shown(chat, chat.inputField, "input field").setText(rest);
                break;
            case "send":
                shown(chat, chat.sendButton, "send button").performClick();
                break;
            case "retry":
                shown(chat, chat.retryButton, "retry button").performClick();
                break;
            case "expand":
                shown(chat, chat.expandButton, "expand button").performClick();
                break;
            case "close":
                // The close control is taken as the header row's second child. A missing header
                // row becomes a null view, which shown rejects because the walk ends on null.
                shown(chat, chat.headerRow == null ? null : chat.headerRow.getChildAt(1), "close button").performClick();
                break;
            case "show":
                // No action; only the idle and snapshot below run.
                break;
            default:
                throw new IllegalArgumentException("unknown chat action");
        }
        app.idle();
        System.out.println(describe(chat));
    }

    /** A control the user can reach: visible in the chat window shown now, and enabled; a hidden one is refused. */
    private static <T extends View> T shown(FloatingChatOverlay chat, T view, String what) {
        View shown = view;
        // The walk stops at the attached window, at a parent that is not a View, or at the first
        // view that is not VISIBLE.
        while (shown != null && shown != chat.attachedView && shown.getVisibility() == View.VISIBLE) {
            shown = shown.getParent() instanceof View ? (View) shown.getParent() : null;
        }
        // Passes only if the walk ended exactly on the attached window and that window is itself
        // visible. A button inside a GONE footer stops at the footer, which is not attachedView,
        // so it fails. A null attachedView always fails.
        if (shown == null || shown != chat.attachedView || shown.getVisibility() != View.VISIBLE || !view.isEnabled()) {
            throw new IllegalStateException("the " + what + " is not shown or not enabled");
        }
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the pooled event once dispatch is done, so the view must not keep a reference to
        // it.
        event.recycle();
    }

    private static String describe(FloatingChatOverlay chat) {
        try {
            JSONObject out = new JSONObject().put("host", "chat");
            // "panel" is reported for any attached view that is not the bubble.
            out.put("window", chat.attachedView == null ? "none" : chat.attachedView == chat.bubbleView ? "bubble" : "panel");
            out.put("bubble", new JSONObject().put("x", chat.bubbleParams.x).put("y", chat.bubbleParams.y)
                    .put("badge", chat.badgeView.getVisibility() == View.VISIBLE ? chat.badgeView.getText().toString() : ""));
            if (chat.attachedView != null && chat.attachedView == chat.panelView) {
                JSONArray items = new JSONArray();
                // Each message child is cast to TextView, so any other child type throws
                // ClassCastException.
                for (int i = 0; i < chat.messageList.getChildCount(); i++) {
                    items.put(((TextView) chat.messageList.getChildAt(i)).getText().toString());
                }
                out.put("title", chat.titleView.getText().toString())
                        .put("items", items)
                        .put("status", chat.statusView.getVisibility() == View.VISIBLE ? chat.statusView.getText().toString() : "")
                        .put("input", chat.inputField.getText().toString())
                        .put("sendEnabled", chat.sendButton.isEnabled())
                        .put("retry", chat.retryButton.getVisibility() == View.VISIBLE);
            }
            return out.toString();
        } catch (JSONException e) {
            // Rethrown unchecked so that command can print the snapshot without declaring
            // JSONException.
            throw new IllegalStateException(e);
        }
    }
}
