/* Stand-in for loading-button's br.com.simplepass.loadingbutton.customViews.CircularProgressButton (not served): while loading it shows an ellipsis and takes no taps. */
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the text changes here; the library morphs the button into a circular spinner.
     */
    public void startAnimation() {
        if (idleText != null) return;
        idleText = getText();
        setText("…");
        setClickable(false);
    }

    public void revertAnimation() {
        if (idleText == null) return;
        setText(idleText);
        idleText = null;
        setClickable(true);
    }
}
