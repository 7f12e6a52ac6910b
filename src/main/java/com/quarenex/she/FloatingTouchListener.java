package com.quarenex.she;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Drags the bubble across the screen, kept on screen; a touch that does not move past the slop is a tap. */
public final class FloatingTouchListener implements View.OnTouchListener {
    public final FloatingChatOverlay overlay;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;

    public FloatingTouchListener(FloatingChatOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = overlay.bubbleParams.x;
                startY = overlay.bubbleParams.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                overlay.bubbleParams.x = startX + Math.round(dx);
                overlay.bubbleParams.y = startY + Math.round(dy);
                overlay.clampBubblePosition();
                if (overlay.attachedView == overlay.bubbleView) {
                    try {
                        overlay.windowManager.updateViewLayout(overlay.bubbleView, overlay.bubbleParams);
                    } catch (RuntimeException ignored) {
                        // The window went away mid-drag; the next sync places it again.
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    view.performClick();
                }
                dragging = false;
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
