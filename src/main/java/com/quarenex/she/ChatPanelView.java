package com.quarenex.she;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The floating chat's expanded panel: a header row with the title and close, the messages in a scroll
 * view, a status line, and the input row with send, retry and expand. Building it points the overlay's
 * view fields (and its soft-input controller) at the new views.
 */
public final class ChatPanelView extends LinearLayout {
    public final FloatingChatOverlay overlay;

    public ChatPanelView(FloatingChatOverlay overlay) {
        super(overlay.service);
        this.overlay = overlay;
        boolean zh = overlay.isChinese;
        setOrientation(VERTICAL);
        setPadding(overlay.dpToPx(12), overlay.dpToPx(6), overlay.dpToPx(12), overlay.dpToPx(10));
        setElevation(overlay.dpToPx(12));
        setBackground(overlay.createRoundedBackground(-657929, 18));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = overlay.createTextView(16, -13621697);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button close = overlay.createButton(zh ? "收起" : "Close");
        close.setOnClickListener(new FloatingClickListener(overlay, 4));
        header.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        scroll.addView(list, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        TextView status = overlay.createTextView(12, -7766631);
        status.setPadding(0, overlay.dpToPx(4), 0, overlay.dpToPx(4));
        status.setVisibility(GONE);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(getContext());
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText input = new EditText(getContext());
        input.setTextSize(14);
        input.setHint(zh ? "给米拉发消息" : "Message Mira");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(3);
        inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button expand = overlay.createButton(zh ? "展开" : "Expand");
        expand.setOnClickListener(new FloatingClickListener(overlay, 3));
        expand.setVisibility(GONE);
        inputRow.addView(expand);
        Button retry = overlay.createButton(zh ? "重试" : "Retry");
        retry.setOnClickListener(new FloatingClickListener(overlay, 2));
        retry.setVisibility(GONE);
        inputRow.addView(retry);
        Button send = overlay.createButton(zh ? "发送" : "Send");
        send.setOnClickListener(new FloatingClickListener(overlay, 1));
        inputRow.addView(send);
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        overlay.panelView = this;
        overlay.headerRow = header;
        overlay.titleView = title;
        overlay.messageScroll = scroll;
        overlay.messageList = list;
        overlay.statusView = status;
        overlay.inputField = input;
        overlay.expandButton = expand;
        overlay.retryButton = retry;
        overlay.sendButton = send;
        // The soft-input controller works on the input field of the current panel.
        overlay.controller.value = input;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The visible frame ends at the keyboard's top while one is shown; 0 when it reaches the screen's
        // bottom.
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int screenBottom = overlay.getScreenBounds().bottom;
        overlay.imeTop = visible.bottom > 0 && visible.bottom < screenBottom ? visible.bottom : 0;
        FloatingChatOverlay.updateInsets(overlay, insets);
        return super.onApplyWindowInsets(insets);
    }
}
