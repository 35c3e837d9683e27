/*
 * Lets the user scan bikes to rent on a long-duration site. A scanned code is looked up as a Bike
 * in Realm, checked against the site, then sent to the server through putBike, whose answer picks
 * the dialog to show. Whenever Events.eventRentBike emits, postRent sends the rent for the bike
 * held in bikeScan, retrying while the server answers 503. bikeScan, nbBikesNotScan, realm and
 * kobooApiLogged come from AbstractFragmentScanBike and are shared across these steps. Each dialog
 * is kept in a field so that it can be dismissed later.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.widget.Toast

import com.google.gson.GsonBuilder

import fr.talnevan.koboo.R
import fr.talnevan.koboo.dialog.DialogBikeAvailable
import fr.talnevan.koboo.dialog.DialogCheckBikeAvailability
import fr.talnevan.koboo.dialog.DialogErrorUnlock
import fr.talnevan.koboo.dialog.DialogRentSending
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.BikePut
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.rest.model.PostLongDurationRent
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.toast
import fr.velnerel.rxtools.ext.fromIOToMain

import io.reactivex.rxkotlin.addTo

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import me.dm7.barcodescanner.zxing.ZXingScannerView

import timber.log.Timber

/**
 * Scan to rent bikes in site type Long Duration
 */
class FragmentScanBikesLLD : AbstractFragmentScanBike() {

    /**
     * Replaced by a new instance each time the dialog is shown, so onStop only dismisses the most
     * recent one.
     */
    private var dialogBikeAvailable: DialogBikeAvailable? = null

    private var dialogCheckBikeAvailability: DialogCheckBikeAvailability? = null

    private var dialogErrorUnlock: DialogErrorUnlock? = null

    private var dialogRentSending: DialogRentSending? = null

    /**
     * Cleared at the start of every scan and set to true only in onSuccessPostRent.
     */
    private var isBikeRent = false

    override val siteType = SiteType.TYPE_LONG_TIME

    /**************************
     * OVERRIDE METHOD
     ****************************/

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The rent subscription is added to oneTimeDisposable, so it lasts as long as that
        // container does.
        super.onActivityCreated(savedInstanceState)

