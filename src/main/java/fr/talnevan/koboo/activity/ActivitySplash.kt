/*
 * Runs the launch screen. It queues a background REST job, requests an interstitial ad, and leaves
 * only once a usable trails-and-points query event and an ad status have both arrived, or at once
 * when the network drops and trails are already stored. Leaving passes through a passcode lock
 * screen when a passcode is stored, then goes to the renter choice screen or home. The job is
 * canceled on destroy unless navigation cleared shouldCancelJob first, and finished keeps the two
 * paths from launching twice.
 */
package fr.talnevan.koboo.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.birbit.android.jobqueue.TagConstraint
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.job.RestJob
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.utils.PasscodeHolder
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.velnerel.adium.lib.PlatiniumAdStatus
import fr.velnerel.adium.lib.PlatiniumInterstitialAd
import fr.velnerel.adium.lib.PlatiniumInterstitialAdListener
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ActivitySplash : AbstractActivity() {

    /**
     * While true, onDestroy cancels every job tagged RESTJOB. Each path that leaves for the next
     * screen clears it so the sync keeps running.
     */
    private var shouldCancelJob = true

    //avoid to call the flow (ads + query) multiple times (on network reconnect for example)
    private var finished = false

    /**
     * Null until the lock screen is asked for, then whether it was unlocked.
     */
    private var unlocked: Boolean? = null

    private lateinit var platiniumAd: Observable<PlatiniumAdStatus>

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textViewNoNetwork = findViewById(R.id.textViewNoNetwork)
        jobManager.addJobInBackground(RestJob())
        // The ad request starts one second after the first subscription. cache replays its
        // statuses to later subscriptions, such as one made on a later start, instead of asking
        // for a new ad.
        platiniumAd = observeAds().delaySubscription(1, TimeUnit.SECONDS)
            .cache() // Share ad response between subscribers

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.imageViewBackground)) { v, insets ->
            insets.consumeSystemWindowInsets()
        }

        if ("txikTxakProd".contains("annecy")) {
            window?.statusBarColor = applicationContext.getColorCompat(R.color.koboo_secondary)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (shouldCancelJob) {
            jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "RESTJOB")
        }
    }

    override fun startDisposable(onStartSubscriptions: CompositeDisposable) {
        super.startDisposable(onStartSubscriptions)


        // combineLatest waits for one value from each source. The Unit arrives at once, so the
        // first result needs both a query event and an ad status, and every later query event is
        // checked again against the last ad status.
        onStartSubscriptions.add(
            Observable.combineLatest(
                Events.trailsAndPointsGotEvents.obs,
                platiniumAd,
                Observable.fromCallable { Unit },
                { queryEvent, _, _ ->
                    ((queryEvent != null) && queryEvent.isStillValid() && (queryEvent.canContinue || queryEvent.isComplete))
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("is query still valid $it")
                    if (it && !finished) {
                        finished = true
                        startHomeActivity()
                    }
                }, {
                    // Any error from the sources ends this subscription, so after the retry
                    // message a new query event no longer leads home through it.
                    Timber.e(it)
                    textViewNoNetwork.setText(R.string.error_network_please_try_again)
                    textViewNoNetwork.show()
                })
        )
    }

    lateinit var textViewNoNetwork: TextView

    override fun onNetworkChanged(network: Boolean) {
        if (network) {
            textViewNoNetwork.gone()
        } else {
            textViewNoNetwork.show()
            // Offline with trails already stored, the app goes on with cached data; with none
            // stored it waits on the splash. The flag keeps home from being launched twice.
            if (realm!!.where(Trail::class.java).count() > 0 && !finished) {
                finished = true
                shouldCancelJob = false
                startHomeActivity()
            }
        }
    }

    private fun startHomeActivity() {
        // With a passcode set, the lock screen answers first; its result goes on or leaves the app.
        if (unlocked != true && PasscodeHolder.readPasscode(this).isNotBlank()) {
            // Only the first call launches the lock screen. Calls made while it is showing find
            // false and just return, and its result decides the rest in onActivityResult.
            if (unlocked == null) {
                unlocked = false
                startActivityForResult(Intent(this, ActivityPassword::class.java), REQUEST_PASSCODE)
            }
            return
        }
        // Navigation is now certain, so the REST job is kept alive past onDestroy.
        shouldCancelJob = false
        applicationContext.apply {
            // A blank or missing renter id sends the user to choose one first, otherwise straight
            // to home. The splash then finishes either way.
            if (PreferenceUtils.getRenterInfoID(this).isNullOrBlank()) {
                val intent = Intent(this, ActivityChooseRenterInfo::class.java)
                this@ActivitySplash.startActivity(intent)
            } else {
                val intent = Intent(this, ActivityHome::class.java)
                this@ActivitySplash.startActivity(intent)
            }
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PASSCODE) {
            // Only RESULT_OK unlocks. Any other result, including backing out of the lock screen,
            // closes the splash without going further.
            unlocked = resultCode == RESULT_OK
            if (unlocked == true) startHomeActivity() else finish()
        }
    }

    // ----------------
    // ADIUM
    // ----------------

    private fun observeAds(): Observable<PlatiniumAdStatus> {
        // Each ad status reported through adDidTerminate is passed on. The stream never completes,
        // and the show and click callbacks are ignored.
        return Observable.create { interstitialAdAsyncEmitter ->
            val listener: PlatiniumInterstitialAdListener = object : PlatiniumInterstitialAdListener {
                override fun adDidTerminate(plaAdStatus: PlatiniumAdStatus) {
                    Timber.d("ad received")
                    interstitialAdAsyncEmitter.onNext(plaAdStatus)
                }

                override fun adDidShow() {
                    // Nothing to do here
                }

                override fun adClicked() {
                    // Nothing to do here
                }
            }
            val ad = PlatiniumInterstitialAd(
                this@ActivitySplash, listener
            )
            Timber.d("start getting ad")
            ad.startAd(ADIUMTOKEN, 5, PlatiniumInterstitialAd.AdiumAdType.AdiumAdTypeRandomAd)
        }
    }

    companion object {
        const val ADIUMTOKEN = "ADIUM_TOKEN_PLACEHOLDER"
        private const val REQUEST_PASSCODE = 1
    }
}
