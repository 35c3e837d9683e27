/*
 * Runs the free-floating rental scan flow. A scanned number is matched to a locally stored Bike,
 * and its MAC address and padlock type go to checkAndUseMacAddress. When the padlock reports its
 * status, the reported battery is sent with putBike, the returned bike is saved to Realm, and its
 * charge and availability choose the dialog shown. A rent event calls postRent; on success
 * isBikeRent is set and the padlock is told to open, and an opened lock is disconnected before
 * checkEndScanBikes runs. onError reads isBikeRent to choose between the success activity and the
 * unlock error dialog.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.widget.Toast

import com.google.gson.GsonBuilder

import fr.talnevan.koboo.activity.ActivityRentSendSuccess
import fr.talnevan.koboo.bluetooth.BleListener
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.dialog.DialogBikeAvailable
import fr.talnevan.koboo.dialog.DialogErrorUnlock
import fr.talnevan.koboo.dialog.DialogRentSending
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.PadlockType
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.R
import fr.talnevan.koboo.rest.model.BikePut
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.toast
import fr.velnerel.rxtools.ext.fromIOToMain

import io.reactivex.rxkotlin.addTo

import me.dm7.barcodescanner.zxing.ZXingScannerView

import timber.log.Timber

/**
 * Padlock callbacks are registered through PadlockManagerProxy, and each handler wraps its work in
 * runOnUiThread before touching dialogs or the scanner view.
 */
class FragmentScanBikesFF : AbstractFragmentScanBike(), BleListener {

    override val siteType: SiteType = SiteType.TYPE_FREE_FLOATING

    /**
     * These dialog references let onStop dismiss whatever is still on screen, and let
     * showDialogErrorUnlock avoid stacking duplicate error dialogs.
     */
    private var dialogErrorUnlock: DialogErrorUnlock? = null
    private var dialogBikeAvailable: DialogBikeAvailable? = null
    private var dialogRentSending: DialogRentSending? = null

    /**
     * Reset to false on every scan and set to true only in onSuccessPostRent, so a padlock error
     * means "rent already posted" only after the server accepted the rent.
     */
    private var isBikeRent: Boolean = false

    /*____________________________________________________*/
    /*_______________ LIFECYCLE _________________________*/
    /*__________________________________________________*/

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both event subscriptions switch to the main thread and are kept in oneTimeDisposable.
        Events.eventRentBike.obs
            .fromIOToMain()
            .subscribe {
                postRent()
            }
            .addTo(oneTimeDisposable)

        Events.eventCancelConnect.obs
            .fromIOToMain()
            .subscribe {
                // Falls back to OLD_PADLOCK when no bike was scanned. It then hands the fragment
                // back to the scanner as its result handler so the next code can be read.
                PadlockManagerProxy.disconnectPadlock(
                    bikeScan?.padlockType ?: PadlockType.OLD_PADLOCK
                )
                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
            }
            .addTo(oneTimeDisposable)

