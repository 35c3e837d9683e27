/*
 * Drives a rental in which the user scans one bike QR code at a time: the camera or a typed bike
 * number yields an integer code, and the subclass resolves it through getBikeForCode. The subclass
 * is expected to set bikeScan before postRent, which sends the rent request, retries while the
 * server answers 503, and then recomputes nbBikesNotScan from the server's reply. The subclass
 * then calls checkEndScanBikes, which either opens the success screen or clears bikeScan and
 * resumes the camera preview for the next bike. Each dialog is added to the child fragment manager
 * with state loss allowed and kept in a field so that onStop can dismiss it.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.binaryfork.spanny.Spanny
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.tbruyelle.rxpermissions2.RxPermissions
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityRentSuccess
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.dialog.DialogBikeAlreadyRent
import fr.talnevan.koboo.dialog.DialogBikeNotAvailable
import fr.talnevan.koboo.dialog.DialogBikeNotOnSiteSelected
import fr.talnevan.koboo.dialog.DialogCancelScanRent
import fr.talnevan.koboo.dialog.DialogConnectToPadlock
import fr.talnevan.koboo.dialog.DialogErrorRent
import fr.talnevan.koboo.dialog.DialogErrorRentTimeout
import fr.talnevan.koboo.dialog.DialogErrorScanQrCode
import fr.talnevan.koboo.dialog.DialogPadLockUnlocking
import fr.talnevan.koboo.dialog.DialogScanInfo
import fr.talnevan.koboo.dialog.DialogTypeBikeNumber
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.event.PublishEvent
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.PadlockType
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.rest.model.PostRent
import fr.talnevan.koboo.rest.model.ResponsePostRent
import fr.talnevan.koboo.utils.MacAdressValid
import fr.talnevan.koboo.view.BikeScanView
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hideKeyboard
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_scan_bikes.*
import me.dm7.barcodescanner.zxing.ZXingScannerView
import timber.log.Timber
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

abstract class AbstractFragmentScanBike : AbstractFragmentRenting(), ZXingScannerView.ResultHandler {

    /**
     * Each show method replaces its field with a new dialog, so onStop only dismisses the dialog
     * most recently shown of each kind.
     */
    private var dialogErrorRent: DialogErrorRent? = null
    private var dialogErrorScanQrCode: DialogErrorScanQrCode? = null
    private var dialogTypeBikeNumber: DialogTypeBikeNumber? = null
    private var dialogBikeNotAvailable: DialogBikeNotAvailable? = null
    private var dialogErrorRentTimeout: DialogErrorRentTimeout? = null
    private var dialogCancelScanRent: DialogCancelScanRent? = null
    protected var dialogConnectToPadlock: DialogConnectToPadlock? = null
    private var dialogBikeAlreadyRent: DialogBikeAlreadyRent? = null
    protected var dialogPadLockUnlocking: DialogPadLockUnlocking? = null
    private var dialogBikeNotOnSiteSelected: DialogBikeNotOnSiteSelected? = null

    /**
     * Receives the integer parsed from a scanned QR code or from the typed bike number event.
     */
    abstract fun getBikeForCode(codeScan: Int)

    abstract val siteType: SiteType

    abstract fun onSuccessPostRent()

    abstract fun showDialogPostRent()

    abstract fun dismissDialogPostRent()

    /**
     * Count of bikes in the booking that still have no rent; it starts from ARG_NB_BIKES and after
     * each successful post it is reset from the server's reply.
     */
    protected var nbBikesNotScan: Int = 0

    /**
     * Carries scanned text from the scanner callback to a subscriber that observes it on the main
     * thread.
     */
    private var scanEvents: PublishEvent<String> = PublishEvent()

    /**
     * The bike currently being rented; postRent does nothing while it is null, and
     * checkEndScanBikes clears it before the next scan.
     */
    protected var bikeScan: Bike? = null

    override fun getLayoutId() = R.layout.fragment_scan_bikes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Accepts only QR codes, and sets this fragment as the handler that receives decoded
        // results.
        scannerView.setAspectTolerance(0.5f)
        scannerView.setAutoFocus(true)
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)
        scannerView.setFormats(formats)
        scannerView.setShouldScaleToFill(false)
        scannerView.setResultHandler(this)

        /* Subscribe event on QRcode is read */
        scanEvents.obs.observeOn(AndroidSchedulers.mainThread()).subscribe { codeScan: String ->
            activity?.hideKeyboard()
            // Only numeric text reaches this point, because handleResult filters out everything
            // else first.
            onScanQrCode(codeScan)
        }.addTo(oneTimeDisposable)

        // A retry request from elsewhere reposts the rent for the same bikeScan.
        Events.eventRetrySendRent.obs.fromIOToMain().subscribe {
            postRent()
        }.addTo(oneTimeDisposable)

        // A typed bike number takes the same path as a scanned one, minus the parse step.
        Events.eventBikeNumberType.obs.fromIOToMain().subscribe { codeScan ->
            activity?.hideKeyboard()
            getBikeForCode(codeScan)
        }.addTo(oneTimeDisposable)

        Events.eventNbTryForDiscoverServiceIsOut.obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            Toast.makeText(applicationContext, R.string.lock_error_services_empty, Toast.LENGTH_LONG).show()
        }.addTo(oneTimeDisposable)

        // Without a scanned bike, the padlock type falls back to OLD_PADLOCK. The preview is
        // resumed because the scanner stops delivering results after each decode until
        // resumeCameraPreview is called.
        Events.eventClickClose.obs.fromIOToMain().subscribe {
            PadlockManagerProxy.disconnectPadlock(bikeScan?.padlockType ?: PadlockType.OLD_PADLOCK)
            scannerView.resumeCameraPreview(this)
        }.addTo(oneTimeDisposable)

        textViewTypeBikeNumber.setOnClickListener { showDialogBikeNumber() }

        textViewFinishRent.setOnClickListener {
            showDialogCancelRent()
        }

        // The counters and the bike row are built only after the count is read, since both depend
        // on it.
        nbBikesNotScan = arguments?.getInt("ARG_NB_BIKES", 0) ?: 0

        setNBRemainingBike()

        initBikes()
    }

    override fun onResume() {
        super.onResume()
        // The permission is only checked here, not requested; without it the camera stays off and
        // the no-camera text is shown.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scannerView.startCamera()
            textViewNoCamera.gone()
        } else {
            textViewNoCamera.show()
        }
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun onStop() {
        super.onStop()
        // Dialogs are dismissed on stop so that none stays attached when the fragment comes back.
        dialogErrorRent?.dialog?.dismiss()
        dialogErrorScanQrCode?.dialog?.dismiss()
        dialogTypeBikeNumber?.dialog?.dismiss()
        dialogBikeNotAvailable?.dialog?.dismiss()
        dialogErrorRentTimeout?.dialog?.dismiss()
        dialogCancelScanRent?.dialog?.dismiss()
        dialogConnectToPadlock?.dialog?.dismiss()
        dialogBikeAlreadyRent?.dialog?.dismiss()
        dialogPadLockUnlocking?.dialog?.dismiss()
        dialogBikeNotOnSiteSelected?.dialog?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.scan_bike, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_info -> {
                DialogScanInfo().show(childFragmentManager, "info")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2749 is the request code used by showScreenCongratulations. Whatever the result, the
        // hosting activity finishes, and it passes RESULT_OK on only when the success screen
        // returned it.
        if (requestCode == 2749) {
            if (resultCode == Activity.RESULT_OK) {
                activity?.setResult(Activity.RESULT_OK)
            }
            activity?.finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCancelRent() {
        // If at least one bike was rented, the success screen is still shown; otherwise the
        // activity simply closes.
        if (nbBikesPutBook > 0) {
            showScreenCongratulations()
        } else {
            activity?.finish()
        }
    }

    override val nbBikesNotRent: Int get() {
        return nbBikesNotScan
    }

    /**
     * Bikes already rented, derived from the count. For example, ARG_NB_BIKES = 3 and
     * nbBikesNotScan = 2 give 1.
     */
    override val nbBikesPutBook: Int get() {
        return (arguments?.getInt("ARG_NB_BIKES", 0) ?: 0) - nbBikesNotScan
    }

    override fun initDialogCancelRent() {
        // The dialog receives the rented count, the total and the count still missing, in that
        // order.
        val nbBikes = arguments?.getInt("ARG_NB_BIKES", 0) ?: 0
        val nbBikesOut = nbBikesNotScan
        val nbBikesIn = nbBikesPutBook

        dialogCancelScanRent = DialogCancelScanRent.newInstance(nbBikesIn, nbBikes, nbBikesOut)
        childFragmentManager.beginTransaction().apply {
            add(dialogCancelScanRent!!, "dialog_cancel_scan_rent")
            commitAllowingStateLoss()
        }
    }

    protected fun initBikes() {
        val nbBikes = arguments?.getInt("ARG_NB_BIKES", 0) ?: 0
        // There are only four bike views, so at most four bikes are pictured. With one bike or
        // none, the whole row and its separator are hidden.
        if (nbBikes > 1) {
            listOf(bikeScanViewFirst, bikeScanViewSecond, bikeScanViewThird, bikeScanViewFourth).forEachIndexed { i, view ->
                view as BikeScanView
                // Views beyond the booked count are hidden. With 3 bikes, the fourth view (i = 3)
                // is gone.
                if (nbBikes < i + 1) {
                    view.gone()
                } else {
                    view.show()
                    val nbBikesPutBook = this.nbBikesPutBook
                    view.setConfigurationState(
                        when {
                            // The view at index nbBikesPutBook is the bike being scanned now,
                            // lower indexes are done, and higher ones are pending. For example,
                            // with 3 bikes and 1 rented, the views read CONFIGURE,
                            // IN_CONFIGURATION, NOT_CONFIGURE.
                            i == nbBikesPutBook -> BikeScanView.StateBike.IN_CONFIGURATION
                            i > nbBikesPutBook -> BikeScanView.StateBike.NOT_CONFIGURE
                            else -> BikeScanView.StateBike.CONFIGURE
                        }
                    )
                }
            }
        } else {
            viewSepBikes.gone()
            linearLayoutBikes.gone()
        }
    }

    override fun handleResult(result: Result?) {
        // A null result is ignored, so no dialog is shown.
        if (result != null) {
            val qrCodeScanned = result.text
            //Check QR code is a number
            if (qrCodeScanned.toIntOrNull() != null) {
                // toIntOrNull also rejects numbers beyond the Int range, so those end in the error
                // dialog as well.
                scanEvents.set(qrCodeScanned)
            } else {
                showDialogErrorScanQrCode()
            }
        }
    }

    private fun onScanQrCode(codeScan: String) {
        // The parse cannot normally fail here, but a NumberFormatException still ends in the scan
        // error dialog.
        try {
            getBikeForCode(codeScan.toInt())
        } catch (e: NumberFormatException) {
            showDialogErrorScanQrCode()
        }
    }

    protected fun setNBRemainingBike() {
        // Without an attached context the text is left unchanged.
        context?.apply {
            // The formatted sentence contains the count, and findAndSpan applies the bold font to
            // that number's text.
            textViewNbBikeToFlash.text = Spanny(getString(R.string.rent_bike_remaining_qr_code_format, nbBikesNotScan))
                .findAndSpan(nbBikesNotScan.toString()) { CustomTypefaceSpan(ResourcesCompat.getFont(this, R.font.quicksand_bold)!!) }
        }
    }

    protected fun showDialogErrorRent(errorMessage: String) {
        dialogErrorRent = DialogErrorRent.getDialog(errorMessage)
        childFragmentManager.beginTransaction().apply {
            add(dialogErrorRent!!, "dialog_error_rent")
            commitAllowingStateLoss()
        }
    }

    private fun showDialogBikeNumber() {
        dialogTypeBikeNumber = DialogTypeBikeNumber()
        childFragmentManager.beginTransaction().apply {
            add(dialogTypeBikeNumber!!, "dialog_type_bike_number")
            commitAllowingStateLoss()
        }
    }

    protected fun showDialogErrorScanQrCode() {
        // A rapid series of bad scans would otherwise stack error dialogs; a new one is added only
        // when the previous one is not resumed.
        if (dialogErrorScanQrCode?.isResumed != true) {
            dialogErrorScanQrCode = DialogErrorScanQrCode()
            childFragmentManager.beginTransaction().apply {
                add(dialogErrorScanQrCode!!, "dialog_error_scan_qrcode")
                commitAllowingStateLoss()
            }
        }
    }

    protected fun showDialogBikeNotAvailable() {
        dialogBikeNotAvailable = DialogBikeNotAvailable()
        childFragmentManager.beginTransaction().apply {
            add(dialogBikeNotAvailable!!, "dialog_bike_not_available")
            commitAllowingStateLoss()
        }
    }

    protected fun showDialogErrorPostRentTimout() {
        dialogErrorRentTimeout = DialogErrorRentTimeout()
        childFragmentManager.beginTransaction().apply {
            add(dialogErrorRentTimeout!!, "dialog_error_rent_timeout")
            commitAllowingStateLoss()
        }
    }

    private fun showDialogConnectPadlock() {
        dialogConnectToPadlock = DialogConnectToPadlock()
        childFragmentManager.beginTransaction().apply {
            add(dialogConnectToPadlock!!, "dialog_connect_padlock")
            commitAllowingStateLoss()
        }
    }

    protected fun showDialogBikeAlreadyRent() {
        dialogBikeAlreadyRent = DialogBikeAlreadyRent()
        childFragmentManager.beginTransaction().apply {
            add(dialogBikeAlreadyRent!!, "dialog_bike_already_rent")
            commitAllowingStateLoss()
        }
    }

    protected fun showDialogPadlockUnlocking() {
        dialogPadLockUnlocking = DialogPadLockUnlocking()
        childFragmentManager.beginTransaction().apply {
            add(dialogPadLockUnlocking!!, "dialog_padlock_unlocking")
            commitAllowingStateLoss()
        }
    }

    private fun showDialogErrorBikeNotOnSiteSelected() {
        dialogBikeNotOnSiteSelected = DialogBikeNotOnSiteSelected()
        childFragmentManager.beginTransaction().apply {
            add(dialogBikeNotOnSiteSelected!!, "dialog_bike_not_on_site")
            commitAllowingStateLoss()
        }
    }

    protected open fun postRent() {
        // With no bike scanned, no request is sent and no dialog appears.
        bikeScan?.let { bike ->
            Timber.d("POST RENT bike id = ${bike.id}")

            // The subclass's progress dialog stays up until the final answer or the error callback
            // dismisses it.
            showDialogPostRent()

            // The token, booking id and site id default to empty strings when absent, while the
            // voucher id stays nullable.
            val stripeToken = arguments?.getString("ARG_STRIPE_TOKEN", "") ?: ""
            val idBook = arguments?.getString("ARG_ID_BOOK", "") ?: ""
            val idVoucher: String? = arguments?.getString("ARG_ID_VOUCHER")
            val idSite = arguments?.getString("ARG_ID_SITE", "") ?: ""

            // The POST resubscribes 2 seconds after each completion. takeUntil stops after the
            // first answer whose code is not 503, and filter hides the 503 answers, so only one
            // result reaches the subscriber. A missing response also stops the loop. The
            // one-minute timeout counts from subscription to that first non-503 answer, so about
            // 30 consecutive 503 replies end in the timeout dialog.
            val rentRequest = PostRent(stripeToken, bike.id, idBook, idVoucher)

            // Retry every 2 seconds while the server answers 503
            kobooApiLogged.postRent(idSite, rentRequest)
                .repeatWhen { it.delay(2, TimeUnit.SECONDS) }
                .takeUntil { it.response()?.code() != HttpURLConnection.HTTP_UNAVAILABLE }
                .filter { it.response()?.code() != HttpURLConnection.HTTP_UNAVAILABLE }
                .timeout(1, TimeUnit.MINUTES)
                .fromIOToMain()
                .subscribe({ result ->

                    dismissDialogPostRent()

                    // A successful response with a null body only dismisses the progress dialog.
                    if (result.response()?.isSuccessful == true) {
                        result.response()?.body()?.let { responsePostRent: ResponsePostRent ->
                            /* Success add book*/
                            realm?.executeTransaction {
                                it.insertOrUpdate(responsePostRent.rents)
                            }

                            /* calculate nb bike remaining --> do not forgot the current scanning bike */
                            nbBikesNotScan = responsePostRent.book.nb_bikes - responsePostRent.rents.count()
                            // The counts are updated before onSuccessPostRent, so the subclass
                            // callback sees the new remaining count.
                            initBikes()
                            setNBRemainingBike()
                            onSuccessPostRent()
                        }
                    } else {
                        // A 404 means the bike is not available, and a 402 shows the payment error
                        // text.
                        if (result.response()?.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            showDialogBikeNotAvailable()
                        } else if (result.response()?.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                            showDialogErrorRent(getString(R.string.rent_stripe_error))
                        } else {
                            // Any other failure tries to read an ErrorResponse JSON from the error
                            // body. A missing body, or any parse or read exception, yields an
                            // empty message.
                            if (result.error() != null) {
                                Timber.e(result.error())
                            }

                            var errorMessageString = try {
                                if (result.response()?.errorBody() != null) {
                                    GsonBuilder().create().fromJson(result.response()!!.errorBody()!!.string(), ErrorResponse::class.java).message ?: ""
                                } else {
                                    ""
                                }
                            } catch (e: Exception) {
                                ""
                            }

                            // The HTTP code is appended in parentheses. For example, a message
                            // "Bike locked" with code 409 becomes "Bike locked (409)".
                            errorMessageString = String.format("%s (%s)", errorMessageString, result.response()?.code()?.toString() ?: "")

                            showDialogErrorRent(errorMessageString)
                        }
                    }
                }, {
                    // Stream errors, including the one-minute timeout, all lead to the timeout
                    // dialog.
                    Timber.e(it)
                    dismissDialogPostRent()
                    showDialogErrorPostRentTimout()
                }).addTo(oneTimeDisposable)
        }
    }

    protected fun checkEndScanBikes() {
        // Once no bikes are left, the success screen opens. Otherwise bikeScan is cleared so that
        // the next postRent cannot reuse it.
        if (nbBikesNotScan == 0) {
            /* And init success rent if all bikes are scan*/
            showScreenCongratulations()
        } else {
            /* Else scan the next bike */
            bikeScan = null
            // The scanner delivers no new results until the preview is resumed here.
            scannerView.resumeCameraPreview(this)
        }
    }

    private fun showScreenCongratulations() {
        // The result comes back through onActivityResult with request code 2749.
        startActivityForResult(ActivityRentSuccess.getIntent(requireContext(), siteType), 2749)
    }

    protected fun checkAndUseMacAddress(macAddress: String, padlockType: PadlockType) {
        // An invalid MAC address is treated as an unreadable QR code.
        if (MacAdressValid.isMacAdressValid(macAddress)) {
            // Fine location permission is requested before connecting. If it is denied, nothing is
            // shown and no connection is attempted.
            RxPermissions(requireActivity()).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe({ isGranted: Boolean ->
                if (isGranted) {
                    showDialogConnectPadlock()
                    // The connect dialog is added before the connection starts, so it is visible
                    // while the padlock manager works.
                    PadlockManagerProxy.connectToPadlock(requireActivity(), padlockType, macAddress)
                }
            }, { throwable -> Timber.e(throwable) }).addTo(oneTimeDisposable)
        } else {
            showDialogErrorScanQrCode()
        }
    }

    protected fun initBLE() {
        // If Bluetooth is off, the system enable request is launched with request code 1, which
        // onActivityResult hands on to super.
        if (!PadlockManagerProxy.isBluetoothEnable(requireActivity())) {
            val enableBLEIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBLEIntent, 1)
        }
    }

    protected fun isBikeBelongsSite(): Boolean {
        // The site id is read from the activity intent here, while postRent reads it from the
        // fragment arguments.
        val isBelong = bikeScan?.let { bike ->
            realm?.let { realm ->
                val idSite = activity?.intent?.getStringExtra("ARG_ID_SITE") ?: ""
                // The result is false only when a site with that id exists and either its bike
                // list is null or it lacks the bike's id. A missing bike, realm or site counts as
                // belonging.
                realm.where(Site::class.java).equalTo("id", idSite).findFirst()?.let { site -> site.bikes?.any { it.id == bike.id } ?: false }
            } ?: true
        } ?: true
        // A mismatch shows the wrong-site dialog before false is returned to the caller.
        if (!isBelong) {
            showDialogErrorBikeNotOnSiteSelected()
        }
        return isBelong
    }

}
