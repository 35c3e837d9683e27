/*
 * Base for fragments shown during a rent, where leaving the screen means cancelling the booking. A
 * back press leads straight to onCancelRent when there are no bikes not rented; otherwise it opens
 * DialogCancelRent. Confirmation comes back through Events.dialogCancelRentEvents, which triggers
 * putBook. putBook shows a "cancelling" dialog, sends PutBook, and then either calls onCancelRent
 * or shows an error dialog. All three dialogs are dismissed in onPause.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import fr.talnevan.koboo.dialog.DialogCancelRent
import fr.talnevan.koboo.dialog.DialogCancelRentError
import fr.talnevan.koboo.dialog.DialogCancellingRent
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.rest.model.PutBook
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

abstract class AbstractFragmentRenting : AbstractFragmentLogged(), OnBackPressedListener {

    // Dialog fragments
    private var dialogCancelRent: DialogCancelRent? = null
    private var dialogCancelRentError: DialogCancelRentError? = null
    private var dialogCancellingRent: DialogCancellingRent? = null

    private var mLastRent: Rent? = null

    /**
     * When false, putBook sends no request and calls onCancelRent directly.
     */
    protected var canCancelRent: Boolean = true



    // Lifecycle
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every event emitted runs putBook on the main thread. The subscription is held in
        // oneTimeDisposable.
        Events.dialogCancelRentEvents.obs.fromIOToMain().subscribe {
                putBook()
        }.addTo(oneTimeDisposable)
    }

    /**
     * Returning true consumes the back press, so the screen is left only through onCancelRent.
     */
    override fun onBackPressed(): Boolean {
        showDialogCancelRent()
        return true
    }

    override fun onPause() {
        super.onPause()

        dialogCancelRent?.dismiss()
        dialogCancellingRent?.dismiss()
        dialogCancelRentError?.dismiss()
    }

    // Dialogs
    protected fun showDialogCancelRent() {
        // When ARG_NB_BIKES is missing, nbBikesNotRent is 0, so no dialog is shown and the rent is
        // cancelled at once.
        if (nbBikesNotRent == 0) {
            onCancelRent()
        } else {
            initDialogCancelRent()
        }
    }

    private fun showDialogCancelling(){
        dialogCancellingRent = DialogCancellingRent()
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved,
        // but such a dialog is not restored.
        childFragmentManager.beginTransaction()
            .add(dialogCancellingRent!!, "cancelling location")
            .commitAllowingStateLoss()
    }

    private fun showDialogErrorCancelling(){
        dialogCancelRentError = DialogCancelRentError()
        childFragmentManager.beginTransaction()
            .add(dialogCancelRentError!!, "cancelling error location")
            .commitAllowingStateLoss()
    }


    protected open fun initDialogCancelRent() {
        dialogCancelRent = DialogCancelRent.newInstance(nbBikesNotRent)
        childFragmentManager.beginTransaction()
            .add(dialogCancelRent!!, "cancel location")
            .commitAllowingStateLoss()
    }

    // PutBook
    private fun putBook() {
        showDialogCancelling()
        if (canCancelRent) {
            // A missing argument sends an empty book id to the API.
            val bookId = arguments?.getString("ARG_ID_BOOK") ?: ""
            // The count is 0 unless a subclass overrides nbBikesPutBook.
            val putRent = PutBook(nbBikesPutBook)
            kobooApiLogged.putBook(bookId, putRent)
                .fromIOToMain()
                .subscribe(
                    {
                        dialogCancellingRent?.dialog?.dismiss()
                        // A missing or unsuccessful response is treated the same way and shows the
                        // error dialog.
                        if (it.response()?.isSuccessful == true) {
                            onCancelRent()
                        } else {
                            showDialogErrorCancelling()
                        }
                    },
                    {
                        // Network or other stream errors also end in the error dialog and are
                        // logged.
                        dialogCancellingRent?.dialog?.dismiss()
                       showDialogErrorCancelling()
                        Timber.e(it)

                    }).addTo(oneTimeDisposable)
        } else {
            dialogCancelRent?.dialog?.dismiss()
            onCancelRent()
        }
    }

    // Properties
    protected abstract fun onCancelRent()

    /**
     * Bundle.getInt returns 0 for a missing key, and the elvis operator covers null arguments.
     */
    protected open val nbBikesNotRent: Int
        get() = arguments?.getInt("ARG_NB_BIKES") ?: 0

    protected open val nbBikesPutBook: Int
        get() = 0
}
