/*
 * Extension functions on Context that convert dimensions, load drawables, colors and fonts through
 * compat helpers, show or hide the soft keyboard, and read the app version. The keyboard helpers
 * look up the input method service on every call, and the Activity variant falls back to the decor
 * view when nothing has focus.
 */
package fr.velnerel.kotlintools.ext

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.content.res.ResourcesCompat

/**
 * Converts value from the given unit (dp by default) to pixels using the display metrics; for
 * example, 8 at density 2.0 gives 16.0.
 */
fun Context.dip(value: Float, type: Int = TypedValue.COMPLEX_UNIT_DIP): Float =
        TypedValue.applyDimension(type, value, this.resources.displayMetrics)

fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable? {
    return AppCompatResources.getDrawable(this, resId)
}

fun Context.getColorCompat(@ColorRes resId: Int) = ContextCompat.getColor(this, resId)

fun Context.getFontCompat(@FontRes resId: Int): Typeface? {
    return ResourcesCompat.getFont(this, resId)
}

fun Context.showKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, 0)
}

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.getAppVersion(): String {
    return try {
        val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
        // Formats the version name followed by the long version code in parentheses, for example
        // "1.2 (12)"; any exception is logged and an empty string is returned.
        String.format("%s (%d)", packageInfo.versionName, PackageInfoCompat.getLongVersionCode(packageInfo))
    } catch (tr: Exception) {
        Log.e("[KotlinTools]", "-", tr)
        ""
    }
}

fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: window.decorView)
}
