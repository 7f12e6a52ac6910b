package com.quarenex.she;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Host part: the screen another app shows while phone control works on it (a text field, a button, a status line). */
public class PhoneScreenActivity extends Activity {
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(this);
        field.setId(android.R.id.edit);
        field.setHint("Message");
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        TextView status = new TextView(this);
        status.setId(android.R.id.text1);
        status.setText("Ready");
        send.setOnClickListener(v -> status.setText("Sent: " + field.getText()));
        // a swipe over the empty part of the screen is reported in the status line
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getY() - downY) > 20)
                status.setText(event.getY() < downY ? "Swiped up" : "Swiped down");
            return true;
        });
        root.addView(field);
        root.addView(send);
        root.addView(status);
        setContentView(root);
    }
}
