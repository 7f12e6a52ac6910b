package com.quarenex.she;

import org.json.JSONObject;

/** The floating chat's main-looper work: kind 0 scrolls to the newest message, kind 1 refreshes from the plugin. */
public final class ViewUpdateTask implements Runnable {
    public final FloatingChatOverlay overlay;
    public final int kind;

    public ViewUpdateTask(FloatingChatOverlay overlay, int kind) {
        this.overlay = overlay;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // ScrollView.scrollTo clamps to the end of its child, so this lands on the last message.
            overlay.messageScroll.scrollTo(0, overlay.messageList.getHeight());
            return;
        }
        if (overlay.disabled) {
            return;
        }
        PhoneControlPlugin plugin = PhoneControlService.plugin.get();
        boolean ready = plugin != null && plugin.isFloatingChatReady();
        overlay.chatState = ready ? plugin.floatingChatState() : new JSONObject();
        // The chat shows only while the app's page is ready for it and the app is in the background.
        overlay.chatEnabled = ready && plugin.isHostBackground();
        overlay.conversationId = overlay.chatState.optString("sessionKey");
        overlay.updateBadge();
        if (overlay.panelView != null) {
            overlay.renderPanel();
        }
        overlay.syncWindow();
    }
}
