/*
 * Shows the signed-in user's current and past rents and drives two actions on them: unlocking a
 * bike's padlock over Bluetooth, and ending a rent at a site. Rents and bookable books are fetched
 * from the API and written into Realm, and the list is rebuilt from Realm queries, so a start
 * without network still shows stored data. Ending a rent runs as a chain: location permission, GPS
 * check, location updates, then finishRent, which either ends the rent on the server directly or
 * goes through the padlock first. Padlock results come back through the BleListener callbacks.
 * These take the unlock path or the end-rent path depending on whether rentIdToEnd is set.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.GsonBuilder
import com.tbruyelle.rxpermissions2.RxPermissions
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivitySos
import fr.talnevan.koboo.adapter.AdapterMyRents
import fr.talnevan.koboo.bluetooth.BleListener
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.dialog.DialogEnableGps
import fr.talnevan.koboo.dialog.DialogEndRentContainer
import fr.talnevan.koboo.dialog.DialogEndRentNotInZone
import fr.talnevan.koboo.dialog.DialogEndRentSending
import fr.talnevan.koboo.dialog.DialogEndRentSuccess
import fr.talnevan.koboo.dialog.DialogErrorEndRent
import fr.talnevan.koboo.dialog.DialogErrorEndRentReturnSite
import fr.talnevan.koboo.dialog.DialogErrorLocationUser
import fr.talnevan.koboo.dialog.DialogErrorUnlock
import fr.talnevan.koboo.dialog.DialogGetUserLocation
import fr.talnevan.koboo.dialog.DialogLockPadlock
import fr.talnevan.koboo.dialog.DialogPadLockUnlock
import fr.talnevan.koboo.dialog.DialogPadLockUnlocking
import fr.talnevan.koboo.dialog.DialogPadlockAlreadyUnlock
import fr.talnevan.koboo.dialog.DialogRating
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Opinion
import fr.talnevan.koboo.model.PadlockType
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.model.UserFeedback
import fr.talnevan.koboo.model.UserFeedbackWS
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.rest.model.PutRent
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.realm.Sort
import kotlinx.android.synthetic.main.fragment_my_rents.*
import retrofit2.adapter.rxjava2.Result
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Implements BleListener so PadlockManagerProxy can report padlock state back. Registration is
 * tied to onStart and onStop.
 */
class FragmentMyRents : AbstractFragmentLogged(), BleListener {

    /**
     * The bike whose padlock connectToBike looks up and connects to. finishRent sets it on the
     * end-rent path. It is cleared only after the server accepts the end of the rent.
     */
    var bikeIdToConnect: String? = null
    /**
     * When non-null, every padlock callback treats the connection as part of ending this rent.
     * When null, it treats the connection as an unlock. It is cleared together with
     * bikeIdToConnect once queryEndRent succeeds.
     */
    var rentIdToEnd: String? = null
    /**
     * The site chosen in finishRent, sent as the first argument of putRent.
     */
    private var userSiteId: String? = null

    /**
     * Each dialog is kept in a field so a later callback can dismiss it and onStop can close the
     * ones still open.
     */
    private var dialogPadLockUnlocking: DialogPadLockUnlocking? = null
    private var dialogPadlockUnlock: DialogPadLockUnlock? = null
    private var dialogPadlockAlreadyUnlock: DialogPadlockAlreadyUnlock? = null
    private var dialogErrorUnlock: DialogErrorUnlock? = null
    private var dialogEndRentSending: DialogEndRentSending? = null
    private var dialogErrorEndRent: DialogErrorEndRent? = null
    private var dialogEndRentSuccess: DialogEndRentSuccess? = null
    private var dialogErrorLocationUser: DialogErrorLocationUser? = null
    private var dialogEnableGps: DialogEnableGps? = null
    /**
     * Public, unlike most of the dialog fields.
     */
    var dialogGetUserLocation: DialogGetUserLocation? = null
    private var dialogLockPadlock: DialogLockPadlock? = null
    private var dialogEndRentContainer: DialogEndRentContainer? = null
    private var dialogEndRentNotInZone: DialogEndRentNotInZone? = null
    private var dialogErrorEndRentReturnSite: DialogErrorEndRentReturnSite? = null
    /**
     * Kept after onGpsEnable starts updates so onStop can remove the same callback. Both are
     * replaced each time onGpsEnable runs.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null

    /**
     * Captured when the menu is inflated so initAdapter can set its visibility. While it is still
     * null, the visibility update is skipped.
     */
    private var itemMenuSos: MenuItem? = null

