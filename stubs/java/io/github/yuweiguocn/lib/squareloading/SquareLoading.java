/* Stand-in for io.github.yuweiguocn.lib.squareloading.SquareLoading (not served): a still row of three squares, the middle one darker. */
package io.github.yuweiguocn.lib.squareloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SquareLoading extends View {
    private final Paint paint = new Paint();

    public SquareLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth() / 3f, getHeight());
        for (int i = 0; i < 3; i++) {
            paint.setColor(i == 1 ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawRect(i * side + side / 8, side / 8, (i + 1) * side - side / 8, side - side / 8, paint);
        }
    }
}
