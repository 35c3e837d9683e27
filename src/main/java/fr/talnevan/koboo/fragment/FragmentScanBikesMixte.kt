/*
 * Runs the rental step for a mixed-type site once a scanned bike is accepted: it passes the bike's
 * MAC address and padlock type to checkAndUseMacAddress, and when the padlock reports its status
 * it updates the bike on the server, then opens the padlock or goes straight to the rent. Padlock
 * callbacks arrive through the BleListener methods and are moved onto the UI thread before they
 * touch dialogs. The cancel-connect and retry-unlock events are subscribed when the activity is
 * created. The padlock manager is registered in onStart and unregistered in onStop. After the
 * status step the camera preview is resumed so another code can be scanned.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.widget.Toast

import com.google.gson.GsonBuilder

import fr.talnevan.koboo.R
import fr.talnevan.koboo.bluetooth.BleListener
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.dialog.DialogErrorUnlockRetry
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.model.PadlockType
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.BikePut
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.rxtools.ext.fromIOToMain

import io.reactivex.rxkotlin.addTo

import me.dm7.barcodescanner.zxing.ZXingScannerView

import timber.log.Timber

class FragmentScanBikesMixte : FragmentScanBikesContainer(), BleListener {
    companion object {
        /**
         * Stores the payment token, booking id and bike count in the fragment arguments under
         * fixed keys.
         */
        fun newInstance(tokenCard: String, bookId: String, nbBikes: Int) = FragmentScanBikesMixte().apply {
            arguments = Bundle().apply {
                putString("ARG_STRIPE_TOKEN", tokenCard)
                putString("ARG_ID_BOOK", bookId)
                putInt("ARG_NB_BIKES", nbBikes)
            }
        }
    }

    override val siteType: SiteType = SiteType.TYPE_MIXTE
    private var dialogErrorUnlockRetry: DialogErrorUnlockRetry? = null

    override fun isMixte() = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // On cancel, disconnects the padlock, using OLD_PADLOCK when the scanned bike has no type,
        // and restarts scanning.
        Events.eventCancelConnect.obs
            .fromIOToMain()
            .subscribe {
                PadlockManagerProxy.disconnectPadlock(bikeScan?.padlockType ?: PadlockType.OLD_PADLOCK)
                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
            }
            .addTo(oneTimeDisposable)

        // A retry reruns the whole connection path with the same bikeScan, as if the code had just
        // been scanned.
        Events.eventRetryUnlock.obs
            .fromIOToMain()
            .subscribe {
                onBikeValid()
            }
            .addTo(oneTimeDisposable)
        initBLE()
    }

    override fun onStart() {
        super.onStart()
        PadlockManagerProxy.registerManager(this)
    }

    override fun onStop() {
        super.onStop()
        PadlockManagerProxy.unregisterManager(requireActivity())
    }

    /**
     * Does nothing when bikeScan is null; a missing MAC address is passed as an empty string and a
     * missing type as OLD_PADLOCK.
     */
    override fun onBikeValid() {
        bikeScan?.let { bike ->
            val bikeType = bike.padlockType ?: PadlockType.OLD_PADLOCK
            checkAndUseMacAddress(bike.mac_address ?: "", bikeType)
        }
    }

    private fun showDialogErrorUnlock() {
        dialogErrorUnlockRetry = DialogErrorUnlockRetry()
        // commitAllowingStateLoss lets the dialog be added even after the fragment's state has
        // been saved.
        childFragmentManager.beginTransaction()
            .add(dialogErrorUnlockRetry!!, "dialog_error_unlock_retry")
            .commitAllowingStateLoss()
    }

    override fun handLockStatus(battery: Float, status: Int, macAddress: String, type: PadlockType) {
        // Padlock callbacks may arrive off the main thread, so all dialog and view work is posted
        // to it; nothing runs if the fragment is detached.
        activity?.runOnUiThread {
            Timber.d("Successfully retrieved lock status $status battery $battery")

            if (applicationContext.hasNetwork) {
                val idSite = arguments?.getString("ARG_ID_SITE") ?: ""
                val site: Site? = realm?.where(Site::class.java)?.equalTo("id", idSite)?.findFirst()
                val bikeId = bikeScan?.id ?: ""

                val bikeToPut = BikePut(100)

                kobooApiLogged.putBike(site?.id ?: "", bikeId, bikeToPut)
                    .fromIOToMain()
                    .subscribe({
                        dialogConnectToPadlock?.dialog?.dismiss()
                        // A null body counts as a failure even when the call itself did not error.
                        if (it.response()?.body() == null || it.isError) {
                            if (it.error() != null) {
                                Timber.e(it.error())
                            }
                            // Any missing error body or unparsable JSON leaves the message empty
                            // instead of throwing.
                            val errorMessage = try {
                                if (it.response()?.errorBody() != null) {
                                    GsonBuilder().create().fromJson(it.response()!!.errorBody()!!.string(), ErrorResponse::class.java).message ?: ""
                                } else {
                                    ""
                                }
                            } catch (e: Exception) {
                                ""
                            }
                            // For example, the message "Unknown bike" with code 404 gives "Unknown
                            // bike (404)"; with no response both parts are empty.
                            val fullErrorMessage = String.format("%s (%s)", errorMessage, it.response()?.code()?.toString() ?: "")
                            Toast.makeText(applicationContext,
                                String.format(
                                    "%s : %s",
                                    getString(R.string.error_generic),
                                    fullErrorMessage,
                                ),
                                Toast.LENGTH_LONG).show()
                        } else {
                            val bike = it.response()!!.body()!!
                            realm?.executeTransaction { realm -> realm.insertOrUpdate(bike) }
                            // Charge is checked before availability, and a null charge counts as
                            // 0: a bike at 25 that is marked available still gets the
                            // not-available dialog.
                            if ((bike.charge_level ?: 0) < 30) {
                                showDialogBikeNotAvailable()
                            } else if (bike.is_available) {
                                // Open the padlock unless its status already reports it as open
                                if ((type == PadlockType.OLD_PADLOCK && status != 0) || (type == PadlockType.MOSE && status != 1)) {
                                    // OLD_PADLOCK treats status 0 as open, while MOSE treats
                                    // status 1 as open. For example, a MOSE lock reporting 0 shows
                                    // the unlocking dialog and asks the manager to open it.
                                    showDialogPadlockUnlocking()
                                    PadlockManagerProxy.openPadlock(type, requireContext(), macAddress)
                                } else {
                                    // The padlock is already open, so the flow skips straight to
                                    // the rent.
                                    handLockOpen(macAddress, type)
                                }
                            } else {
                                showDialogBikeAlreadyRent()
                            }
                        }
                        // Scanning resumes after both a server error and a success.
                        view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
                    }, { err ->
                        dialogConnectToPadlock?.dialog?.dismiss()
                        view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
                        Timber.e(err)
                    }).addTo(oneTimeDisposable)
            } else {
                // Without a network, no server call is made and the user is told why.
                dialogConnectToPadlock?.dialog?.dismiss()
                Toast.makeText(applicationContext, R.string.error_network, Toast.LENGTH_LONG).show()
                view?.findViewById<ZXingScannerView>(R.id.scannerView)!!.resumeCameraPreview(this)
            }
        }
    }

    /**
     * Called when the padlock reports open: it closes the unlocking dialog, drops the Bluetooth
     * connection and then starts the rent.
     */
    override fun handLockOpen(macAddress: String, type: PadlockType) {
        activity?.runOnUiThread {
            dialogPadLockUnlocking?.dialog?.dismiss()
            PadlockManagerProxy.disconnectPadlock(type)
            postRent()
        }
    }

    /**
     * Any padlock error tears down the connection and both progress dialogs, then offers a retry
     * that triggers eventRetryUnlock.
     */
    override fun onError(error: String, type: PadlockType) {
        activity?.runOnUiThread {
            PadlockManagerProxy.disconnectPadlock(type)
            dialogConnectToPadlock?.dialog?.dismiss()
            dialogPadLockUnlocking?.dialog?.dismiss()
            showDialogErrorUnlock()
        }
    }

    /**
     * Padlock close events are ignored during this flow.
     */
    override fun handLockClose(macAddress: String, type: PadlockType) {

    }
}
