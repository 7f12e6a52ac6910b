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
        if (overlay.disabled) {
            return;
        }
        switch (kind) {
            case 0:
                openPanel(overlay);
                break;
            case 1:
                send(overlay);
                break;
            case 2:
                // Only the user's tap resends: the unknown send is dropped and the saved draft goes out
                // again with a new id.
                overlay.cancelPendingSend();
                send(overlay);
                break;
            case 3:
                // Compact mode means the keyboard leaves too little room; hiding it gives the panel its
                // full height back.
                overlay.controller.hideSoftInput();
                break;
            default:
                overlay.collapsePanel();
                break;
        }
    }

    private static void openPanel(FloatingChatOverlay overlay) {
        // A fresh panel each time, so it follows the current screen and language; the draft carries over.
        new ChatPanelView(overlay);
        overlay.inputField.setText(overlay.draftText);
        overlay.lastRenderedItems = "";
        overlay.expanded = true;
        overlay.renderPanel();
        overlay.syncWindow();
        // The page is asked for its newest messages; they arrive through setFloatingChatState.
        PhoneControlPlugin plugin = PhoneControlService.plugin.get();
        if (plugin != null) {
            plugin.refreshFloatingChat();
        }
    }

    private static void send(FloatingChatOverlay overlay) {
        String text = overlay.inputField.getText().toString().trim();
        if (text.isEmpty() || !overlay.sendingMessage.isEmpty()) {
            return;
        }
        overlay.draftText = overlay.inputField.getText().toString();
        String id = UUID.randomUUID().toString();
        PhoneControlPlugin plugin = PhoneControlService.plugin.get();
        boolean accepted = plugin != null
                && plugin.sendFloatingChat(id, text, overlay.conversationId, overlay.chatState.optString("pageId"));
        if (accepted) {
            overlay.failureMessage = "";
            overlay.sendingMessage = id;
            Runnable timeout = () -> overlay.onSendFinished(id, false, true, "");
            overlay.sendTimeoutTask = timeout;
            overlay.mainHandler.postDelayed(timeout, SEND_TIMEOUT_MS);
        } else {
            overlay.failureMessage = overlay.isChinese
                    ? "米拉现在无法接收消息，草稿已保留。"
                    : "Mira can't take messages right now. Your draft is saved.";
        }
        overlay.updateBadge();
        overlay.renderPanel();
    }
}
