/*
 * Builds a long-time bike rental request from the user's choices and reports through viewState
 * whether it is incomplete or whether a bike can be booked. Choosing a bike type, start date or
 * duration re-checks the request. Choosing a site or monthly payment only records the value. When
 * bike type, duration, start date and site are all set, the server is asked about availability.
 * Otherwise the request is rebuilt and posted as UnComplete.
 */
package fr.talnevan.koboo.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.RentDuration
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.model.ResponseCheckBikes
import fr.velnerel.kotlintools.ext.toUnixTimestamp
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber
import java.util.concurrent.TimeUnit

class LongTimeRentViewModel(
    private val kobooApi: KobooApi
) : ViewModel() {

    protected var oneTimeDisposable: CompositeDisposable = CompositeDisposable()

    val viewState = MutableLiveData<ViewState>()

    private var longTimeBookRequest = LongTimeBookRequest()

    override fun onCleared() {
        super.onCleared()

        oneTimeDisposable.clear()
    }

    fun onPaiedMonthlyChange(isPaiedMonthly: Boolean) {
        longTimeBookRequest.isPaiedMonthly = isPaiedMonthly
    }

    fun onSiteSelected(site: Site) {
        longTimeBookRequest.siteId = site.id
    }

    fun onBikeTypeSelected(bikeType: BikeType) {
        longTimeBookRequest.bikeType = bikeType.name
        checkRequestState()
    }

    fun onStartBookingTimeSelected(startDate: Long) {
        longTimeBookRequest.startDate = startDate
        checkRequestState()
    }

    fun onDurationSelected(rentDuration: RentDuration) {
        longTimeBookRequest.duration = rentDuration
        checkRequestState()
    }

    private fun checkBikeAvailable() {
        // The flag is reset before each check so an earlier unavailable answer doesn't carry over.
        // It becomes true only when the server refuses or fails.
        longTimeBookRequest.isReservation = false

        // The non-null assertions rely on isRequestReady having just confirmed these fields. A
        // null duration id is sent as an empty string, and the last argument is true only for
        // ELECTRICAL.
        kobooApi.getCheckBikes(
            longTimeBookRequest.siteId!!,
            longTimeBookRequest.startDate!!.toUnixTimestamp(),
            longTimeBookRequest.duration!!.id ?: "",
            longTimeBookRequest.bikeType == BikeType.ELECTRICAL.name
        )
            .timeout(30L, TimeUnit.SECONDS)
            .fromIOToMain()
            .subscribe({ response ->
                val rep: ResponseCheckBikes? = if (response?.response()?.isSuccessful == true) {
                    response.response()?.body()
                } else {
                    null
                }

                // Anything other than a successful response with can_book true counts as
                // unavailable, including an empty body, and turns the request into a reservation.
                if (rep != null && rep.can_book) {
                    viewState.postValue(ViewState.BikeAvailable(longTimeBookRequest))
                } else {
                    longTimeBookRequest.isReservation = true
                    viewState.postValue(ViewState.BikeUnavailable(longTimeBookRequest))
                }
            }, {
                // A 30-second timeout or any other error ends here and is treated like an
                // unavailable bike.
                Timber.e(it)
                longTimeBookRequest.isReservation = true
                viewState.postValue(ViewState.BikeUnavailable(longTimeBookRequest))
            })
            .addTo(oneTimeDisposable)
    }

    private fun checkRequestState() {
        if (isRequestReady()) {
            checkBikeAvailable()
        } else {
            viewState.postValue(ViewState.UnComplete(updatedRequest()))
        }
    }

    // Rebuilds the request, keeping only date, duration, bike type and site
    fun updatedRequest(): LongTimeBookRequest {
        // Replacing the instance resets isPaiedMonthly and isReservation to the constructor's
        // defaults. For example, a monthly choice made earlier isn't carried into UnComplete.
        longTimeBookRequest = LongTimeBookRequest(
            startDate = longTimeBookRequest.startDate,
            duration = longTimeBookRequest.duration,
            bikeType = longTimeBookRequest.bikeType,
            siteId = longTimeBookRequest.siteId
        )
        return longTimeBookRequest
    }

    private fun isRequestReady(): Boolean {
        return longTimeBookRequest.bikeType != null &&
                longTimeBookRequest.duration != null &&
                longTimeBookRequest.startDate != null &&
                longTimeBookRequest.siteId != null
    }

    /**
     * Each state holds the view model's own request instance, so later handler calls change what
     * an already posted state refers to.
     */
    sealed class ViewState {
        data class UnComplete(val request: LongTimeBookRequest) : ViewState()
        data class BikeUnavailable(val request: LongTimeBookRequest) : ViewState()
        data class BikeAvailable(val request: LongTimeBookRequest) : ViewState()
    }
}
