/*
 * Runs bike scanning for container sites. A scanned number is looked up among locally stored Bike
 * records, and a match that passes isBikeBelongsSite() triggers the rent post. After the rent
 * succeeds, the bike status is polled until it reads rented or the timeout fires. Wait and error
 * dialogs are added through the child fragment manager and kept in fields, so onStop can dismiss
 * any that are still showing.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import fr.talnevan.koboo.dialog.DialogErrorGetBikeStatus
import fr.talnevan.koboo.dialog.DialogRentSendingContainer
import fr.talnevan.koboo.dialog.DialogWaitGetBike
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.SiteType
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import timber.log.Timber

open class FragmentScanBikesContainer : AbstractFragmentScanBike() {

    override val siteType: SiteType = SiteType.TYPE_CONTAINER
    private var dialogWaitTakeBike: DialogWaitGetBike? = null
    private var dialogErrorGetBikeStatus: DialogErrorGetBikeStatus? = null
    private var dialogRentSendingContainer: DialogRentSendingContainer? = null

    companion object {
        fun newInstance(
            tokenCard: String,
            bookId: String,
            nbBikes: Int
        ): FragmentScanBikesContainer {
            val args = Bundle().apply {
                putString("ARG_STRIPE_TOKEN", tokenCard)
                putString("ARG_ID_BOOK", bookId)
                putInt("ARG_NB_BIKES", nbBikes)
            }
            return FragmentScanBikesContainer().apply {
                arguments = args
            }
        }
    }

    /**
     * Safe calls skip any dialog that was never created.
     */
    override fun onStop() {
        super.onStop()
        dialogRentSendingContainer?.dialog?.dismiss()
        dialogWaitTakeBike?.dialog?.dismiss()
        dialogErrorGetBikeStatus?.dialog?.dismiss()
    }

    /**
     * A missing realm or an unknown number both leave newBikeScan null, which shows the scan error
     * dialog.
     */
    override fun getBikeForCode(codeScan: Int) {

        val newBikeScan =
            realm?.where(Bike::class.java)?.equalTo("number", codeScan)?.findFirst()

        if (newBikeScan != null) {
            // bikeScan is set before the site check, so it holds the found bike even when the
            // check fails.
            bikeScan = newBikeScan
            if (isBikeBelongsSite()) {
                onBikeValid()
            }
        } else {
            showDialogErrorScanQrCode()
        }
    }

    override fun dismissDialogPostRent() {
        dialogRentSendingContainer?.dialog?.dismiss()
    }

    /**
     * The KEY_IS_MIXTE flag comes from isMixte(), which is false unless a subclass overrides it.
     */
    override fun showDialogPostRent() {
        dialogRentSendingContainer = DialogRentSendingContainer().apply {
            arguments = Bundle().apply {
                putBoolean("KEY_IS_MIXTE", isMixte())
            }
        }
        childFragmentManager.beginTransaction()
            .add(dialogRentSendingContainer!!, "rent_sending_container")
            .commitAllowingStateLoss()
    }

    override fun onSuccessPostRent() {
        // With no scanned bike nothing happens. A missing body or status counts as on_landmark.
        // takeUntil ends the stream at the first rented reply, and filter drops the others, so the
        // 35 second timeout runs until that reply arrives.
        bikeScan?.let { bike ->
            showDialogWaitGetBike()
            // Poll the bike status every 2 seconds until it is reported as rented
            kobooApiLogged.getBikeStatus(bike.id)
                .repeatWhen { it.delay(2, TimeUnit.SECONDS) }
                .takeUntil { (it.response()?.body()?.bike_status ?: Bike.STATUS.on_landmark.id) == Bike.STATUS.rented.id }
                .filter { (it.response()?.body()?.bike_status ?: Bike.STATUS.on_landmark.id) == Bike.STATUS.rented.id }
                .timeout(35, TimeUnit.SECONDS)
                .fromIOToMain()
                .doOnTerminate {
                    // doOnTerminate runs on both completion and error, so the wait dialog closes
                    // either way.
                    dialogWaitTakeBike?.dialog?.dismiss()
                }
                .subscribe({
                    checkEndScanBikes()
                }, {
                    Timber.e(it)
                    // A timeout or a failed request counts the bike as not scanned and refreshes
                    // the remaining count before the error dialog is shown.
                    nbBikesNotScan++
                    initBikes()
                    setNBRemainingBike()
                    showDialogErrorGetBikeStatusTimout()
                }).addTo(oneTimeDisposable)
        }
    }

    private fun showDialogErrorGetBikeStatusTimout() {
        dialogErrorGetBikeStatus = DialogErrorGetBikeStatus()
        childFragmentManager.beginTransaction()
            .add(dialogErrorGetBikeStatus!!, "timeout_get_bike_status")
            .commitAllowingStateLoss()
    }

    private fun showDialogWaitGetBike() {
        dialogWaitTakeBike = DialogWaitGetBike()
        childFragmentManager.beginTransaction().add(dialogWaitTakeBike!!, "wait_take_bike")
            .commitAllowingStateLoss()
    }

    /**
     * Subclasses can override this to run steps before or instead of posting the rent.
     */
    protected open fun onBikeValid() {
        postRent()
    }

    open fun isMixte(): Boolean {
        return false
    }
}