        initBLE()
    }

    override fun onStart() {
        super.onStart()
        // PadlockManagerProxy callbacks reach this fragment only after this registration.
        PadlockManagerProxy.registerManager(this)
    }

    override fun onStop() {
        super.onStop()

        // Open dialogs are dismissed on stop so none stays attached while the fragment is not
        // visible.
        if (dialogErrorUnlock != null && dialogErrorUnlock?.dialog != null) dialogErrorUnlock?.dialog?.dismiss()
        if (dialogBikeAvailable != null && dialogBikeAvailable?.dialog != null) dialogBikeAvailable?.dialog?.dismiss()
        if (dialogRentSending?.dialog != null) dialogRentSending?.dialog?.dismiss()

        PadlockManagerProxy.unregisterManager(requireActivity())
    }

    /*____________________________________________________*/
    /*_______________ INIT _____________________________*/
    /*__________________________________________________*/


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param tokenCard token to use to pay
         * @param bookId id of book
         * @param nbBikes number of bikes to rent
         *
         * @return A new instance of fragment FragmentScanBikesFF.
         */
        fun newInstance(tokenCard: String, bookId: String, nbBikes: Int) =
            FragmentScanBikesFF().apply {
                // The values are stored under these literal keys, for example tokenCard "t",
                // bookId "b" and nbBikes 2 produce three entries.
                arguments = Bundle().apply {
                    putString("ARG_STRIPE_TOKEN", tokenCard)
                    putString("ARG_ID_BOOK", bookId)
                    putInt("ARG_NB_BIKES", nbBikes)
                }
            }
    }


    /*____________________________________________________*/
    /*_______________ ABSTRACT FUN ___________________*/
    /*__________________________________________________*/

    override fun getBikeForCode(codeScan: Int) {
        // Cleared first so an error from a previous bike's unlock cannot be read as a successful
        // rent of this one.
        isBikeRent = false

        // Takes the first Bike whose number equals the scanned code. A null realm gives null,
        // which is handled like an unknown code.
        val bike = realm?.where(Bike::class.java)?.equalTo("number", codeScan)?.findFirst()

        if (bike != null) {
            bikeScan = bike

            if (isBikeBelongsSite()) {
                // A missing MAC address is passed as an empty string and a missing type as
                // OLD_PADLOCK.
                checkAndUseMacAddress(bike.mac_address ?: "", bike.padlockType ?: PadlockType.OLD_PADLOCK)
            }
        } else {
            showDialogErrorScanQrCode()
        }
    }

    override fun onSuccessPostRent() {
        // Set before the open request so an error raised while opening is routed to the success
        // activity.
        isBikeRent = true
        showDialogPadlockUnlocking()
        PadlockManagerProxy.openPadlock(
            bikeScan?.padlockType ?: PadlockType.OLD_PADLOCK,
            requireActivity(),
            bikeScan?.mac_address ?: ""
        )
    }

    override fun showDialogPostRent() = showDialogSendingRent()

    override fun dismissDialogPostRent() {
        // Does nothing if the sending dialog was never shown. It tolerates a saved instance state.
        dialogRentSending?.dismissAllowingStateLoss()
    }

    private fun showDialogErrorUnlock() {
        // A new dialog is only shown when none exists or the existing one has been hidden
        if (dialogErrorUnlock == null || dialogErrorUnlock?.dialog?.isShowing == false) {

            // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState,
            // where a plain commit would throw.
            dialogErrorUnlock = DialogErrorUnlock()
            childFragmentManager.beginTransaction()
                .add(dialogErrorUnlock!!, "dialog_error_unlock")
                .commitAllowingStateLoss()
        }
    }

    private fun showDialogSendingRent() {
        // There is no guard here, so each call replaces the reference, and an earlier instance is
        // no longer reachable from onStop.
        dialogRentSending = DialogRentSending()
        childFragmentManager.beginTransaction()
            .add(dialogRentSending!!, "dialog_sending_rent")
            .commitAllowingStateLoss()
    }

    private fun showDialogBikeAvailable() {
        dialogBikeAvailable = DialogBikeAvailable()
        childFragmentManager.beginTransaction()
            .add(dialogBikeAvailable!!, "dialog_bike_available")
            .commitAllowingStateLoss()
    }

    /*____________________________________________________*/
    /*____________ CALLBACKS LOCK/ BIKE _______________*/
    /*__________________________________________________*/

    override fun handLockStatus(battery: Float, status: Int, macAddress: String, type: PadlockType) {
        // If the fragment has no activity, the status report is dropped.
        activity?.runOnUiThread {
            Timber.d("Successfully retrieved lock status $status battery $battery")

            if (applicationContext.hasNetwork) {

                // Runs only when a bike has been scanned.
                bikeScan?.let { bike ->

                    val idSite = arguments?.getString("ARG_ID_SITE") ?: ""
                    val site = realm?.where(Site::class.java)?.equalTo("id", idSite)?.findFirst()

                    // An unknown site id is sent as an empty string; the battery level the padlock
                    // reported is sent as the bike's charge level.
                    kobooApiLogged.putBike(
                        site?.id ?: "",
                        bike.id,
                        BikePut(
                            charge_level = battery.toInt()
                        )
                    )
                        .fromIOToMain()
                        .subscribe({
                            // The connecting dialog is closed on every reply, whether it succeeds
                            // or fails.
                            dialogConnectToPadlock?.dialog?.dismiss()

                            val newBike = it?.response()?.body()

                            // The reply is a Retrofit Result. Success needs a body and no error,
                            // and anything else falls to the error branch.
                            if (newBike != null && it.isError == false) {
                                val bikeRealm = it.response()!!.body()!!

                                // Saving before the check means later lookups by number see the
                                // charge and availability the server returned.
                                realm?.executeTransaction { realm ->
                                    realm.insertOrUpdate(bikeRealm)
                                }
                                // A null charge counts as 0. Charge 25 shows "not available" even
                                // when is_available is true, charge 80 with is_available true
                                // shows "available", and charge 80 with is_available false shows
                                // "already rent".
                                if ((bikeRealm.charge_level ?: 0) < 30) {
                                    showDialogBikeNotAvailable()
                                } else if (bikeRealm.is_available) {
                                    showDialogBikeAvailable()
                                } else {
                                    showDialogBikeAlreadyRent()
                                }

                            } else {
                                if (it.error() != null) {
                                    Timber.e(it.error())
                                }

                                // The server's error body is parsed as ErrorResponse. A missing
                                // body, a missing message or any parse exception leaves the
                                // message empty.
                                val errorMessage = try {
                                    if (it!!.response()?.errorBody() != null) {
                                        val gson = GsonBuilder().create()
                                        val errorResponse = gson.fromJson(
                                            it.response()!!.errorBody()!!.string(),
                                            ErrorResponse::class.java
                                        )
                                        errorResponse.message ?: ""
                                    } else {
                                        ""
                                    }
                                } catch (e: Exception) {
                                    ""
                                }

                                // Shows, for example, "<generic error> : Bike locked (409)". With
                                // no HTTP response, the message and code parts are empty.
                                toast(
                                    String.format(
                                        "%s : %s",
                                        getString(R.string.error_generic),
                                        String.format(
                                            "%s (%s)",
                                            errorMessage,
                                            it.response()?.code()?.toString() ?: ""
                                        )
                                    ),
                                    Toast.LENGTH_LONG
                                )
                                // The scanner is resumed on every failure path so the user can
                                // scan another code; the reply is dropped once the fragment's view
                                // is gone, as the subscription ends with it.
                                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!
                                    .resumeCameraPreview(this)
                            }
                        }, {
                            // A failure in the request stream itself shows no toast. It only
                            // closes the dialog, resumes scanning and logs.
                            dialogConnectToPadlock?.dialog?.dismiss()
                            view?.findViewById<ZXingScannerView>(R.id.scannerView)!!
                                .resumeCameraPreview(this)
                            Timber.e(it)
                        }).addTo(oneTimeDisposable)
                }
            } else {
                // Without a network, putBike is never called, and the user is told and can scan
                // again.
                dialogConnectToPadlock?.dialog?.dismiss()
                Toast.makeText(applicationContext, R.string.error_network, Toast.LENGTH_LONG).show()
                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
            }
        }
    }

    override fun handLockOpen(macAddress: String, type: PadlockType) {
        activity?.runOnUiThread {
            // After the lock opens, the link is closed by padlock type before checkEndScanBikes
            // runs.
            dialogPadLockUnlocking?.dialog?.dismiss()
            PadlockManagerProxy.disconnectPadlock(type)
            checkEndScanBikes()
        }
    }

    /**
     * Lock-close events are ignored by this flow.
     */
    override fun handLockClose(macAddress: String, type: PadlockType) {
        // Nothing to do
    }

    override fun onError(error: String, type: PadlockType) {
        requireActivity().runOnUiThread {
            // Both padlock dialogs are closed whatever stage the error came from.
            PadlockManagerProxy.disconnectPadlock(type)

            dialogConnectToPadlock?.dialog?.dismiss()
            dialogPadLockUnlocking?.dialog?.dismiss()

            if (isBikeRent) {
                // Without a scanned bike, nothing more happens after the dialogs close.
                val bike = bikeScan ?: return@runOnUiThread
                startActivityForResult(
                    ActivityRentSendSuccess.getIntent(
                        requireActivity(),
                        bike.mac_address ?: "",
                        type
                    ),
                    2749
                )
            } else {
                // Before the rent was posted, an error shows the unlock error dialog, which is not
                // stacked if one is already visible.
                showDialogErrorUnlock()
            }
        }
    }
}
