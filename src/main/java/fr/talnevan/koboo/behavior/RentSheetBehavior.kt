package fr.talnevan.koboo.behavior

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import fr.talnevan.txiktxak.R

/**
 * Bottom sheet that only starts a drag when the touch began inside the textViewContainerName view.
 */
class RentSheetBehavior<V : View> : BottomSheetBehavior<V> {

    companion object {

        /**
         * Gets the {@link RentSheetBehavior} instance associated with the given {@link V} instance.
         *
         * @param view The {@link V} instance whose {@link RentSheetBehavior} is to be returned
         * @param <V>  The type of {@link V}
         * @return The {@link RentSheetBehavior} instance associated with {@code view}
         * @throws IllegalArgumentException if {@code view} is not associated with {@link RentSheetBehavior}
         */
        fun <V : View> from(view: V): RentSheetBehavior<*> =
            (view.layoutParams as? CoordinatorLayout.LayoutParams?)?.let {
                it.behavior as? RentSheetBehavior<*>
                    ?: throw IllegalArgumentException("The view is not associated with RentSheetBehavior")
            }
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
    }

    /**
     * Set in onInterceptTouchEvent; onStartNestedScroll reads its raw screen coordinates to test
     * where the gesture began.
     */
    var lastMotionEvent: MotionEvent? = null
    /**
     * Reused for every hit test, so no Rect or array is allocated per event.
     */
    var outRect: Rect = Rect()
    var location = IntArray(2)

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View,
        axes: Int, type: Int
    ): Boolean {
        // Nested scrolls coming from any view other than the sheet itself never move it.
        if (target != child) {
            return false
        }
        // With no recorded touch there is nothing to hit-test, so the scroll is refused.
        if (lastMotionEvent == null) {
            return false
        }
        val draggableView = child.findViewById<View>(R.id.textViewContainerName)
        val x = lastMotionEvent!!.rawX.toInt()
        val y = lastMotionEvent!!.rawY.toInt()
        return if (isViewInBounds(draggableView, x, y)) {
            super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
        } else {
            false
        }
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        lastMotionEvent = event
        return super.onInterceptTouchEvent(parent, child, event)
    }

    /**
     * The drawing rect is in the view's own coordinates; shifting it by the view's screen position
     * puts it in the same space as rawX and rawY. Example: rect 0,0-200,50 at screen 10,300
     * becomes 10,300-210,350.
     */
    private fun isViewInBounds(view: View, x: Int, y: Int): Boolean {
        view.getDrawingRect(outRect)
        view.getLocationOnScreen(location)
        outRect.offset(location[0], location[1])
        return outRect.contains(x, y)
    }
}
