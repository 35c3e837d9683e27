/*
 * Gives every screen the same lifecycle frame. onCreate injects from the application's Kodein,
 * opens a Realm and sets the layout and toolbar chosen by the subclass. onStart runs the
 * subclass's startDisposable and starts the network watch, which onStop undoes. onDestroy clears
 * the long-lived subscriptions and closes the Realm. Subclasses hook in through getLayoutId,
 * getShowHomeAsUp, startDisposable, onNetworkChanged and onArrowPressed.
 */
package fr.talnevan.koboo.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.birbit.android.jobqueue.JobManager
import com.github.salomonbrys.kodein.KodeinInjected
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.fragment.OnBackPressedListener
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

/**
 * Base activity: layout and toolbar, injection, the Realm instance, subscriptions and the network
 * watch.
 */
abstract class AbstractActivity : AppCompatActivity(), KodeinInjected {

    override val injector = KodeinInjector()

    /**
     * Resolved through the injector, so it is only usable after the inject call in onCreate.
     */
    protected val jobManager: JobManager by injector.instance()

    /**
     * Opened in onCreate and closed and nulled in onDestroy, so it is non-null only between the
     * two.
     */
    protected var realm: Realm? = null

    /**
     * Cleared when the activity is destroyed.
     */
    protected val disposables = CompositeDisposable()

    /**
     * Cleared when the activity stops.
     */
    private val onStartDisposables = CompositeDisposable()

    /**
     * ConnectivityManager calls both methods off the main thread, hence runOnUiThread. On a lost
     * network the hasNetwork check decides the value, since another network may still be up.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread { onNetworkChanged(true) }
        }

        override fun onLost(network: Network) {
            runOnUiThread { onNetworkChanged(hasNetwork) }
        }
    }

    abstract fun getLayoutId(): Int

    open fun getShowHomeAsUp(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so injected values are ready for anything super.onCreate
        // triggers, such as restored fragments, and for the subclass's own onCreate code.
        injector.inject(appKodein())
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
        setContentView(getLayoutId())
        // A layout without an R.id.toolbar view sets no action bar here; the next line then does
        // nothing when supportActionBar is null.
        findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(getShowHomeAsUp())
    }

    override fun onStart() {
        super.onStart()
        startDisposable(onStartDisposables)
        // Registering the callback reports an already available network through onAvailable but
        // says nothing when there is none, so that case is announced here by hand.
        if (!hasNetwork) {
            onNetworkChanged(false)
        }
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStop() {
        super.onStop()
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        // Subscriptions from startDisposable end here; clear, unlike dispose, lets the same
        // container take new ones on the next onStart.
        onStartDisposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared, then the Realm is closed and nulled so later reads through realm?. give null.
        disposables.clear()
        realm?.close()
        realm = null
    }

    /**
     * Subscriptions made here live from onStart to onStop.
     */
    protected open fun startDisposable(onStartSubscriptions: CompositeDisposable) {
    }

    protected open fun onNetworkChanged(network: Boolean) {
    }

    /**
     * The toolbar's home arrow goes to onArrowPressed, which by default acts as a back press;
     * other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onArrowPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The fragment shown in the container gets the back press first.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.container_framelayout)
        // The fragment consumes the press by returning true; any other fragment, or an empty
        // container, falls through to the normal back behaviour.
        if (fragment !is OnBackPressedListener || !fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    protected open fun onArrowPressed() {
        onBackPressed()
    }

    fun setHomeAsUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
