package com.quarenex.she;

import android.view.View;

import java.util.UUID;

/** The floating chat's buttons: 0 the bubble (opens the panel), 1 send, 2 retry, 3 expand, 4 close. */
public final class FloatingClickListener implements View.OnClickListener {
    /** A send the page has not finished by then turns into delivery unknown. */
    public static final long SEND_TIMEOUT_MS = 30000;

    public final FloatingChatOverlay overlay;
    public final int kind;

    public FloatingClickListener(FloatingChatOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        FloatingChatOverlay o = overlay;
        if (o.disabled) {
            return;
        }
        switch (kind) {
            case 0:
                openPanel(o);
                break;
            case 1:
                send(o);
                break;
            case 2:
                // Only the user's tap resends: the unknown send is dropped and the saved draft goes out
                // again with a new id.
                o.cancelPendingSend();
                send(o);
                break;
            case 3:
                // Compact mode means the keyboard leaves too little room; hiding it gives the panel its
                // full height back.
                o.controller.hideSoftInput();
                break;
            default:
                o.collapsePanel();
                break;
        }
    }

    private static void openPanel(FloatingChatOverlay o) {
        // A fresh panel each time, so it follows the current screen and language; the draft carries over.
        new ChatPanelView(o);
        o.inputField.setText(o.draftText);
        o.lastRenderedItems = "";
        o.expanded = true;
        o.renderPanel();
        o.syncWindow();
        // The page is asked for its newest messages; they arrive through setFloatingChatState.
        PhoneControlPlugin plugin = PhoneControlService.plugin.get();
        if (plugin != null) {
            plugin.refreshFloatingChat();
        }
    }

    private static void send(FloatingChatOverlay o) {
        String text = o.inputField.getText().toString().trim();
        if (text.isEmpty() || !o.sendingMessage.isEmpty()) {
            return;
        }
        o.draftText = o.inputField.getText().toString();
        String id = UUID.randomUUID().toString();
        PhoneControlPlugin plugin = PhoneControlService.plugin.get();
        boolean accepted = plugin != null
                && plugin.sendFloatingChat(id, text, o.conversationId, o.chatState.optString("pageId"));
        if (accepted) {
            o.failureMessage = "";
            o.sendingMessage = id;
            Runnable timeout = () -> o.onSendFinished(id, false, true, "");
            o.sendTimeoutTask = timeout;
            o.mainHandler.postDelayed(timeout, SEND_TIMEOUT_MS);
        } else {
            o.failureMessage = o.isChinese
                    ? "米拉现在无法接收消息，草稿已保留。"
                    : "Mira can't take messages right now. Your draft is saved.";
        }
        o.updateBadge();
        o.renderPanel();
    }
}