    /**
     * Set only when sending feedback fails, so the retry event resends this feedback instead of
     * ending the rent. It is cleared at the start of both sendFeedBack and queryEndRent.
     */
    private var feedbackToRetry: UserFeedback? = null

    /**
     * Holds subscriptions that live from onStart to onStop. It is cleared rather than disposed for
     * good, so the same set is reused on the next start.
     */
    private val onStartSubscriptions = CompositeDisposable()

    /**
     * The current Realm list subscription, kept so initAdapter can remove it from
     * oneTimeDisposable before creating a new one.
     */
    private var adapterSubscription: Disposable? = null

    // region lifecycle method
    override fun getLayoutId() = R.layout.fragment_my_rents

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the SOS item is never captured.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getDrawableForName("rent_logo")?.let {
            imageButtonRent.setImageDrawable(it)
        }

        // The progress view stays until initAdapter's Realm query emits and chooses between the
        // list and the empty state.
        showProgress()

        // Without network the server call is skipped and the list is built from whatever Realm
        // already holds.
        if (activity?.hasNetwork == true) {
            queryMyRentsAndMyBooks()
        } else {
            initAdapter()
        }

        // The retry event serves two failures. If a feedback post failed (feedbackToRetry set), it
        // is resent; otherwise the end-rent request is sent again with the stored site and rent
        // ids.
        Events.eventRetrySendEndRent.obs.fromIOToMain()
            .subscribe({
                feedbackToRetry?.let { sendFeedBack(it.rentId, it.opinion, it.comment) } ?: queryEndRent()
            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)

        // Restarts the whole end-rent location flow, from the permission request on, each time
        // this event fires.
        Events.eventErrorLocationValidate.obs.fromIOToMain()
            .subscribe({
                onClickEndLocation()
            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)

        Events.eventEnableGps.obs.fromIOToMain()
            .subscribe({ accept ->
                if (isAlive) {
                    if (accept) {
                        val gpsOptionsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)

                        // resolveActivity returns null when no installed app handles the location
                        // settings action. In that case a toast is shown and the flow stops there.
                        if (gpsOptionsIntent.resolveActivity(requireActivity().packageManager) != null) {
                            // The result comes back in onActivityResult under REQUEST_CODE_GPS.
                            startActivityForResult(gpsOptionsIntent, REQUEST_CODE_GPS)
                        } else {
                            activity?.let {
                                Toast.makeText(requireActivity().applicationContext, R.string.generic_no_application_for_action, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    } else {
                        onRefuseEnableGps()
                    }
                }
            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)

        // Feedback from the rating dialog is posted directly through sendFeedBack.
        Events.dialogUserFeedbackEvents.obs.fromIOToMain()
            .subscribe({
                sendFeedBack(rentId = it.rentId,
                    opinion = it.opinion,
                    comment = it.comment)
            }).addTo(oneTimeDisposable)

        // Pull-to-refresh re-queries only with network. Otherwise the spinner is stopped at once
        // and the stored list stays.
        swipeRefreshLayoutRents.setOnRefreshListener {
            if (activity?.hasNetwork == true) {
                queryMyRentsAndMyBooks()
            } else {
                swipeRefreshLayoutRents.isRefreshing = false
            }
        }

        // Feedback request
        arguments?.getString("ARG_ID_RENT_TO_RATE")?.let { rentIdToRate ->
            val opinion = Opinion.getFrom(arguments?.getString("ARG_OPINION"))
            // A rent id in the arguments opens the rating dialog on arrival, with the opinion read
            // from a second argument.
            val dialog = DialogRating(rentIdToRate, opinion)
            dialog.show(childFragmentManager, "rateRent")
        }
    }

    override fun onStart() {
        super.onStart()
        // Starts the 60-second list refresh in the set that onStop clears.
        startSubscription(onStartSubscriptions)
        // Padlock callbacks reach this fragment between this registration and the unregister call
        // in onStop.
        PadlockManagerProxy.registerManager(this)
    }

    override fun onStop() {
        super.onStop()
        // Stops the GPS updates started by onGpsEnable so the location search does not continue
        // while the fragment is stopped.
        locationCallback?.let {
            fusedLocationClient?.removeLocationUpdates(it)
        }
        // The safe calls skip any dialog that was never created or has no dialog attached.
        dialogPadLockUnlocking?.dialog?.dismiss()
        dialogPadlockUnlock?.dialog?.dismiss()
        dialogPadlockAlreadyUnlock?.dialog?.dismiss()
        dialogErrorUnlock?.dialog?.dismiss()
        dialogEndRentSending?.dialog?.dismiss()
        dialogErrorEndRent?.dialog?.dismiss()
        dialogEndRentSuccess?.dialog?.dismiss()
        dialogErrorLocationUser?.dialog?.dismiss()
        dialogEnableGps?.dialog?.dismiss()
        dialogGetUserLocation?.dialog?.dismiss()
        dialogLockPadlock?.dialog?.dismiss()
        dialogEndRentContainer?.dialog?.dismiss()
        dialogErrorEndRentReturnSite?.dialog?.dismiss()
        PadlockManagerProxy.unregisterManager(requireActivity())
        // clear disposes the interval timer but keeps the set usable for the next onStart.
        onStartSubscriptions.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // connectToBike runs for any result code of the Bluetooth enable request.
            REQUEST_CODE_ENABLE_BLE -> {
                connectToBike()
            }
            REQUEST_CODE_GPS -> {
                // The provider state is read again instead of using the result code. If GPS is on,
                // location updates start; otherwise the location error dialog is shown.
                if (isGpsEnable()) {
                    onGpsEnable()
                } else {
                    onRefuseEnableGps()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_sos, menu)
        itemMenuSos = menu.findItem(R.id.menu_sos)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_sos) {
            startActivity(Intent(applicationContext, ActivitySos::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
    // endregion

    // region display method
    private fun showEmpty() {
        // The empty state's button switches ActivityMain to its rent menu entry; the cast requires
        // this fragment to be hosted by ActivityMain.
        recyclerViewMyRent?.hide()
        emptyLayout.show()
        loadingView.gone()
        imageButtonRent.setOnClickListener {
            (activity as ActivityMain).goToMenu(R.id.menu_rent)
        }
    }

    private fun showProgress() {
        recyclerViewMyRent?.hide()
        emptyLayout.gone()
        loadingView.setLoading()
        loadingView.show()
    }

    private fun showList() {
        emptyLayout.gone()
        recyclerViewMyRent?.show()
        loadingView.gone()
    }
    //endregion

    /**
     * Method for display list of rents and bookable
     */
    private fun queryMyRentsAndMyBooks() {
        // zip waits for both calls before touching Realm. Retrofit's Result wraps transport and
        // HTTP failures alike, so they reach onNext, and the body and isError checks below filter
        // them.
        Observable.zip(
            kobooApiLogged.getRents(getString(R.string.renter_id_velnerel)),
            kobooApiLogged.getBookableBooks(getString(R.string.renter_id_velnerel)),
            BiFunction { resultRents: Result<List<Rent>>, resultBooks: Result<List<BookableBook>> -> Pair(resultRents, resultBooks) })
            .fromIOToMain()
            .subscribe({ resultRentsAndBooks ->
                recyclerViewMyRent?.adapter = null

                // Only a received body replaces the table. All stored rents are deleted and then
                // the server list is inserted, so rents the server no longer returns disappear
                // locally. A failed call leaves the stored rents untouched.
                resultRentsAndBooks.first.response()?.body()?.let { res ->
                    if (!resultRentsAndBooks.first.isError) {
                        realm?.executeTransaction {
                            it.where(Rent::class.java).findAll().deleteAllFromRealm()
                            it.insertOrUpdate(res)
                        }
                    }
                }

                // The same replace-all rule applies to bookable books, independently of whether
                // the rents call succeeded.
                resultRentsAndBooks?.second?.response()?.body()?.let { res ->
                    if (!resultRentsAndBooks.second.isError) {
                        realm?.executeTransaction {
                            it.where(BookableBook::class.java).findAll().deleteAllFromRealm()
                            it.insertOrUpdate(res)
                        }
                    }
                }

                initAdapter()
            }, {
                Timber.e("Error getRents or getBooks $it")

                // On a stream error the list is still built from stored Realm data, so the screen
                // leaves the progress state.
                initAdapter()
            }).addTo(oneTimeDisposable)
    }


    private fun initAdapter() {
        swipeRefreshLayoutRents.isRefreshing = false
        recyclerViewMyRent?.layoutManager = LinearLayoutManager(context)
        // zip waits for one emission from each of the three Realm flowables before building the
        // adapter, so the list appears only after rents, finished rents and sites are all loaded.
        // Each call replaces the subscription of the previous one.
        adapterSubscription?.let { oneTimeDisposable.remove(it) }
        // Current rents have an end_date that is null or 0; finished rents have a positive one.
        // Both are sorted by descending start_date and kept only when the results are valid and
        // loaded. The remove call above also disposes the previous subscription.
        adapterSubscription = Flowable.zip(
            realm!!.where(Rent::class.java)
                .isNull("end_date")
                .or()
                .equalTo("end_date", 0L)
                .greaterThan("start_date", 0L)
                .sort("start_date", Sort.DESCENDING)
                .findAll()
                .asFlowable()
                .filter { it.isValid && it.isLoaded },
            realm!!.where(Rent::class.java)
                .greaterThan("end_date", 0L)
                .sort("start_date", Sort.DESCENDING)
                .greaterThan("start_date", 0L)
                .findAll()
                .asFlowable()
                .filter { it.isValid && it.isLoaded },
            realm!!.where(Site::class.java)
                .findAll()
                .asFlowable(),
            Function3<List<Rent>, List<Rent>, List<Site>, Unit> { currentRents, finishedRents, siteResults ->
                val rents = ArrayList<Rent>().apply {
                    // Current rents come first, then finished ones, each group newest start first.
                    // Example: current [A] and finished [B, C] give [A, B, C].
                    addAll(currentRents)
                    addAll(finishedRents)
                }

                // The SOS menu entry is visible only while at least one listed rent is started.
                itemMenuSos?.isVisible = rents.any { it.isStarted }

                val sites = ArrayList<Site>(siteResults)

                // A new adapter is built on every zipped emission, with no rent marked as sending
                // feedback. Each click listener receives this fragment.
                recyclerViewMyRent?.adapter =
                    AdapterMyRents(
                        context = requireContext(),
                        rents = rents,
                        sites = sites,
                        rentIdSendingOpinion = null,
                        onClickUnlock = RentsBikeConnectListener(this),
                        onClickEndLocation = RentsEndLocationListener(this),
                        onClickReturnBike = RentsReturnBikeListener(this),
                        onClickRate = RentsRatingListener(this)
                    )
                // An empty combined list shows the empty state and its rent button; one or more
                // rents show the list.
                if (rents.size == 0) {
                    showEmpty()
                } else {
                    showList()
                }
            })
            .subscribe({

            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)
    }

    fun initBLE() {
        // If Bluetooth is off, the system enable request runs first and onActivityResult continues
        // with connectToBike.
        if (!(PadlockManagerProxy.isBluetoothEnable(requireActivity()))) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLE)
        } else {
            connectToBike()
        }
    }

    /**
     * Method to send user's feedback to the server
     * @param rentId id of the rent
     * @param opinion user's opinion
     * @param comment user's comment
     */
    private fun sendFeedBack(rentId: String, opinion: Opinion, comment: String?) {
        // Cleared first, so a retry event while this send runs falls through to queryEndRent
        // unless this attempt fails again.
        feedbackToRetry = null
        (recyclerViewMyRent?.adapter as AdapterMyRents?)?.rentIdSendingOpinion = rentId
        recyclerViewMyRent?.adapter?.notifyDataSetChanged()

        // A null comment is sent as an empty string.
        val userFeedback = UserFeedbackWS(opinion.id, comment ?: "")

        kobooApiLogged.postFeedBack(rentId, userFeedback).fromIOToMain()
            .subscribe({ result ->

                when {
                    // Success needs a body and no transport error. The list is then reloaded,
                    // which builds a new adapter with no rent marked as sending.
                    result?.response()?.body() != null && !result.isError -> {
                        queryMyRentsAndMyBooks()
                    }
                    else -> {
                        if (result.error() != null) {
                            Timber.e(result.error())
                        }
                        // The error body is parsed as a JSON ErrorResponse. A missing body, a
                        // missing message or any parse failure gives an empty message.
                        val errorMessage = try {
                            if (result.response()?.errorBody() != null) {
                                val gson = GsonBuilder().create()
                                val errorResponse = (gson.fromJson(result.response()!!.errorBody()!!.string(), ErrorResponse::class.java))
                                errorResponse.message ?: ""
                            } else {
                                ""
                            }
                        } catch (error: Exception) {
                            //Cannot parse error body
                            ""
                        }
                        // Example: the message "Invalid rent" with HTTP 400 gives "Invalid rent
                        // (400)". A transport failure with no response gives " ()".
                        val errorWithCode = String.format("%s (%s)", errorMessage, result.response()?.code()?.toString()
                            ?: "")
                        // Stored so the retry event resends this feedback. The error dialog is the
                        // same one the end-rent request uses.
                        feedbackToRetry = UserFeedback(rentId, opinion, comment ?: "")
                        showDialogEndRentError(errorWithCode)

                        (recyclerViewMyRent?.adapter as AdapterMyRents?)?.rentIdSendingOpinion =
                            null
                        recyclerViewMyRent?.adapter?.notifyDataSetChanged()
                    }
                }
            }, {
                // A stream error only clears the sending mark; no retry is stored.
                Timber.e(it)
                (recyclerViewMyRent?.adapter as AdapterMyRents?)?.rentIdSendingOpinion = null
                recyclerViewMyRent?.adapter?.notifyDataSetChanged()
            }).addTo(oneTimeDisposable)
    }

    /**
     * Method for unlock device, called connect to device with BLE
     */
    private fun connectToBike() {
        // Does nothing when no bike id is set or the bike is not in Realm, so no dialog appears in
        // that case.
        bikeIdToConnect?.let { idBike ->
            realm?.where(Bike::class.java)?.equalTo("id", idBike)?.findFirst()?.let { bike ->
                if (rentIdToEnd == null) {
                    showDialogUnlocking()
                } else {
                    showDialogEndRentSending()
                }

                // Fine location permission is requested before connecting; if it is denied, no
                // connection is attempted.
                RxPermissions(requireActivity())
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe({ granted ->
                        if (granted) {
                            // A bike without a stored padlock type is treated as OLD_PADLOCK. The
                            // outcome arrives later through handLockStatus, handLockOpen or
                            // onError.
                            PadlockManagerProxy.connectToPadlock(
                                context = requireActivity(),
                                type = bike.padlockType ?: PadlockType.OLD_PADLOCK,
                                macAddress = bike.mac_address ?: ""
                            )
                        }
                    }, {
                        Timber.e(it)
                    }).addTo(oneTimeDisposable)
            }
        }
    }

    /**
     * Method for call server for te put end rent
     */
    private fun queryEndRent() {
        // Cleared so a later retry event targets this request rather than an earlier feedback.
        feedbackToRetry = null
        // An empty id is sent if no site was chosen.
        val siteId = userSiteId ?: ""
        Timber.d("Site id put rent $siteId")
        val rent = PutRent(Rent.STATE_STOP, null)
        // rentIdToEnd falls back to an empty id when unset.
        kobooApiLogged.putRent(siteId, rentIdToEnd ?: "", rent)
            .fromIOToMain()
            .subscribe({ result ->
                dialogEndRentSending?.dialog?.dismiss()
                when {
                    result?.response()?.body() != null && !result.isError -> {
                        // Both ids are cleared only on success, so after a failure the retry event
                        // can send the same request again.
                        rentIdToEnd = null
                        bikeIdToConnect = null
                        showDialogEndRentSuccess()
                        queryMyRentsAndMyBooks()
                    }
                    else -> {
                        if (result.error() != null) {
                            Timber.e(result.error())
                        }
                        val errorMessage = try {
                            if (result.response()?.errorBody() != null) {
                                val gson = GsonBuilder().create()
                                val errorResponse = (gson.fromJson(result.response()!!.errorBody()!!.string(), ErrorResponse::class.java))
                                errorResponse.message ?: ""
                            } else {
                                ""
                            }
                        } catch (error: Exception) {
                            //Cannot parse error body
                            ""
                        }
                        // Message and HTTP code are combined the same way as in sendFeedBack, e.g.
                        // "Site full (409)".
                        val errorWithCode = String.format("%s (%s)", errorMessage, result.response()?.code()?.toString()
                            ?: "")
                        showDialogEndRentError(errorWithCode)
                    }
                }
            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)
    }

    /**
     * Method for stop rent, ask location , the enable gps permission
     */
    fun onClickEndLocation() {
        // Starts the end-rent chain: permission, then the GPS check, then location updates. A
        // denied permission shows the location error dialog.
        if (isAlive) {
            RxPermissions(requireActivity())
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe({ granted ->
                    if (granted) {
                        checkIfGpsIsEnable()
                    } else {
                        onRefuseEnableGps()
                    }
                }, {
                    Timber.e(it)
                }).addTo(oneTimeDisposable)
        }
    }

    /**
     * Method called if the gps is enable
     */
    private fun onGpsEnable() {
        // Also reached from onActivityResult, so the permission is checked again. Without it
        // nothing happens.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showDialogSearchLocation()
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
            locationCallback = RentsGpsLocationCallback(this)
            // Updates are requested every 1000 ms at high accuracy and go to
            // RentsGpsLocationCallback until onStop removes them. The null looper argument makes
            // the callback run on the calling thread's looper.
            val request = LocationRequest.create().setInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

            fusedLocationClient?.requestLocationUpdates(request,
                locationCallback!!,
                null)
        }
    }

    /**
     * Method to end rent
     * @param site Site that will receive the rent
     */
    fun finishRent(site: Site) {
        // Free-floating sites end through the padlock: the rent's bike is looked up and BLE
        // starts, and queryEndRent runs once the padlock reports closed. No-lock sites end on the
        // server at once. Any other site type only shows the container dialog and ends nothing.
        if (site.siteType == SiteType.TYPE_FREE_FLOATING) {
            userSiteId = site.id
            // If no rent is being ended or the rent is not in Realm, nothing further happens.
            rentIdToEnd?.let {
                realm?.where(Rent::class.java)?.equalTo("id", it)?.findFirst()?.let {
                    bikeIdToConnect = it.bike_id
                    initBLE()
                }
            }
        } else if (site.siteType == SiteType.TYPE_NO_LOCK) {
            userSiteId = site.id
            queryEndRent()
        } else {
            showDialogEndRentContainer()
        }
    }

    private fun onRefuseEnableGps() {
        dialogErrorLocationUser = DialogErrorLocationUser()

        val ft = childFragmentManager.beginTransaction()
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, accepting that the dialog may not be restored.
        ft.add(dialogErrorLocationUser!!, "dialog_error_location")
            .commitAllowingStateLoss()
    }

    /**
     * Returns false once the fragment is no longer alive, which callers handle like GPS being off.
     */
    private fun isGpsEnable(): Boolean {
        return if (isAlive) {
            val manager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } else {
            false
        }
    }

    private fun checkIfGpsIsEnable() {
        if (isGpsEnable()) {
            onGpsEnable()
        } else {
            dialogEnableGps = DialogEnableGps()

            val ft = childFragmentManager.beginTransaction()
            ft.add(dialogEnableGps!!, "dialog_gps")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Follows the rent id to its bike id, then returns the first Site whose bikes list matches
     * that id. Returns null when no rent is being ended or nothing matches.
     */
    fun getSiteForRentId(): Site? {
        var site: Site? = null
        rentIdToEnd?.let {
            realm?.where(Rent::class.java)?.equalTo("id", it)?.findFirst()?.let {
                val bikeId = it.bike_id ?: ""
                site = realm?.where(Site::class.java)?.contains("bikes.id", bikeId)?.findFirst()
            }
        }
        return site
    }

    /**
     * Resolves the bike of the rent being ended, or null when no rent is set or nothing matches.
     */
    fun getBikeForRentId(): Bike? {
        var bike: Bike? = null
        rentIdToEnd?.let {
            realm?.where(Rent::class.java)?.equalTo("id", it)?.findFirst()?.let {
                bike = realm?.where(Bike::class.java)?.contains("id", it.bike_id ?: "")?.findFirst()
            }
        }
        return bike
    }

    /**
     * Method that called if user is not in range to stop the rent
     * @param site that will host the bike
     */
    fun userNotInZone(latitude: Double, longitude: Double, site: Site) {
        // Acts only while a rent is being ended. A site without an id passes an empty id to the
        // dialog.
        rentIdToEnd?.let {
            showDialogNotInZone(site.id ?: "", latitude, longitude)
        }
    }

    fun showDialogErrorEndRentReturnSite() {
        this.dialogErrorEndRentReturnSite = DialogErrorEndRentReturnSite()
        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogErrorEndRentReturnSite!!, "dialog_error_end_rent_return_site")
            .commitAllowingStateLoss()
    }

    // region dialog management
    private fun showDialogEndRentContainer() {
        this.dialogEndRentContainer = DialogEndRentContainer()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogEndRentContainer!!, "dialog_end_rent_container")
            .commitAllowingStateLoss()
    }

    private fun showDialogSearchLocation() {
        this.dialogGetUserLocation = DialogGetUserLocation()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogGetUserLocation!!, "dialog_search_location")
            .commitAllowingStateLoss()
    }

    /**
     * The dialog receives the site id and the user's coordinates through its factory.
     */
    private fun showDialogNotInZone(siteId: String, latitude: Double, longitude: Double) {
        this.dialogEndRentNotInZone =
            DialogEndRentNotInZone.getDialog(siteId, latitude, longitude)

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogEndRentNotInZone!!, "dialog_not_in_zone")
            .commitAllowingStateLoss()
    }

    private fun showDialogUnlocking() {
        this.dialogPadLockUnlocking = DialogPadLockUnlocking()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogPadLockUnlocking!!, "dialog_unlocking")
            .commitAllowingStateLoss()
    }

    private fun showDialogUnlock() {
        this.dialogPadlockUnlock =
            DialogPadLockUnlock()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogPadlockUnlock!!, "dialog_unlock")
            .commitAllowingStateLoss()
    }

    private fun showDialogAlreadyUnlock() {
        this.dialogPadlockAlreadyUnlock =
            DialogPadlockAlreadyUnlock()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogPadlockAlreadyUnlock!!, "dialog_already_unlock")
            .commitAllowingStateLoss()
    }

    private fun showDialogErrorUnlock() {
        this.dialogErrorUnlock =
            DialogErrorUnlock()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogErrorUnlock!!, "dialog_error_unlock")
            .commitAllowingStateLoss()
    }

    private fun showDialogEndRentSending() {
        this.dialogEndRentSending =
            DialogEndRentSending()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogEndRentSending!!, "dialog_end_rent_sending")
            .commitAllowingStateLoss()
    }

