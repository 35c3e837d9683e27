/* Stand-in for com.rd.PageIndicatorView (not served): one dot per page of the bound ViewPager, the selected page's dot darker. */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.rd.animation.type.AnimationType;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private final ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selection = position;
            invalidate();
        }
    };
    private ViewPager viewPager;
    private AnimationType animationType;
    private int count, selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        releaseViewPager();
        if (pager == null) return;
        viewPager = pager;
        pager.addOnPageChangeListener(listener);
        count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        selection = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void releaseViewPager() {
        if (viewPager != null) viewPager.removeOnPageChangeListener(listener);
        viewPager = null;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * This stub only stores the type, and the dots change colour at once, whereas the library
     * animates the move between dots in the chosen style.
     */
    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (count * 4 * radius), widthMeasureSpec), resolveSize((int) (2 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle((4 * i + 2) * radius, radius, radius, paint);
        }
    }
}
