/*
 * Runs as a background job that downloads renter sites, then trails, economic points, interest
 * points and events, and writes them into the default Realm. onRun first blocks on the
 * renter-sites request, then blocks on the four OpenExplore requests combined into one stream.
 * Progress goes to Events.trailsAndPointsGotEvents as STARTED, CAN_CONTINUE and, only if the
 * renter step did not fail, COMPLETE. Both insert helpers skip a 304 Not Modified network answer
 * unless forced, and run each write in its own Realm transaction. An IOException thrown out of
 * onRun schedules a backoff retry, and any other throwable cancels the job.
 */
package fr.talnevan.koboo.job

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.event.QueryEvent
import fr.talnevan.koboo.ext.exponentialBackoffForExceptions
import fr.talnevan.koboo.model.openexplore.EconomicPoints
import fr.talnevan.koboo.model.openexplore.Event
import fr.talnevan.koboo.model.openexplore.InterestPoints
import fr.talnevan.koboo.model.openexplore.OXEvents
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.model.openexplore.Trails
import fr.talnevan.koboo.rest.ApiHelper
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.OpenExploreApi
import fr.talnevan.koboo.rest.STATE

import io.reactivex.Observable
import io.realm.Realm

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import retrofit2.adapter.rxjava2.Result

import timber.log.Timber

/**
 * The job waits for network before it runs, and the tag lets it be found or cancelled by TAG.
 */