        // Post the rent when the rent event is emitted
        Events.eventRentBike
            .obs
            .fromIOToMain()
            .subscribe {
                postRent()
            }
            .addTo(oneTimeDisposable)
    }

    override fun onStop() {
        super.onStop()
        // Safe calls skip any dialog that was never created in this fragment.
        dialogErrorUnlock?.dialog?.dismiss()
        dialogBikeAvailable?.dialog?.dismiss()
        dialogRentSending?.dialog?.dismiss()
    }

    override fun getBikeForCode(codeScan: Int) {
        // Reset so that a success from the previous bike does not carry over to the new scan.
        isBikeRent = false
        // First get the bike in db using code scan of the bike
        val bike = realm?.where(Bike::class.java)?.equalTo("number", codeScan)?.findFirst()

        // The lookup matches the Realm "number" field against the scanned integer. A null realm
        // also falls through to the error dialog.
        if (bike != null) {
            // Set variable with bike scanned
            bikeScan = bike

            // If the bike does not belong to the site, nothing further happens here.
            if (isBikeBelongsSite()) {
                checkIfBikeAvailable()
            }
        } else {
            // Show dialog of error
            showDialogErrorScanQrCode()
        }
    }

    override fun postRent() {
        // Without a scanned bike, no request is sent and no dialog is shown.
        if (bikeScan != null) {
            Timber.d("POST RENT bike id = ${bikeScan!!.id}")
            showDialogPostRent()

            // Missing arguments fall back to empty strings, which are sent to the server
            // unchanged.
            val siteId = arguments?.getString("ARG_ID_SITE") ?: ""
            val bookId = arguments?.getString("ARG_ID_BOOK") ?: ""

            // Retry while the server answers 503, for at most one minute
            val request = kobooApiLogged.postLongDurationRent(siteId, PostLongDurationRent(bikeScan!!.id, bookId))
                .repeatWhen {
                    // repeatWhen resubscribes two seconds after each completion, so every repeat
                    // issues a new request. For example, answers 503, 503, 200 mean three requests
                    // over about four seconds.
                    it.delay(2, TimeUnit.SECONDS)
                }
                .takeUntil {
                    // Repeating stops at the first answer that is not 503. This includes a Result
                    // with no response, such as a network failure.
                    it.response()?.code() != HttpURLConnection.HTTP_UNAVAILABLE
                }
                .filter {
                    // Dropping the 503 answers means the subscriber sees only the final one. If
                    // 503 answers continue for a full minute, the timeout sends an error to the
                    // error handler.
                    it.response()?.code() != HttpURLConnection.HTTP_UNAVAILABLE
                }
                .timeout(1, TimeUnit.MINUTES)
                .fromIOToMain()
                .subscribe({ rentResponse ->
                    dismissDialogPostRent()

                    // A successful answer with an empty body only dismisses the sending dialog.
                    if (rentResponse.response()?.isSuccessful == true) {
                        if (rentResponse.response()?.body() != null) {
                            // Zeroed before onSuccessPostRent, so on this path that method always
                            // sees zero and shows the cancel dialog.
                            nbBikesNotScan = 0

                            initBikes()
                            setNBRemainingBike()

                            onSuccessPostRent()
                        }
                    } else if (rentResponse.response()?.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // 404 means the bike cannot be rented, and 402 is reported as a payment
                        // error.
                        showDialogBikeNotAvailable()
                    } else if (rentResponse.response()?.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                        showDialogErrorRent(getString(R.string.rent_stripe_error))
                    } else {
                        rentResponse.error()?.let {
                            Timber.e(it)
                        }

                        // The error body is parsed as ErrorResponse. A missing or unparseable body
                        // gives an empty message instead of an exception.
                        val message = try {
                            val dataError = GsonBuilder()
                                .create()
                                .fromJson(rentResponse.response()?.errorBody()?.string(), ErrorResponse::class.java)

                            dataError.message ?: ""
                        } catch (e: Exception) {
                            ""
                        }

                        // For example, message "Bike locked" with code 409 gives "Bike locked
                        // (409)". With no response at all, the result is " ()".
                        val messageError = String.format(
                            "%s (%s)",
                            message,
                            rentResponse.response()?.code()?.toString() ?: ""
                        )
                        showDialogErrorRent(messageError)
                    }
                }, {
                    // Both transport errors and the one-minute timeout end here.
                    Timber.e(it)
                    dismissDialogPostRent()
                    showDialogErrorPostRentTimout()
                })

            request.addTo(oneTimeDisposable)
        }
    }

    override fun onSuccessPostRent() {
        // Recorded before the count check, so it is set even when bikes remain to scan.
        isBikeRent = true

        // if all the bikes are rented
        if (nbBikesNotScan == 0) {
            showDialogCancelRent()
        }
    }

    override fun showDialogPostRent() {
        showDialogSendingRent()
    }

    override fun dismissDialogPostRent() {
        // Allowing state loss lets the dismiss run even after the fragment's state has been saved.
        dialogRentSending?.dismissAllowingStateLoss()
    }

    /***********************************
     * PRIVATE METHOD
     **************************************/

    private fun checkIfBikeAvailable() {
        // The dialogs and toasts below are posted on the UI thread of the hosting activity.
        activity?.runOnUiThread {
            if (applicationContext.hasNetwork) {
                if (bikeScan != null) {
                    showDialogLoadingBikeAvailability()

                    val bookId = arguments?.getString("ARG_ID_BOOK") ?: ""

                    // The site is found through the book: the book id gives site_id, which gives
                    // the Site. If either is missing, an empty site id is sent.
                    val book = realm?.where(BookableBook::class.java)?.equalTo("id", bookId)?.findFirst()
                    val site = realm?.where(Site::class.java)?.equalTo("id", book?.site_id)?.findFirst()

                    // The body returned by putBike is a Bike record. On success it is written to
                    // Realm before deciding which dialog to show.
                    kobooApiLogged
                        .putBike(site?.id ?: "", bikeScan?.id!!, BikePut(100))
                        .fromIOToMain()
                        .subscribe({ bikeResponse ->
                            dismissDialogLoadingBikeAvailability()

                            // A missing body and an error Result are handled the same way: a toast
                            // is shown and the scanner is resumed.
                            if (bikeResponse.response()?.body() == null || bikeResponse.isError) {
                                bikeResponse.error()?.let { Timber.e(it) }

                                val message = try {
                                    val dataError = GsonBuilder()
                                        .create()
                                        .fromJson(
                                            bikeResponse.response()?.errorBody()?.string(),
                                            ErrorResponse::class.java
                                        )

                                    dataError.message ?: ""
                                } catch (e: Exception) {
                                    ""
                                }

                                // For example, the result is "<generic error> : Bike locked
                                // (409)".
                                val error = String.format(
                                    "%s : %s",
                                    getString(R.string.error_generic),
                                    String.format(
                                        "%s (%s)",
                                        message,
                                        bikeResponse.response()?.code()?.toString() ?: ""
                                    )
                                )

                                toast(error, Toast.LENGTH_LONG)
                                // Resuming the camera preview lets the user scan another code.
                                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
                            } else {
                                realm?.executeTransaction {
                                    it.insertOrUpdate(bikeResponse.response()?.body())
                                }

                                // A charge below 30 rules the bike out whatever is_available says,
                                // and a missing charge_level counts as 0. For example, 25 shows
                                // not available, while 80 with is_available true shows available.
                                if ((bikeResponse.response()?.body()?.charge_level ?: 0) < 30) {
                                    showDialogBikeNotAvailable()
                                } else {
                                    if (bikeResponse.response()?.body()?.is_available == true) {
                                        showDialogBikeAvailable()
                                    } else {
                                        showDialogBikeAlreadyRent()
                                    }
                                }
                            }
                        }, {
                            // On a stream error the scanner is resumed and only a log is written;
                            // no dialog is shown.
                            view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
                            Timber.e(it)
                        }).addTo(oneTimeDisposable)
                }
            } else {
                // With no network, no request is made and the scanner is resumed right away.
                toast(R.string.error_network, Toast.LENGTH_LONG)
                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
            }
        }
    }

    private fun showDialogBikeAvailable() {
        // A fresh dialog is added to childFragmentManager under its tag, and committed even if
        // state was already saved.
        dialogBikeAvailable = DialogBikeAvailable()
        dialogBikeAvailable?.let {
            childFragmentManager.beginTransaction().add(it, "dialog_bike_available").commitAllowingStateLoss()
        }
    }

    private fun showDialogLoadingBikeAvailability() {
        // Dismissed by dismissDialogLoadingBikeAvailability in both branches of the putBike
        // answer.
        dialogCheckBikeAvailability = DialogCheckBikeAvailability()
        dialogCheckBikeAvailability?.let {
            childFragmentManager.beginTransaction().add(it, "dialog_check_bike_availability").commitAllowingStateLoss()
        }
    }

    private fun dismissDialogLoadingBikeAvailability() {
        dialogCheckBikeAvailability?.dismissAllowingStateLoss()
    }

    private fun showDialogSendingRent() {
        // The reference is kept so that dismissDialogPostRent and onStop can close this dialog.
        dialogRentSending = DialogRentSending()
        dialogRentSending?.let {
            childFragmentManager.beginTransaction().add(it, "dialog_sending_rent").commitAllowingStateLoss()
        }
    }

    /***********************************
     * COMPANION OBJECT
     **************************************/

    companion object {

        /**
         * Builds the fragment with its book id and bike count in the arguments, and an empty
         * ARG_STRIPE_TOKEN.
         */
        fun newInstance(bookId: String, nbBikes: Int): FragmentScanBikesLLD {
            val fragment: FragmentScanBikesLLD = FragmentScanBikesLLD()
            val args = Bundle()
            args.putString("ARG_STRIPE_TOKEN", "")
            args.putString("ARG_ID_BOOK", bookId)
            args.putInt("ARG_NB_BIKES", nbBikes)
            fragment.arguments = args
            return fragment
        }
    }
}
