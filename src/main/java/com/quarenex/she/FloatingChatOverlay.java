/*
 * Shows a chat overlay as either a draggable round bubble or an expanded panel, each added as an
 * accessibility-overlay window through the WindowManager, with attachedView recording the one
 * currently shown. syncWindow decides which window, if any, should be attached, using chatEnabled,
 * conversationId, pendingCount and cooldownUntil, while holdForAction and releaseAfterAction
 * bracket tool actions to hide it. The panel's size and position come from
 * createPanelLayoutParams, which combines screen bounds, bar and cutout insets and the keyboard,
 * and applyHeightLayout switches to a compact layout when little height remains. The send fields
 * are shared by onSendFinished, renderPanel and updateBadge, which turn them into status text,
 * button state and the bubble badge.
 */
package com.quarenex.she;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.compat.TaggedHolder;

import com.quarenex.she.epic.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FloatingChatOverlay {
    /**
     * Sizes are in density-independent pixels and are converted with dpToPx where they are used;
     * clampBubblePosition also relies on BUBBLE_SIZE_DP to keep the whole bubble on screen.
     */
    private static final int BUBBLE_SIZE_DP = 54;
    private static final int BUBBLE_MARGIN_DP = 8;
    /**
     * Upper limits only: createPanelLayoutParams shrinks the panel below these when the safe area
     * is smaller.
     */
    private static final int PANEL_MAX_WIDTH_DP = 360;
    private static final int PANEL_MAX_HEIGHT_DP = 460;

    public final PhoneControlService service;
    public final TaggedHolder controller;
    public final WindowManager windowManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final boolean isChinese;
    public final FrameLayout bubbleView;
    public final TextView badgeView;
    public final WindowManager.LayoutParams bubbleParams;
    /**
     * Stable insets, widened by cutout safe insets, cached by updateInsets before Android R;
     * createPanelLayoutParams starts from these and replaces them on R and later.
     */
    public final Rect systemInsets = new Rect();
    public ChatPanelView panelView;
    /**
     * The window currently added to the WindowManager, either bubbleView or panelView, or null;
     * adds happen in syncWindow and removals in detachWindow, which keeps this in step.
     */
    public ViewGroup attachedView;
    public LinearLayout headerRow;
    public TextView titleView;
    public EditText inputField;
    public Button sendButton;
    public Button retryButton;
    public LinearLayout messageList;
    public ScrollView messageScroll;
    public TextView statusView;
    public Button expandButton;
    /**
     * Latest chat snapshot; renderPanel reads title, items, status, typing and available from it,
     * and updateBadge reads typing, falling back to defaults when a key is missing.
     */
    public JSONObject chatState = new JSONObject();
    public boolean chatEnabled;
    public String conversationId = "";
    /**
     * Uptime in milliseconds before which syncWindow keeps both windows detached; it is set by
     * releaseAfterAction.
     */
    public long cooldownUntil;
    public String draftText = "";
    /**
     * Id of the message in flight, or empty when none; onSendFinished ignores results for any
     * other id, and a non-empty value disables both input and send.
     */
    public String sendingMessage = "";
    public String failureMessage = "";
    public boolean deliveryUnknown;
    /**
     * Number of holdForAction calls not yet matched by releaseAfterAction; any positive value
     * keeps the chat hidden.
     */
    public int pendingCount;
    public Runnable sendTimeoutTask;
    /**
     * JSON text of the items last drawn, compared in renderPanel so the message list is rebuilt
     * only when the items change.
     */
    public String lastRenderedItems = "";
    /**
     * Screen y of the keyboard's top edge; createPanelLayoutParams applies it only when it lies
     * below the safe top, so a value of 0 has no effect.
     */
    public int imeTop;
    public boolean compactMode;
    public boolean expanded;
    public boolean disabled;
    /**
     * A single shared instance, so refresh and releaseAfterAction can remove a pending post before
     * posting it again.
     */
    public final ViewUpdateTask refreshTask = new ViewUpdateTask(this, 1);

    /**
     * Builds only the bubble window; panelView and its child views are not set here, and the
     * methods that read them run only once the panel exists.
     */
    public FloatingChatOverlay(PhoneControlService service, TaggedHolder controller) {
        this.service = service;
        this.controller = controller;
        this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        Locale locale = service.getResources().getConfiguration().getLocales().get(0);
        // Only the first configured locale is checked, and any language other than zh gets the
        // English strings.
        this.isChinese = locale.getLanguage().equals("zh");

        bubbleView = new FrameLayout(service);
        bubbleView.setElevation(dpToPx(8));
        bubbleView.setBackground(createRoundedBackground(Color.WHITE, 28));
        bubbleView.setContentDescription(isChinese
                ? "米拉悬浮聊天，拖动可移动"
                : "Mira floating chat; drag to move");
        ImageView iconView = new ImageView(service);
        iconView.setImageResource(R.mipmap.ic_launcher_round);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setBackground(createRoundedBackground(Color.WHITE, 26));
        iconView.setClipToOutline(true);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The 2 dp inset leaves a ring of the bubble's white background around the clipped icon.
        iconParams.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        bubbleView.addView(iconView, iconParams);

        badgeView = new TextView(service);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(12);
        badgeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Hidden until updateBadge finds a warning or a send or reply in progress.
        badgeView.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                dpToPx(18),
                dpToPx(18),
                Gravity.TOP | Gravity.RIGHT
        );
        bubbleView.addView(badgeView, badgeParams);

        int bubbleSize = dpToPx(BUBBLE_SIZE_DP);
        bubbleParams = createLayoutParams(bubbleSize, bubbleSize, false);
        Rect screenBounds = getScreenBounds();
        // Starts near the right edge: on a 1080 px wide screen at density 2.75, 68 dp is 187 px,
        // so x is 893; the 8 dp floor matters only on very narrow screens.
        bubbleParams.x = Math.max(dpToPx(BUBBLE_MARGIN_DP), screenBounds.width() - dpToPx(68));
        // One third of the way down the screen, but never higher than 72 dp from the top.
        bubbleParams.y = Math.max(dpToPx(72), screenBounds.height() / 3);
        bubbleView.setOnClickListener(new FloatingClickListener(this, 0));
        bubbleView.setOnTouchListener(new FloatingTouchListener(this));
    }

    // The expanded panel takes focus for text input; the bubble never does.
    public static WindowManager.LayoutParams createLayoutParams(int width, int height, boolean focusable) {
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach whatever lies behind it, so
        // the overlay blocks only its own area.
        int flags = focusable
                ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                : WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (!focusable) {
            // Without focus, key events and the soft keyboard stay with the app underneath the
            // bubble.
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        // TYPE_ACCESSIBILITY_OVERLAY is a window type that only an accessibility service may add,
        // so this window must be added with the service's WindowManager.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT
        );
        // Top-left gravity makes x and y absolute pixel offsets from the screen's top-left corner,
        // which is what clampBubblePosition and createPanelLayoutParams compute.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The keyboard is not raised automatically when the panel gains focus; it appears only
        // when the input field asks for it.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        if (focusable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Letting the panel extend into the cutout area means the cutout must be avoided by
            // hand, which createPanelLayoutParams does through the cutout insets.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.setTitle("Mira floating chat");
        return params;
    }

    public final GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radius));
        return drawable;
    }

    public final Button createButton(String text) {
        Button button = new Button(service);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(-9943345);
        // TextView's minimum width and View's minimum width are separate limits, so both are
        // cleared to let short labels produce narrow buttons.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    public final TextView createTextView(int textSize, int textColor) {
        TextView view = new TextView(service);
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        return view;
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel: 54 dp at density 2.625 is 141.75, which gives 142.
        return Math.round(dp * service.getResources().getDisplayMetrics().density);
    }

    public final Rect getScreenBounds() {
        // On R and later the current window bounds are used; older versions fall back to the real
        // size of the default display, including system bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            return metrics.getBounds();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Keeps the whole bubble on screen with a 4 dp side margin and a 28 dp top and bottom margin;
     * at width 1080 and density 3, maxX is 1080 - 174 = 906, so a dragged x of 1000 becomes 906
     * and -20 becomes 12, and if the screen is narrower than the bubble the minimum margin wins.
     */
    public final void clampBubblePosition() {
        Rect screenBounds = getScreenBounds();
        int margin = dpToPx(4);
        int maxX = screenBounds.width() - dpToPx(BUBBLE_SIZE_DP + 4);
        bubbleParams.x = Math.max(margin, Math.min(bubbleParams.x, maxX));
        int minY = dpToPx(28);
        int maxY = screenBounds.height() - dpToPx(BUBBLE_SIZE_DP + 28);
        bubbleParams.y = Math.max(minY, Math.min(bubbleParams.y, maxY));
    }

    // Before Android R the insets are cached here; newer versions read them from the window metrics.
    public static void updateInsets(FloatingChatOverlay overlay, WindowInsets insets) {
        Rect rect = overlay.systemInsets;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            rect.set(
                    insets.getStableInsetLeft(),
                    insets.getStableInsetTop(),
                    insets.getStableInsetRight(),
                    insets.getStableInsetBottom()
            );
            // Taking the larger value per side keeps the panel clear of both the system bars and
            // the notch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                rect.left = Math.max(rect.left, cutout.getSafeInsetLeft());
                rect.top = Math.max(rect.top, cutout.getSafeInsetTop());
                rect.right = Math.max(rect.right, cutout.getSafeInsetRight());
                rect.bottom = Math.max(rect.bottom, cutout.getSafeInsetBottom());
            }
        }
        // Runs on every Android version, so each inset change recomputes the panel's size and
        // position.
        overlay.updateLayout();
    }

    /**
     * Computes a centred panel inside the safe area; on a 1080x2400 screen at density 3 with a top
     * inset of 90 and bottom of 60 and no keyboard, safeLeft is 36 and safeRight 1044, the width
     * is min(1080, 1008) = 1008, safeTop is 90 + 24 = 114 and safeBottom 2400 - 60 - 24 = 2316, so
     * the height is min(1380, 2202) = 1380 and x is 36.
     */
    public final WindowManager.LayoutParams createPanelLayoutParams() {
        Rect screenBounds = getScreenBounds();
        Rect effectiveInsets = new Rect(systemInsets);
        int imeBottom = 0;
        // On R and later the insets are read fresh from the window metrics and fully replace the
        // cached systemInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            screenBounds = metrics.getBounds();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets barInsets = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            effectiveInsets.set(barInsets.left, barInsets.top,
                    barInsets.right, barInsets.bottom);
            // The keyboard's height counts only while the keyboard is actually showing.
            if (windowInsets.isVisible(WindowInsets.Type.ime())) {
                imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
            }
        }
        int horizontalMargin = dpToPx(12);
        int margin = dpToPx(8);
        int safeLeft = screenBounds.left + effectiveInsets.left + horizontalMargin;
        int safeRight = screenBounds.right - effectiveInsets.right - horizontalMargin;
        // Reserves at least 24 dp at the top even when no top inset is reported.
        int safeTop = screenBounds.top + Math.max(effectiveInsets.top, dpToPx(24)) + margin;
        // Whichever is taller, the bottom bar or the keyboard, bounds the panel from below.
        int safeBottom = screenBounds.bottom - Math.max(effectiveInsets.bottom, imeBottom) - margin;
        // imeTop can pull the bottom edge higher still, but only when it lies below the safe top,
        // so a stale or zero value cannot invert the area.
        if (imeTop > safeTop) {
            safeBottom = Math.min(safeBottom, imeTop - margin);
        }
        // The floor of 1 keeps both dimensions positive when the safe area collapses, as on a very
        // small window with the keyboard open.
        int panelWidth = Math.max(1, Math.min(dpToPx(PANEL_MAX_WIDTH_DP), safeRight - safeLeft));
        int panelHeight = Math.max(1, Math.min(dpToPx(PANEL_MAX_HEIGHT_DP), safeBottom - safeTop));
        WindowManager.LayoutParams params = createLayoutParams(panelWidth, panelHeight, true);
        params.x = safeLeft + Math.max(0, (safeRight - safeLeft - params.width) / 2);
        params.y = safeTop;
        return params;
    }

    /**
     * Below 240 dp the header and message list are hidden, the input shrinks to one line, and the
     * expand button appears instead.
     */
    public final void applyHeightLayout(int height) {
        compactMode = height < dpToPx(240);
        headerRow.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        messageScroll.setVisibility(compactMode ? View.GONE : View.VISIBLE);
        expandButton.setVisibility(compactMode ? View.VISIBLE : View.GONE);
        statusView.setVisibility(!compactMode && statusView.length() > 0 ? View.VISIBLE : View.GONE);
        int maxLines = compactMode ? 1 : 3;
        // Setting the line count only when it changes avoids requesting a relayout of the input on
        // every call.
        if (inputField.getMaxLines() != maxLines) {
            inputField.setMaxLines(maxLines);
        }
    }

    public final void updateLayout() {
        // Runs only while the panel is the attached window; the bubble is positioned separately.
        if (disabled || attachedView != panelView) {
            return;
        }
        WindowManager.LayoutParams current = (WindowManager.LayoutParams) panelView.getLayoutParams();
        WindowManager.LayoutParams next = createPanelLayoutParams();
        // The height layout is applied even when the window parameters end up unchanged, so the
        // compact state always matches the current height.
        applyHeightLayout(next.height);
        // Skips the window update when nothing moved, since updateLayout runs on every inset
        // change.
        if (current.width == next.width && current.height == next.height && current.x == next.x && current.y == next.y) {
            return;
        }
        try {
            windowManager.updateViewLayout(panelView, next);
        } catch (RuntimeException ignored) {
            // If the update fails the panel is detached; expanded stays true, so a later
            // syncWindow finds nothing attached and adds the panel again.
            detachWindow();
        }
    }

    /**
     * Clears only the in-flight state; failureMessage and the draft are left untouched.
     */
    public final void cancelPendingSend() {
        Runnable task = sendTimeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        sendTimeoutTask = null;
        sendingMessage = "";
        deliveryUnknown = false;
    }

    public final void collapsePanel() {
        if (expanded) {
            EditText input = inputField;
            if (input != null) {
                // The typed text is kept in draftText so it survives the panel being removed.
                draftText = input.getText().toString();
                InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                }
                inputField.clearFocus();
            }
        }
        expanded = false;
        if (attachedView == panelView) {
            detachWindow();
        }
        // With expanded now false, syncWindow attaches the bubble if the chat is otherwise allowed
        // to show.
        syncWindow();
    }

    public final void onSendFinished(String messageId, boolean delivered, boolean unknown, String error) {
        // Results for an earlier or unknown message id, or arriving when nothing is being sent,
        // are dropped.
        if (disabled || sendingMessage.isEmpty() || !sendingMessage.equals(messageId)) {
            return;
        }
        if (!delivered && unknown) {
            // Stop waiting but keep the message marked as in flight until the user checks the chat.
            Runnable task = sendTimeoutTask;
            if (task != null) {
                mainHandler.removeCallbacks(task);
            }
            sendTimeoutTask = null;
            deliveryUnknown = true;
            updateBadge();
            if (expanded) {
                renderPanel();
            }
            return;
        }
        cancelPendingSend();
        // A delivered message clears the draft and any earlier failure; a failed one keeps the
        // draft and records the error, falling back to a default message when the error is empty.
        if (delivered) {
            draftText = "";
            if (inputField != null) {
                inputField.setText("");
            }
            failureMessage = "";
        } else {
            // error must not be null here, because isEmpty is called on it directly.
            failureMessage = error.isEmpty()
                    ? (isChinese ? "消息未发送，草稿已保留。" : "Message was not sent. Your draft is saved.")
                    : error;
        }
        updateBadge();
        if (expanded) {
            renderPanel();
        }
    }

    // Attaches the bubble or the panel, whichever fits the current state, or hides both.
    public final void syncWindow() {
        if (disabled) {
            return;
        }
        // Any one of these conditions hides both windows: chat turned off, no conversation, a tool
        // action pending, or the cooldown not yet over.
        if (!chatEnabled || conversationId.isEmpty() || pendingCount > 0 || SystemClock.uptimeMillis() < cooldownUntil) {
            detachWindow();
            return;
        }
        ViewGroup target = expanded ? panelView : bubbleView;
        if (target == attachedView) {
            return;
        }
        // The other window is removed first, so the bubble and the panel are never attached
        // together.
        detachWindow();
        try {
            WindowManager.LayoutParams params = expanded ? createPanelLayoutParams() : bubbleParams;
            if (!expanded) {
                // Clamping changes bubbleParams in place, so a position saved for an earlier
                // screen size is pulled back on screen before the bubble is re-added.
                clampBubblePosition();
            } else {
                // The compact or full layout is set before adding, so the panel's first frame
                // already matches its height.
                applyHeightLayout(params.height);
            }
            windowManager.addView(target, params);
            attachedView = target;
            if (expanded) {
                panelView.requestApplyInsets();
            }
        } catch (RuntimeException e) {
            // After a failed add nothing is attached and the state falls back to collapsed, so the
            // next syncWindow tries the bubble instead.
            attachedView = null;
            expanded = false;
        }
    }

    public final void detachWindow() {
        ViewGroup view = attachedView;
        if (view == null) {
            return;
        }
        try {
            // removeViewImmediate takes the view out synchronously, so attachedView can be cleared
            // safely and the view added again right away.
            windowManager.removeViewImmediate(view);
        } catch (RuntimeException ignored) {
            // The view may already have been removed by the system.
        }
        // Cleared even when removal threw, so a failed removal cannot block later attaches.
        attachedView = null;
    }

    public final void renderPanel() {
        titleView.setText(chatState.optString("title", isChinese ? "米拉聊天" : "Mira chat"));
        JSONArray items = chatState.optJSONArray("items");
        // The items are compared as serialized JSON text, so any change in content triggers a full
        // rebuild.
        String itemsJson = items == null ? "[]" : items.toString();
        if (!itemsJson.equals(lastRenderedItems)) {
            int contentHeight = messageList.getHeight();
            int visibleBottom = messageScroll.getScrollY() + messageScroll.getHeight();
            // Measured before the rebuild: within 40 dp of the bottom counts as at the bottom, so
            // with content 2000 px, scrollY 1200 and height 700 at density 3, 2000 <= 1900 + 120
            // holds.
            boolean atBottom = contentHeight <= visibleBottom + dpToPx(40);
            messageList.removeAllViews();
            if (items != null) {
                // Only the latest 40 messages are shown.
                for (int index = Math.max(0, items.length() - 40); index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    String role = item.optString("role");
                    // Items with any other role, or with empty text, are skipped and leave no row.
                    if (!role.equals("sent") && !role.equals("received")) {
                        continue;
                    }
                    String text = item.optString("text", "");
                    if (text.isEmpty()) {
                        continue;
                    }
                    // Very long messages are cut to 6000 characters plus an ellipsis.
                    if (text.length() > 6000) {
                        text = text.substring(0, 6000) + "…";
                    }
                    boolean sent = role.equals("sent");
                    TextView messageView = createTextView(14, -13621697);
                    messageView.setText(text);
                    messageView.setTextIsSelectable(true);
                    messageView.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
                    messageView.setBackground(createRoundedBackground(sent ? -1647365 : Color.WHITE, 12));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Sent messages align to the end and received ones to the start, each with a
                    // 24 dp gap on the opposite side.
                    params.gravity = sent ? Gravity.END : Gravity.START;
                    params.setMargins(sent ? dpToPx(24) : 0, dpToPx(4), sent ? 0 : dpToPx(24), dpToPx(4));
                    messageList.addView(messageView, params);
                }
            }
            // The placeholder also appears when every item was filtered out, not only when the
            // list is empty.
            if (messageList.getChildCount() == 0) {
                TextView placeholder = createTextView(14, -7766631);
                placeholder.setText(isChinese ? "这里会继续当前米拉会话。"
                        : "Continue your current Mira conversation here.");
                placeholder.setPadding(dpToPx(6), dpToPx(12), dpToPx(6), dpToPx(12));
                messageList.addView(placeholder);
            }
            lastRenderedItems = itemsJson;
            if (atBottom) {
                // The follow-up task is posted only when the view was at the bottom before the
                // rebuild, so reading older messages is not interrupted.
                messageScroll.post(new ViewUpdateTask(this, 0));
            }
        }
        String status = chatState.optString("status", "");
        // Status priority: unknown delivery, then sending, then a failure, then typing, and
        // otherwise the status string from chatState.
        if (deliveryUnknown) {
            status = isChinese
                    ? "送达状态未知，请先查看聊天记录；草稿已保留，不会自动重发。"
                    : "Delivery is unknown. Check the chat before retrying. Your draft is saved; it will not resend automatically.";
        } else if (!sendingMessage.isEmpty()) {
            status = isChinese ? "正在发送…" : "Sending…";
        } else if (!failureMessage.isEmpty()) {
            status = failureMessage;
        } else if (chatState.optBoolean("typing")) {
            status = isChinese ? "米拉正在回复…" : "Mira is replying…";
        }
        statusView.setText(status);
        statusView.setVisibility(!compactMode && !status.isEmpty() ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(deliveryUnknown ? View.VISIBLE : View.GONE);
        inputField.setEnabled(sendingMessage.isEmpty());
        // Sending also needs the chat to report itself available and a conversation id to exist.
        sendButton.setEnabled(sendingMessage.isEmpty() && chatState.optBoolean("available") && !conversationId.isEmpty());
    }

    public final void updateBadge() {
        // A warning outranks activity, so the badge shows "!" whenever a delivery problem exists,
        // even during a reply.
        boolean warning = deliveryUnknown || !failureMessage.isEmpty();
        boolean busy = !sendingMessage.isEmpty() || chatState.optBoolean("typing");
        badgeView.setVisibility(!warning && !busy ? View.GONE : View.VISIBLE);
        badgeView.setText(warning ? "!" : "…");
        badgeView.setBackground(createRoundedBackground(warning ? -3916469 : -9943345, 9));
        // The description is rebuilt from the base text each time, so suffixes never pile up
        // across calls.
        String description = isChinese
                ? "米拉悬浮聊天，拖动可移动"
                : "Mira floating chat; drag to move";
        if (warning) {
            description = description.concat(isChinese ? "，请打开查看发送状态"
                    : "; open to check delivery status");
        } else if (busy) {
            description = description.concat(isChinese ? "，正在发送或回复" : "; sending or replying");
        }
        bubbleView.setContentDescription(description);
    }

    // Re-reads the plugin's state on the main looper; repeated calls before it runs collapse into one.
    public final void refresh() {
        if (disabled) {
            return;
        }
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    // Hides the chat while a phone tool acts on the screen, so it is neither read nor touched.
    public final void holdForAction() {
        // Holds nest: each call adds one, and the chat stays hidden until every hold is released.
        pendingCount++;
        syncWindow();
    }

    // Shows the chat again once no tool is acting and the cooldown has passed.
    public final void releaseAfterAction(long cooldownMs) {
        // The count never drops below zero, so an unmatched release cannot undo a later hold.
        pendingCount = Math.max(0, pendingCount - 1);
        // Each release restarts the cooldown from now rather than extending the earlier one.
        cooldownUntil = SystemClock.uptimeMillis() + cooldownMs;
        mainHandler.removeCallbacks(refreshTask);
        // Any earlier pending refresh is replaced by one that runs once this cooldown has passed.
        mainHandler.postDelayed(refreshTask, cooldownMs);
    }

    // Removes every window and stops all work; the overlay stays inert afterwards.
    public final void destroy() {
        mainHandler.removeCallbacks(refreshTask);
        cancelPendingSend();
        detachWindow();
        // disabled is set last; from then on syncWindow, updateLayout, refresh and onSendFinished
        // return immediately.
        disabled = true;
    }
}
