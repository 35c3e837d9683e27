package fr.velnerel.kotlintools.ext

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/**
 * Throws IllegalStateException when the fragment is not attached to an activity.
 */
val Fragment.applicationContext: Context
    get() = requireActivity().applicationContext

/**
 * Throws ClassCastException if the host activity is not an AppCompatActivity.
 */
val Fragment.appCompatActivity: AppCompatActivity
    get() = requireActivity() as AppCompatActivity

inline fun <reified T : Activity> Fragment.startActivity(bundle: Bundle? = null) {
    // Context is null when the fragment is detached, and the intent is then built without a
    // package.
    val intent = Intent(context, T::class.java)
    if (bundle != null) intent.putExtras(bundle)
    startActivity(intent)
}

inline fun <reified T : Activity> Fragment.startActivityForResult(bundle: Bundle? = null, requestCode: Int) {
    val intent = Intent(context, T::class.java)
    if (bundle != null) intent.putExtras(bundle)
    startActivityForResult(intent, requestCode)
}


/***
 * Show Snackbar on Activity parent view
 * @param str Text for the snackbar
 * @param length Duration of the snackbar (e.g. LENGTH_SHORT, LENGTH_LONG)
 */
fun Fragment.snackbar(str: String, length: Int): Snackbar {
    // Anchors on the decor root view, so the snackbar covers the whole window rather than the
    // fragment's layout.
    val snackbar = Snackbar.make(requireActivity().window.decorView.rootView, str, length)
    snackbar.show()
    return snackbar
}

/***
 * Show Snackbar on Activity parent view
 * @param id StringRes id for the snackbar
 * @param length Duration of the snackbar (e.g. LENGTH_SHORT, LENGTH_LONG)
 */
fun Fragment.snackbar(@StringRes id: Int, length: Int): Snackbar {
    val snackbar = Snackbar.make(requireActivity().window.decorView.rootView, id, length)
    snackbar.show()
    return snackbar
}

/***
 * Show Snackbar on Activity parent view
 * @param textId StringRes id for the snackbar
 * @param length Duration of the snackbar (e.g. LENGTH_SHORT, LENGTH_LONG)
 * @param actionId StringRes id (integer) to set the title of the button
 */
fun Fragment.snackbar(@StringRes textId: Int, length: Int, @StringRes actionId: Int, body: (View) -> Unit): Snackbar {
    // The lambda simply forwards the clicked view to body.
    val snackbar = Snackbar.make(requireActivity().window.decorView.rootView, textId, length).setAction(actionId) { body(it) }
    snackbar.show()
    return snackbar
}

/***
 * Create a simple Toast
 * @param str Text for the toast
 * @param length Duration of the toast (LENGTH_SHORT, LENGTH_LONG)
 */
fun Fragment.toast(str: String, length: Int): Toast {
    // A detached fragment has a null context here, and makeText will then fail.
    val toast = Toast.makeText(context, str, length)
    toast.show()
    return toast
}

/***
 * Create a simple Toast
 * @param id StringRes id for the toast
 * @param length Duration of the toast (LENGTH_SHORT, LENGTH_LONG)
 */
fun Fragment.toast(id: Int, length: Int): Toast {
    // Only accepts a string resource id, not a raw number.
    val toast = Toast.makeText(context, id, length)
    toast.show()
    return toast
}

/***
 * Set the title of the Support ActionBar
 */
fun Fragment.setTitle(title: String) {
    // Does nothing when the activity has no support action bar.
    appCompatActivity.supportActionBar?.title = title
}

/***
 * Set the title of the Support ActionBar
 */
fun Fragment.setTitle(@StringRes title: Int) {
    appCompatActivity.supportActionBar?.setTitle(title)
}

/***
 * Pop the back stack
 */
fun Fragment.popBackStackActivity() {
    // Skips the pop while the activity is finishing, to avoid changing fragments during teardown.
    if (!requireActivity().isFinishing) {
        requireActivity().supportFragmentManager.popBackStack()
    }
}

/**
 * The result is truncated toward zero, so 1.5 px becomes 1.
 */
fun Fragment.dip(value: Int, type: Int = TypedValue.COMPLEX_UNIT_DIP): Int {
    return dip(value.toFloat(), type)
}

fun Fragment.dip(value: Float, type: Int = TypedValue.COMPLEX_UNIT_DIP): Int {
    return requireContext().dip(value, type).toInt()
}
