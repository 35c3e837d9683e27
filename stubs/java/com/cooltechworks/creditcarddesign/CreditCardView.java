/* Stand-in for creditcarddesign's com.cooltechworks.creditcarddesign.CreditCardView (not served): a card face with number, name and expiry, and a back with the CVV. */
package com.cooltechworks.creditcarddesign;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CreditCardView extends LinearLayout {
    private final TextView number, name, expiry, cvv;

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(30, 60, 120));
        number = line(context);
        name = line(context);
        expiry = line(context);
        cvv = line(context);
        showFront();
    }

    private TextView line(Context context) {
        TextView line = new TextView(context);
        line.setTextColor(Color.WHITE);
        addView(line);
        return line;
    }

    public void setCardNumber(String text) {
        number.setText(text);
    }

    public void setCardHolderName(String text) {
        name.setText(text);
    }

    public void setCardExpiry(String text) {
        expiry.setText(text);
    }

    public void setCVV(String text) {
        cvv.setText(text);
    }

    public void showFront() {
        show(VISIBLE, GONE);
    }

    /**
     * Swaps visibility at once, with no flip animation, unlike the library's card view, which
     * flips.
     */
    public void showBack() {
        show(GONE, VISIBLE);
    }

    private void show(int front, int back) {
        number.setVisibility(front);
        name.setVisibility(front);
        expiry.setVisibility(front);
        cvv.setVisibility(back);
    }
}
