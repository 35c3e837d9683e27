/*
 * Base for the app's dialog fragments. Once the fragment is attached it fills a Kodein injector
 * from the application container, and it holds one set of Rx subscriptions that is cleared when
 * the view is destroyed and again when the fragment is destroyed.
 */
package fr.talnevan.koboo.dialog

import android.content.Context
import androidx.appcompat.app.AppCompatDialogFragment
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import io.reactivex.disposables.CompositeDisposable

abstract class AbstractDialog : AppCompatDialogFragment() {

    /**
     * Subclasses add subscriptions here. clear() disposes them but keeps the container usable, so
     * a recreated view can subscribe again.
     */
    protected val onCreateSubscriptions: CompositeDisposable = CompositeDisposable()

    protected val kodeinInjector: KodeinInjector = KodeinInjector()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        kodeinInjector.inject(appKodein())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onCreateSubscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        onCreateSubscriptions.clear()
    }
}
