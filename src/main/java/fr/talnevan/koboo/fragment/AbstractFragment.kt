/*
 * Gives every screen fragment of the app a shared lifecycle. Dependencies are injected, a Realm is
 * opened and permission helpers are built on attach. The layout from getLayoutId is inflated,
 * through a themed inflater when overrideTheme is set. Rx subscriptions held in oneTimeDisposable
 * are cleared when the view or the fragment is destroyed. The Realm is closed on detach, so realm,
 * utils and injected values are only usable between onAttach and onDetach.
 */
package fr.talnevan.koboo.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.fragment.app.Fragment

import com.commonsware.cwac.security.RuntimePermissionUtils
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein

import fr.talnevan.koboo.R

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

import timber.log.Timber

abstract class AbstractFragment : Fragment() {

    protected abstract fun getLayoutId(): Int

    protected open val customToolbarFragment: Toolbar? = null

    /**
     * True from onAttach until onDetach, so callers can tell whether the fragment is still
     * attached.
     */
    protected var isAlive = false
    /**
     * Zero keeps the host's theme; any other value is a style resource applied only to this
     * fragment's inflated views.
     */
    open val overrideTheme: Int = 0

    /**
     * The injector used to load and inject all dependencies.
     */
    protected val kodeinInjector = KodeinInjector()

    /**
     * Instance of the realm app database.
     */
    protected var realm: Realm? = null

    protected var utils: RuntimePermissionUtils? = null

    /**
     * Lazy, so the wrapper is built once on first read and later changes to overrideTheme are
     * ignored; only onCreateView reads it, and only when overrideTheme is non-zero.
     */
    private val wrappedContext: Context by lazy {
        if (overrideTheme == 0) {
            requireContext()
        } else {
            ContextThemeWrapper(activity, overrideTheme)
        }
    }

    /**
     * Composite disposable that is cleared when the view or the fragment is destroyed.
     */
    protected var oneTimeDisposable = CompositeDisposable()

    /**
     * Override to decide if this fragment should be watched for leaks.
     */
    protected open val shoudWatchLeak = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAlive = true
        kodeinInjector.inject(appKodein())
        // Each getDefaultInstance must be matched by one close, which onDetach performs.
        realm = Realm.getDefaultInstance()
        utils = RuntimePermissionUtils(context)
    }

    /**
     * The end action is kept only while `view` is non-null when it fires, so an animation that
     * finishes after onDestroyView does not run body against a destroyed layout.
     */
    inline fun ViewPropertyAnimatorCompat.withEndActionSafe(crossinline body: () -> Unit): ViewPropertyAnimatorCompat =
            withEndAction {
                if (view != null) {
                    body()
                }
            }

    inline fun ViewPropertyAnimatorCompat.withStartActionSafe(crossinline body: () -> Unit): ViewPropertyAnimatorCompat =
            withStartAction {
                if (view != null) {
                    body()
                }
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutInflater = if (overrideTheme == 0) {
            inflater
        } else {
            inflater.cloneInContext(wrappedContext)
        }
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // container only supplies layout params.
        return layoutInflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes current subscriptions but keeps the container usable, so a recreated view
        // can add new ones.
        oneTimeDisposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        oneTimeDisposable.clear()
    }

    override fun onDetach() {
        super.onDetach()
        isAlive = false
        realm?.close()
        realm = null
    }

    protected open fun startSubscription(onStartSubscriptions: CompositeDisposable) {

    }

    /**
     * Looks up a drawable named name_lang_resgen, e.g. "logo" with lang "fr" gives
     * "logo_fr_resgen".
     */
    fun getDrawableForName(name: String): Drawable? {
        return try {
            ContextCompat.getDrawable(
                    requireContext(),
                    resources.getIdentifier(
                            "${name}_${getString(R.string.lang)}_resgen",
                            "drawable",
                            requireActivity().packageName
                    )
            )
        } catch (e: Exception) {
            // An unknown name yields identifier 0, which makes getDrawable throw; that, or a
            // detached fragment, ends here and returns null.
            Timber.e(e)
            null
        }
    }
}
