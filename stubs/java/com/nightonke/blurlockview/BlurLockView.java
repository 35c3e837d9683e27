/* Stand-in for com.nightonke.blurlockview.BlurLockView (not served): a title over a digit pad; four digits typed go to the listener as correct or incorrect. */
package com.nightonke.blurlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BlurLockView extends LinearLayout {
    public interface OnPasswordInputListener {
        void correct(String inputPassword);

        void incorrect(String inputPassword);

        void input(String inputPassword);
    }

    private static final int PASSWORD_LENGTH = 4;
    private final TextView title;
    private final Button left, right;
    private String correctPassword, typed = "";
    private OnPasswordInputListener listener;

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        addView(title);
        left = new Button(context);
        right = new Button(context);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", null};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            Button key = i == 9 ? left : i == 11 ? right : new Button(context);
            if (keys[i] != null) {
                key.setText(keys[i]);
                key.setOnClickListener(this::type);
            }
            row.addView(key);
        }
    }

    private void type(View key) {
        typed += ((Button) key).getText();
        if (listener != null) listener.input(typed);
        if (typed.length() < PASSWORD_LENGTH) return;
        String entered = typed;
        typed = "";
        if (listener == null) return;
        if (entered.equals(correctPassword)) listener.correct(entered);
        else listener.incorrect(entered);
    }

    public void setType(Password type, boolean animate) {
    }

    public void setRightButton(String text) {
        right.setText(text);
    }

    public void setLeftButton(String text) {
        left.setText(text);
    }

    /**
     * Nothing is blurred in this stub, while the library's view draws a blurred copy of the given
     * view behind its pad.
     */
    public void setBlurredView(View blurredView) {
    }

    public void setOverlayColor(int color) {
        // Translucent, so the blurred view behind shows through.
        setBackgroundColor((color & 0x00FFFFFF) | 0xB0000000);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setCorrectPassword(String correctPassword) {
        this.correctPassword = correctPassword;
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.listener = listener;
    }
}
