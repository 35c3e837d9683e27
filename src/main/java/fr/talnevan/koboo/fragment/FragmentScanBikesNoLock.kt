/*
 * Handles scanned bike codes for a no-lock site. A scanned number is looked up in the local Realm
 * store; if the bike belongs to the site, an API call updates it and the reply decides which
 * dialog to show. Renting is started by a rent event from the event bus, goes through postRent,
 * and ends in onSuccessPostRent, which either offers cancellation or carries on scanning. The
 * dialogs are kept in fields so that onStop and the dismiss methods can close them later.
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
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.BikePut
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.toast
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.rxkotlin.addTo
import me.dm7.barcodescanner.zxing.ZXingScannerView
import timber.log.Timber

class FragmentScanBikesNoLock : AbstractFragmentScanBike() {

    private var dialogErrorUnlock: DialogErrorUnlock? = null
    private var dialogBikeAvailable: DialogBikeAvailable? = null
    private var dialogCheckBikeAvailability: DialogCheckBikeAvailability? = null
    private var dialogRentSending: DialogRentSending? = null

    /**
     * Reset to false on each new scan and set to true only after a successful rent.
     */
    private var isBikeRent = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each rent event runs postRent on the main thread, and the subscription is added to
        // oneTimeDisposable.
        Events.eventRentBike.obs
            .fromIOToMain()
            .subscribe {
                postRent()
            }.addTo(oneTimeDisposable)
    }

    override fun onStop() {
        super.onStop()
        // Closes the error, available and sending dialogs through their underlying Dialog when the
        // fragment stops.
        dialogErrorUnlock?.dialog?.dismiss()
        dialogBikeAvailable?.dialog?.dismiss()
        dialogRentSending?.dialog?.dismiss()
    }

    override val siteType: SiteType
        get() = SiteType.TYPE_NO_LOCK

    /**
     * Takes the first Bike whose number equals the scanned code. For example, scanning 1234 with
     * no bike numbered 1234 shows the scan error. A bike that isBikeBelongsSite rejects stops here
     * without a further dialog from this method.
     */
    override fun getBikeForCode(codeScan: Int) {
        isBikeRent = false

        val bike = realm?.where(Bike::class.java)?.equalTo("number", codeScan)?.findFirst()

        if (bike != null) {
            bikeScan = bike
            if (isBikeBelongsSite()) {
                checkIfBikeAvailable()
            }
        } else {
            // Bike not exists
            showDialogErrorScanQrCode()
        }
    }


    private fun checkIfBikeAvailable() {
        // Dialogs and toasts are shown on the UI thread; if activity is null, nothing runs.
        activity?.runOnUiThread {
            when {
                applicationContext.hasNetwork -> {

                    bikeScan?.let {
                        showDialogLoadingBikeAvailability()
                        // A missing site argument or an unfound site both end up as an empty site
                        // id in the request.
                        val idSite = arguments?.getString("ARG_ID_SITE") ?: ""
                        val site = realm?.where(Site::class.java)?.equalTo("id", idSite)?.findFirst()
                        // The reply is a wrapper carrying either a response or an error, so both
                        // paths are checked below.
                        kobooApiLogged
                            .putBike(site?.id ?: "", it.id, BikePut(100))
                            .fromIOToMain()
                            .subscribe({
                                dismissDialogLoadingBikeAvailability()
                                val bike = it?.response()?.body()

                               // Success needs a non-null body and no error; anything else falls
                               // through to the error toast.
                               if (bike != null && !it.isError) {

                                   val bikeRealm = it.response()!!.body()!!
                                   // The returned bike is saved to Realm before the charge and
                                   // availability checks.
                                   realm?.executeTransaction {
                                       it.insertOrUpdate(bikeRealm)
                                   }
                                   // Battery too low to rent the bike
                                   if ((bikeRealm.charge_level ?: 0) < 30) {
                                       showDialogBikeNotAvailable()
                                   } else if (bikeRealm.is_available) {
                                       showDialogBikeAvailable()
                                   } else {
                                       showDialogBikeAlreadyRent()
                                   }
                               }
                               else {
                                   if (it.error() != null) {
                                       Timber.e(it.error())
                                   }
                                   // Any failure while reading or parsing the error body leaves
                                   // the message empty instead of throwing.
                                   val errorMessage = try {
                                       if (it.response()?.errorBody() != null) {
                                           val gson = GsonBuilder().create()
                                           val errorResponse = gson.fromJson(it.response()!!.errorBody()!!.string(), ErrorResponse::class.java)
                                           errorResponse.message
                                           ?: ""

                                       } else ""
                                   } catch (e: Exception) {
                                       ""
                                   }
                                   // For example, message "Bike locked" with code 409 gives "Bike
                                   // locked (409)", which is then prefixed with the generic error
                                   // text.
                                   val fullErrorMessage = String.format("%s (%s)", errorMessage, it.response()?.code()?.toString() ?: "")
                                   val messageToast = String.format("%s : %s", getString(R.string.error_generic), fullErrorMessage)
                                   toast(messageToast, Toast.LENGTH_LONG)
                                   // Resuming the preview with this fragment as handler lets the
                                   // user scan again after the error.
                                   view?.findViewById<ZXingScannerView>(R.id.scannerView)?.resumeCameraPreview(this)
                               }

                            }, {
                                // A failed call also resumes scanning and only logs, with no
                                // toast.
                                view?.findViewById<ZXingScannerView>(R.id.scannerView)?.resumeCameraPreview(this)
                                Timber.e(it)
                            })
                    }

                }

                else -> {
                    toast(R.string.error_network, Toast.LENGTH_LONG)
                    view?.findViewById<ZXingScannerView>(R.id.scannerView)?.resumeCameraPreview(this)
                }
            }
        }
    }

    override fun onSuccessPostRent() {
        isBikeRent = true
        // With no bikes left to scan, the cancel dialog is offered; otherwise the scan-end check
        // runs.
        if (nbBikesNotScan == 0) {
            showDialogCancelRent()
        } else {
            checkEndScanBikes()
        }
    }

    override fun showDialogPostRent() {
        showDialogSendingRent()
    }

    private fun showDialogBikeAvailable() {
        dialogBikeAvailable = DialogBikeAvailable()
        val transaction = childFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the dialog be added even after state is saved. Each call
        // creates a new instance and replaces the field.
        transaction.add(dialogBikeAvailable!!, "dialog_bike_available").commitAllowingStateLoss()
    }

    private fun showDialogLoadingBikeAvailability() {
        dialogCheckBikeAvailability = DialogCheckBikeAvailability()
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(dialogCheckBikeAvailability!!, "dialog_check_bike_availability").commitAllowingStateLoss()
    }

    private fun dismissDialogLoadingBikeAvailability() {
         dialogCheckBikeAvailability?.dismissAllowingStateLoss()
    }

    override fun dismissDialogPostRent() {
        dialogRentSending?.dismissAllowingStateLoss()
    }

    private fun showDialogSendingRent() {
        dialogRentSending = DialogRentSending()
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(dialogRentSending!!, "dialog_sending_rent").commitAllowingStateLoss()
    }

    companion object {
        /**
         * Packs the card token, book id and bike count into the arguments bundle.
         */
        fun newInstance(tokenCard: String, bookId: String, nbBikes: Int): FragmentScanBikesNoLock {
            val frag = FragmentScanBikesNoLock()
            val bundle = Bundle()
            bundle.putString("ARG_STRIPE_TOKEN", tokenCard)
            bundle.putString("ARG_ID_BOOK", bookId)
            bundle.putInt("ARG_NB_BIKES", nbBikes)
            frag.arguments = bundle
            return frag
        }
    }
}
