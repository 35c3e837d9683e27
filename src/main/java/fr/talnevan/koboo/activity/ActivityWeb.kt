/*
 * Shows a FragmentWeb inside an activity that has an up button, and optionally sets the action bar
 * title. Callers build the intent with a URL string stored under KEY_URL and a string resource id
 * stored under KEY_TITLE.
 */
package fr.talnevan.koboo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import fr.talnevan.koboo.fragment.FragmentWeb

class ActivityWeb : AbstractActivityFragment() {

    //<editor-fold desc="INTENT">
    companion object {

        const val KEY_URL = "KEY_URL"
        const val KEY_TITLE = "KEY_TITLE"

        fun getIntent(context: Context, link: String, @StringRes titleId: Int): Intent {
            return Intent(context, ActivityWeb::class.java).apply {
                putExtra(KEY_URL, link)
                putExtra(KEY_TITLE, titleId)
            }
        }

        /**
         * Resolves the link resource to text here, so both overloads store the same String extra
         * under KEY_URL.
         */
        fun getIntent(context: Context, @StringRes linkId: Int, @StringRes titleId: Int): Intent {
            return Intent(context, ActivityWeb::class.java).apply {
                putExtra(KEY_URL, context.getString(linkId))
                putExtra(KEY_TITLE, titleId)
            }
        }
    }
    //</editor-fold desc="INTENT">

    //<editor-fold desc="ANDROID">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 0 is the default when no title extra was passed. No valid resource id is 0, so in that
        // case the action bar keeps its existing title.
        val title = intent.getIntExtra(KEY_TITLE, 0)
        if (title != 0) {
            supportActionBar?.setTitle(title)
        }
    }
    //</editor-fold desc="ANDROID">

    //<editor-fold desc="ABSTRACT METHODS">
    override fun getDefaultFragment(): Fragment {
        return FragmentWeb()
    }

    override fun getShowHomeAsUp(): Boolean {
        return true
    }
    //</editor-fold desc="ABSTRACT METHODS">
}
