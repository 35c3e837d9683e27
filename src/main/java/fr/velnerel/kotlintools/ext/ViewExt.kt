/*
 * Kotlin extensions on View that change visibility directly or through alpha fades, convert values
 * through the context's dip extension, and trigger a NavigationView menu item. The fade helpers
 * return the animator so callers can chain further settings. Hiding changes visibility when the
 * fade ends, while showing changes it when the fade starts, so the view stays visible throughout
 * the fade.
 */
package fr.velnerel.kotlintools.ext

import android.util.TypedValue
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import com.google.android.material.navigation.NavigationView

fun View.animateCompat(): ViewPropertyAnimatorCompat {
    return ViewCompat.animate(this)
}

fun View.hide() {
    this.visibility = View.INVISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * The view is left at alpha 0, so a later plain show() still draws nothing until alpha is
 * restored, for example by showWithAnimationCompat.
 */
fun View.goneWithAnimationCompat(duration: Long = 200): ViewPropertyAnimatorCompat {
    return animateCompat()
        .setDuration(duration)
        .alpha(0f)
        .withEndAction { this.gone() }
}

fun View.hideWithAnimationCompat(duration: Long = 200): ViewPropertyAnimatorCompat {
    return animateCompat()
        .setDuration(duration)
        .alpha(0f)
        .withEndAction { this.hide() }
}

fun View.showWithAnimationCompat(duration: Long = 200): ViewPropertyAnimatorCompat {
    return animateCompat()
        .setDuration(duration)
        .alpha(1f)
        .withStartAction { this.show() }
}

/**
 * The Int is widened to Float and forwarded with the same unit.
 */
fun View.dip(value: Int, type: Int = TypedValue.COMPLEX_UNIT_DIP): Float = dip(value.toFloat(), type)

fun View.dip(value: Float, type: Int = TypedValue.COMPLEX_UNIT_DIP): Float {
    return context.dip(value, type)
}

fun NavigationView.selectItem(menuId: Int) {
    // Runs the item's action with flags 0 instead of only marking it checked.
    menu.performIdentifierAction(menuId, 0)
}

val View.isVisible: Boolean
    get() = this.visibility == View.VISIBLE

val View.isGone: Boolean
    get() = this.visibility == View.GONE

val View.isInvisible: Boolean
    get() = this.visibility == View.INVISIBLE
