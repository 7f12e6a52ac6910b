package com.quarenex.she;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Work posted to a view; kind 2 shows the soft keyboard for it. */
public class ViewTask implements Runnable {
    private final View target;
    private final int kind;

    public ViewTask(View target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            ((InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(target, 0);
        }
    }
}
