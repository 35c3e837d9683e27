package fr.talnevan.koboo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Bottom sheet that keeps its half expanded state and tells the top offset of that state.
 */
class CustomHalfExpandedBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    companion object {
        /**
         * The view's layout params must be CoordinatorLayout params holding this behavior, or a
         * cast throws ClassCastException.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): CustomHalfExpandedBottomSheetBehavior<V> =
            (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as CustomHalfExpandedBottomSheetBehavior<V>
    }

    abstract class BottomSheetCallback : BottomSheetBehavior.BottomSheetCallback()

    /**
     * Distance from the parent's top to the sheet's top when half expanded.
     */
    var halfExpandedOffset = 0
        private set

    init {
        // Without fit-to-contents, the sheet has a half-expanded state between collapsed and
        // expanded.
        isFitToContents = false
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        // Recomputed on every layout so it follows the parent's height. For example, a 2000 px
        // parent at ratio 0.5 gives 1000.
        halfExpandedOffset = (parent.height * (1 - halfExpandedRatio)).toInt()
        return super.onLayoutChild(parent, child, layoutDirection)
    }
}