    private fun showDialogEndRentSuccess() {
        dialogEndRentSuccess =
            DialogEndRentSuccess()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogEndRentSuccess!!, "dialog_end_rent_success")
            .commitAllowingStateLoss()
    }

    /**
     * The text already carries the HTTP code in parentheses. This dialog is used for both end-rent
     * and feedback failures.
     */
    private fun showDialogEndRentError(errorWithCode: String) {
        dialogErrorEndRent =
            DialogErrorEndRent.getDialog(errorWithCode)

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogErrorEndRent!!, "dialog_end_rent_error")
            .commitAllowingStateLoss()
    }

    private fun showDialogLockPadlock() {
        this.dialogLockPadlock = DialogLockPadlock()

        val ft = childFragmentManager.beginTransaction()
        ft.add(dialogLockPadlock!!, "dialog_lock_padlock")
            .commitAllowingStateLoss()
    }
    // endregion

    override fun startSubscription(onStartSubscriptions: CompositeDisposable) {
        // Runs the base setup first. It then adds a timer whose first tick comes after 60 seconds
        // and repeats every 60 seconds, asking the adapter on the main thread to refresh its
        // current view. Because the set is cleared in onStop, ticks stop while the fragment is
        // stopped.
        super.startSubscription(onStartSubscriptions)
        Observable.interval(60L, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                (recyclerViewMyRent?.adapter as AdapterMyRents?)?.refreshCurrentView()
            }, {
                Timber.e(it)
            }).addTo(onStartSubscriptions)
    }

    override fun handLockStatus(
        battery: Float,
        status: Int,
        macAddress: String,
        type: PadlockType,
    ) {
        Timber.e("handLockStatus $status")
        // The open state is read differently per padlock type: OLD_PADLOCK reports 0 and MOSE
        // reports 1. Example: MOSE with status 0 goes to the closed branch.
        if (type == PadlockType.OLD_PADLOCK && status == 0
            || type == PadlockType.MOSE && status == 1) {
            //Open
            PadlockManagerProxy.disconnectPadlock(type)
            // On the unlock path, an open padlock shows the already-unlocked dialog. When a rent
            // is being ended, it shows the dialog asking to lock the padlock.
            dialogPadLockUnlocking?.dialog?.dismiss()
            dialogEndRentSending?.dialog?.dismiss()
            if (rentIdToEnd == null) {
                showDialogAlreadyUnlock()
            } else {
                showDialogLockPadlock()
            }
        } else {
            //Close
            if (rentIdToEnd == null) {
                //// send command OPEN to unlock
                PadlockManagerProxy.openPadlock(type, requireActivity(), macAddress)
            } else {
                //padlock closed, end the rent
                PadlockManagerProxy.disconnectPadlock(type)
                // End path: a closed padlock is the condition for ending the rent on the server.
                queryEndRent()
            }
        }
    }

    override fun handLockClose(macAddress: String, type: PadlockType) {
        Timber.e("handLockClose")
    }

    override fun handLockOpen(macAddress: String, type: PadlockType) {
        Timber.e("handLockOpen")
        // Disconnects first, then replaces the unlocking dialog with the unlocked one.
        PadlockManagerProxy.disconnectPadlock(type)
        dialogPadLockUnlocking?.dialog?.dismiss()
        showDialogUnlock()
    }

    override fun onError(error: String, type: PadlockType) {
        // Any padlock error closes both progress dialogs and shows the unlock error, on the unlock
        // path and the end-rent path alike.
        PadlockManagerProxy.disconnectPadlock(type)
        dialogPadLockUnlocking?.dialog?.dismiss()
        dialogEndRentSending?.dialog?.dismiss()
        showDialogErrorUnlock()
    }

    companion object {
        /**
         * Request codes that send onActivityResult to the Bluetooth branch or the GPS branch.
         */
        private const val REQUEST_CODE_ENABLE_BLE: Int = 1
        private const val REQUEST_CODE_GPS: Int = 2
    }
}