class RestJob : Job(Params(1).requireNetwork().addTags(TAG)) {
    /**
     * Only an IOException escaping onRun leads to a rerun, with a 5000 ms initial backoff that
     * grows with runCount; any other throwable cancels.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        Timber.e(throwable, "shouldReRunOnThrowable")
        return when (throwable) {
            is IOException -> RetryConstraint.createExponentialBackoff(runCount, 5000 /* 5 seconds */)
            else -> RetryConstraint.CANCEL
        }
    }
    override fun onAdded() {}
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

    @Throws(Throwable::class)
    override fun onRun() {

        val kodein = applicationContext.appKodein()
        val api : KobooApi = kodein.instance()
        val opApi : OpenExploreApi = kodein.instance()

        // Only the renter-sites error callback clears this flag. OpenExplore failures are only
        // logged, so they do not hold back COMPLETE.
        var success = true


        Events.trailsAndPointsGotEvents.set(QueryEvent(0, STATE.STARTED))

        // insert renters sites into realm
        val renterId = applicationContext.getString(R.string.renter_id_velnerel)

        // Configure observable
        val observableRenterSites = (if (renterId.isBlank()) api.getSitesList() else api.getSitesList(renterId))
                .retryWhen(
                        exponentialBackoffForExceptions(
                                1,
                                3,
                                TimeUnit.SECONDS,
                                IOException::class.java
                        )
                )

        // A blank renter id requests the unfiltered site list. IOExceptions are retried through
        // the backoff helper before the error callback sees them. force is false, so a 304 writes
        // nothing.
        subscribeInsertToRealm(
                observableRenterSites,
                { ApiHelper.insertRentersInfo(it, this) },
                {
                    // An unsuccessful HTTP response reaches this callback with a null throwable,
                    // since Result.error() is null when a response exists. It marks failure
                    // without pushing onError.
                    success = false
                    if (it != null) {
                        Events.trailsAndPointsGotEvents.obs.onError(it)
                    }
                },
                false)


        // This is sent whether or not the renter step succeeded.
        Events.trailsAndPointsGotEvents.set(QueryEvent(0, STATE.CAN_CONTINUE))

        // insert data from open explore api (trails, economic points, interest points and events)

        Realm.getDefaultInstance().use { realm ->

            val isTrailEmpty: Boolean = realm.where(Trail::class.java).count() == 0L
            // Emptiness is read before any write. A 304 against an empty local table then still
            // forces an insert, instead of leaving the table empty.
            val isEventEmpty: Boolean = realm.where(Event::class.java).count() == 0L

            val observableT = opApi.getTrails().retryWhen(exponentialBackoffForExceptions(
                            1,
                            3,
                            TimeUnit.SECONDS,
                            IOException::class.java
                    ))
            val observableEco = opApi.getEconomicPoints().retryWhen(exponentialBackoffForExceptions(
                            1,
                            3,
                            TimeUnit.SECONDS,
                            IOException::class.java
                    ))
            val observableIp = opApi.getInterestPoints().retryWhen(exponentialBackoffForExceptions(
                            1,
                            3,
                            TimeUnit.SECONDS,
                            IOException::class.java
                    ))
            val observableE = opApi.getEvents().retryWhen(exponentialBackoffForExceptions(
                            1,
                            3,
                            TimeUnit.SECONDS,
                            IOException::class.java
                    ))

            // Each Retrofit observable emits once, so the combiner runs a single time after all
            // four have answered. If any stream errors first, nothing from this group is written,
            // and the error is only logged at the error handler below.
            Observable.combineLatest(
                    observableT,
                    observableEco,
                    observableIp,
                    observableE
            ) { trails: Result<Trails>, eco: Result<EconomicPoints>, ip: Result<InterestPoints>, evt: Result<OXEvents> ->
                insertToRealm(trails, {
                    // Each related point gets a stable key made from its trail and position. For
                    // example, trail uid "t1" with a point of order 3 gives "t1_3", so
                    // insertOrUpdate overwrites that point on the next run.
                    this.trails.forEach { t ->
                        t.related_points.forEach { p ->

                            p.uid = "${t.uid}_${p.order}"
                        }
                    }
                    // remove the trails that are no longer returned by the api
                    val toDelete = it.where(Trail::class.java).not().`in`("uid", this.trails.map { trail -> trail.uid }.toTypedArray()).findAll()
                    // Local trails whose uid is absent from the response are removed before the
                    // new list is upserted.
                    toDelete.deleteAllFromRealm()
                    it.insertOrUpdate(this.trails)
                }, isTrailEmpty)
                // Economic and interest points are always written, even when the network answered
                // 304.
                insertToRealm(eco, {
                    it.insertOrUpdate(economicPoints)
                }, true)
                insertToRealm(ip, {
                    it.insertOrUpdate(interestPoints)
                }, true)
                // Events are replaced wholesale: every stored event is deleted, then the response
                // is inserted. This is forced only when the table was empty beforehand.
                insertToRealm(evt, {
                    val all = it.where(Event::class.java).findAll()
                    if(all.size > 0) {
                        all.forEach { d -> d.delete() }
                        all.deleteAllFromRealm()
                    }
                    it.insertOrUpdate(events)
                }, isEventEmpty)
            }.blockingSubscribe({

            }, {
                Timber.e(it, "error while getting openExploreApi")
            })

        }

        if(success) {
            Timber.d("query finished")
            Events.trailsAndPointsGotEvents.set(QueryEvent(0, STATE.COMPLETE))
        }
    }


    /**
     * The received Result is used as is. A Result holding an error has no response and falls to
     * the log branch. The !! on body assumes every successful response carries one. exec runs with
     * the body as receiver and the transaction's Realm as argument.
     */
    private fun <T> insertToRealm(
            result: Result<T>,
            exec: T.(Realm) -> (Unit),
            force: Boolean = false
    ) {
        if (result.response()?.isSuccessful == true) {
            if (!force) {
                // ETag check: nothing to insert when the network answered 304 Not Modified
                val etagResponseNetwork = result.response()?.raw()?.networkResponse()
                if (etagResponseNetwork != null && etagResponseNetwork.code() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    return
            }

            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    exec(result.response()!!.body()!!, it)
                }
            }
        } else {
                Timber.e(result.error(), "error during response")
            }
        }

    /**
     * The calling thread blocks until the observable finishes. Each emitted Result is checked and
     * written like insertToRealm does. Unsuccessful results and stream errors both reach the
     * optional error callback.
     */
    private fun <T> subscribeInsertToRealm(
            call: Observable<Result<T>>,
            exec: T.(Realm) -> (Unit),
            error: ((Throwable?) -> Unit)? = null,
            force: Boolean = false
    ) {
        call.blockingSubscribe({ result ->
            if (result?.response()?.isSuccessful ?: false) {
                if (!force) {
                    // ETag check: nothing to insert when the network answered 304 Not Modified
                    val etagResponseNetwork = result.response()?.raw()?.networkResponse()
                    if (etagResponseNetwork != null && etagResponseNetwork.code() == HttpURLConnection.HTTP_NOT_MODIFIED)
                        return@blockingSubscribe
                }

                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        exec(result.response()!!.body()!!, it)
                    }
                }
            } else {
                Timber.e(result?.error(), "error during response")
                error?.invoke(result?.error())
            }
        }, {
            Timber.e(it, "error during subscribe")
            error?.invoke(it)
        })
    }

    companion object {
        const val TAG: String = "RESTJOB"
    }

}
