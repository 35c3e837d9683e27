/*
 * Shows a map of rental sites with a bottom sheet that describes the selected site and lets the
 * user start a rental in one of four panels: a plain quantity picker, a bookable form with day,
 * time and adult and child counts, a long-time rental form driven by LongTimeRentViewModel, or an
 * unavailable notice. onActivityCreated wires the sheet behavior, starts the site fetch and, after
 * a short timer, adds the map fragment. When the map arrives, initSelectedSite loads the selected
 * site from Realm, draws its circle and all markers, and displayRenterInfoForSite picks which
 * ViewStub panel to inflate and show. The map, the sheet behavior, selectedSite and the lazily
 * inflated panel views are shared by most methods. Many calls use map!! and so must run only after
 * getMapAsync has delivered the map. The bookable form also needs a checked day chip before
 * getBookableTimeSelected can be called.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.binaryfork.spanny.Spanny
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding2.widget.textChanges
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.adapter.AdapterLongTimeRentDuration
import fr.talnevan.koboo.behavior.RentSheetBehavior
import fr.talnevan.koboo.dialog.AbstractDialog
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikeEmpty
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikesMoreThanMax
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentLoading
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentSuccess
import fr.talnevan.koboo.dialog.DialogChooseRenterInfo
import fr.talnevan.koboo.dialog.DialogErrorNoContainerFound
import fr.talnevan.koboo.dialog.DialogErrorNotEnoughBike
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.*
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.Day
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.MapLoadedHolder
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.model.drawableId
import fr.talnevan.koboo.model.unavailableDrawableId
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.rest.ApiHelper
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.model.PostBookableBook
import fr.talnevan.koboo.rest.model.ResponseBookableBookNbBikesAvailable
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.view.DatedRadioButton
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter
import fr.talnevan.koboo.view.SlotsView
import fr.talnevan.koboo.viewmodel.LongTimeRentViewModel
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.velnerel.kotlintools.ext.*
import fr.velnerel.rxtools.ext.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmObject
import io.realm.RealmResults
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import timber.log.Timber

/**
 * Realm access, network calls, startQuery, the isAlive flag and oneTimeDisposable come from
 * outside this class; subscriptions are collected in oneTimeDisposable rather than disposed one by
 * one.
 */
class FragmentRent : AbstractFragmentLogged() {

    /**
     * Fed once, from the getMapAsync callback; as a BehaviorSubject it replays the latest map to
     * any subscriber that arrives afterwards.
     */
    private val mapSubject: BehaviorSubject<GoogleMap> = BehaviorSubject.create()

    /**
     * Null until getMapAsync delivers the map, so every method that dereferences it with !! relies
     * on that callback having run first; the sheet callback checks for null instead.
     */
    private var map: GoogleMap? = null
    /**
     * Set once in onActivityCreated and read with !! by the map click listener, displayRenterInfo
     * and the global layout listener, so those must not run before it.
     */
    private var behavior: RentSheetBehavior<*>? = null

    /**
     * Each panel view is inflated from its ViewStub the first time it is needed and then reused;
     * while a field is still null its show() and gone() calls do nothing, and a freshly inflated
     * stub is visible by default.
     */
    private var containerView: View? = null
    private var containerViewBookable: View? = null
    private var containerViewLongTime: View? = null
    private var emptyContainerView: View? = null
    /**
     * Holds the inflated unavailable-site panel; null means it has not been inflated yet.
     */
    private var containerUnavailableView: View? = null
    /**
     * Marker of the selected site; while it is null the Realm listener in initSelectedSite draws
     * the site, and once set its position is where centerOnMarker moves the camera.
     */
    private var siteMarker: Marker? = null
    /**
     * Set after a permission result grants fine location, so that onResume can turn on the
     * my-location layer.
     */
    private var allowUserLocation = false
    private var selectedSite: Site? = null
    /**
     * Every site except the selected one, sorted by name; addAllMarkers draws them and
     * onRenterInfoChose looks up names and availability in it.
     */
    private var renterInfos: RealmResults<Site>? = null
    /**
     * Markers drawn for the other sites; the tag of each holds the site id, which addAllMarkers
     * checks to avoid drawing a site twice.
     */
    private val renterInfosMarkers = mutableListOf<Marker>()
    /**
     * Id of the site whose info window was tapped last; it is written to preferences only when
     * renterInfoChoseEvents emits true.
     */
    private var selectedRenterInfo = ""
    /**
     * Measured height of the site name view, used both as the collapsed sheet peek height and as
     * the map bottom padding while collapsed.
     */
    private var textViewHeight: Int = 0

    // Bookable
    private var nbAdultBikesAvailable: Int? = null
    /**
     * These two availability counts stay null while unknown, and updateNbBikesForAdultAndChild
     * then shows the labels without a count in parentheses.
     */
    private var nbChildrenBikesAvailable: Int? = null
    /**
     * The quantity button currently shown as selected; when another one is tapped it gets its
     * unselected look back.
     */
    private var selectedButton: Button? = null
    /**
     * Number of bikes picked in the non-bookable panel, passed to goToSummary when the validate
     * button is pressed.
     */
    private var nbBikesAdult = 0

    // Seasonal rent
    private val factory by kodeinInjector.instance<ViewModelFactory>()
    /**
     * Created in onActivityCreated; the long-time panel methods use it and must not run before
     * then.
     */
    private lateinit var viewModel: LongTimeRentViewModel

    override fun getLayoutId(): Int = R.layout.fragment_rent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the refresh item from menu_refresh is inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment and built with the injected factory.
        viewModel = ViewModelProvider(this, factory)[LongTimeRentViewModel::class.java]

        // The site list is fetched straight away, before the map exists; on success
        // displayRenterInfoForSite does nothing as long as selectedSite is still null.
        refreshRenterInfo()

        // Get map fragment
        val mapFragment = SupportMapFragment.newInstance()

        // Wraps the bottomSheetContainer layout so its expanded and collapsed states can be read
        // and set.
        val sheetBehavior = RentSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.bottomSheetContainer))

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Check if the map is correctly loaded into the view
                if (map != null && isAlive) {
                    // Each settled state change re-applies map padding, gesture settings and the
                    // camera position for that state.
                    centerOnMarker(newState)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        // Kept in a field so that map clicks and displayRenterInfo can change the sheet state
        // later.
        behavior = sheetBehavior

        // Renter info choose observer
        oneTimeDisposable.add(Events.renterInfoChoseEvents.obs.filter { it }.subscribe {
            // Only true emissions get past the filter; the id stored here is the one that
            // onRenterInfoChose recorded, and initSelectedSite then reloads the selected site and
            // redraws the map around it.
            PreferenceUtils.storeRenterInfoID(applicationContext, selectedRenterInfo)

            initSelectedSite()
        })

        // Observable for a 250 ms delay to check if the map is loaded into the view
        oneTimeDisposable.add(Observable.timer(if (MapLoadedHolder.mapLoaded) 0L else 250L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The timer waits 250 ms only the first time, while MapLoadedHolder.mapLoaded is
                // still false; setting the flag here means later instances add the map at once.
                // observeOn(mainThread) is needed because the fragment transaction and map calls
                // must run on the UI thread.
                MapLoadedHolder.mapLoaded = true
                // We are now sure the map is available into the view, put it in the fragment and request to use it
                childFragmentManager.beginTransaction().replace(R.id.frameLayoutMap, mapFragment)
                    .commitAllowingStateLoss()

                // Order matters inside this callback: map is assigned first because onMapExpand,
                // initSelectedSite and the listeners below all read it.
                mapFragment.getMapAsync { googleMap ->
                    map = googleMap
                    // Turns off the navigation toolbar that Google Maps shows when a marker is
                    // tapped.
                    googleMap?.uiSettings?.isMapToolbarEnabled = false
                    // Hide the default my-location button
                    map?.uiSettings?.isMyLocationButtonEnabled = false

                    // The blue dot is enabled only when fine location is already granted;
                    // otherwise it waits for onRequestPermissionsResult and onResume.
                    if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                        getMyLocation()
                    }

                    // Broadcast the new map to all subscribers
                    mapSubject.onNext(map!!)

                    // The sheet has not reported any state yet, so gestures start enabled, as in
                    // the collapsed state.
                    onMapExpand()

                    // Must come after map is set, because initSelectedSite clears the map and
                    // draws on it with map!!.
                    initSelectedSite()

                    // Tapping the map while the sheet is expanded collapses it, which fires
                    // onStateChanged and so centerOnMarker with the collapsed padding.
                    map?.setOnMapClickListener {
                        if (behavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                            behavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                    // Info windows are drawn by the adapter shared with ActivityChooseRenterInfo.
                    map?.setInfoWindowAdapter(ActivityChooseRenterInfo.CustomInfoWindowAdapter(requireActivity()))
                    // The selected site's marker has a null tag, so clicks on its info window are
                    // ignored; other markers carry their site id as tag.
                    map?.setOnInfoWindowClickListener { marker ->
                        val uuid = marker.tag as String?
                        if (uuid != null) {
                            onRenterInfoChose(uuid)
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Applies a location permission granted earlier through onRequestPermissionsResult; map
        // may still be null here, in which case nothing changes.
        if (allowUserLocation) {
            map?.isMyLocationEnabled = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The panel views belong to the destroyed view hierarchy, so they are dropped and inflated
        // again from their stubs once the next view exists.
        containerView = null
        containerViewBookable = null
        containerViewLongTime = null
        emptyContainerView = null
        containerUnavailableView = null
        siteMarker = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only raises the flag; the my-location layer itself is turned on in onResume.
        if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            allowUserLocation = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_refresh, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true below means the refresh item is consumed here and never reaches the
        // parent.
        if (item.itemId == R.id.menu_refresh) {
            // Refresh data only if it's necessary
            if (emptyContainerView?.visibility == View.VISIBLE) {
                // When the empty panel is visible, its own refresh button is clicked so that its
                // progress animation runs and its listener refetches; the fallback and the other
                // branch do the refresh by hand.
                val refreshButton = requireView().findViewById<CircularProgressButton?>(R.id.buttonRefresh)
                if (refreshButton != null) {
                    refreshButton.performClick()
                } else {
                    // Refresh
                    requireView().findViewById<View>(R.id.progressbarLoading).show()
                    // The loading bar stays visible until a successful fetch calls
                    // displayRenterInfoForSite, which hides it.
                    containerView?.hide()
                    emptyContainerView?.hide()
                    refreshRenterInfo()
                }
            } else {
                // Refresh
                requireView().findViewById<View>(R.id.progressbarLoading).show()
                // Same manual refresh as above: show the loading bar, hide the panels that are
                // inflated, and fetch sites again.
                containerView?.hide()
                emptyContainerView?.hide()
                refreshRenterInfo()
            }
            // Return true to consume the refresh item.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /*
    * Init the selected site
    * If none, go to the site choice
    * */
    private fun initSelectedSite() {
        // Get selected Site
        val rentInfo = Site.getSelectedSite(requireContext(), realm!!)
        // Stored before branching so that displayRenterInfoForSite and the other panel methods
        // read the new site.
        selectedSite = rentInfo

        if (rentInfo != null) {
            // Reset ui
            map!!.clear()
            // map.clear() above removes the circle and every marker, so the marker fields are
            // reset too; this lets the Realm listener redraw the site and addAllMarkers redraw all
            // other sites.
            siteMarker = null
            renterInfosMarkers.clear()

            // Add listener for selected site changes
            oneTimeDisposable.add(
                RealmObject.asFlowable(rentInfo).toObservable().filter { RealmObject.isLoaded(it) }.subscribe { selected ->

                    if (siteMarker == null && selected.latitude != null && selected.longitude != null) {
                        // Drawing happens only while siteMarker is null, so later Realm change
                        // emissions for the same object, such as those after a refresh insert, do
                        // not add a second circle or marker; a site without coordinates is never
                        // drawn.
                        val latLng = LatLng(selected.latitude!!, selected.longitude!!)
                        // Draw site radius
                        map?.addCircle(
                            CircleOptions().center(latLng).radius((selected.radius?.toDouble() ?: 0.0))
                                .fillColor(ContextCompat.getColor(applicationContext, R.color.koboo_selected_primary))
                                .strokeWidth(0f)
                        )
                        // Add the marker into the map
                        siteMarker = map?.addMarker(
                            MarkerOptions()
                                .icon(getIcon(selected))
                                .anchor(.5f, .5f)
                                .position(latLng)
                                .title(selected.name)
                        )
                        // A null tag marks this as the selected site, so the info window click
                        // listener skips it.
                        siteMarker?.tag = null

                        // Expands the sheet and fills the panel for this site before the other
                        // markers are drawn.
                        displayRenterInfo()

                        // Every site except the selected one, ordered by name, is queried here for
                        // the other markers.
                        renterInfos = realm!!.where(Site::class.java).sort("name").notEqualTo("id", selectedSite?.id).findAll()

                        // Add all renter info markers in the map
                        addAllMarkers()
                    }
                })

        } else {
            // No site is selected yet, so the user is sent to the site chooser; the flags clear
            // the current task, so the activity hosting this fragment does not stay behind it.
            startActivity(Intent(context, ActivityChooseRenterInfo::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    /**
     * A null site gets the generic unavailable marker, an available site gets its type's marker,
     * and an unavailable site gets its type's unavailable marker.
     */
    private fun getIcon(renterInfo: Site?): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(
            when {
                renterInfo == null -> R.drawable.marker_site_unavailable_resgen
                renterInfo.is_available -> renterInfo.siteType.drawableId
                else -> renterInfo.siteType.unavailableDrawableId
            }
        )
    }

    private fun addAllMarkers() {
        // Sites without coordinates are skipped, and so are sites whose id is already the tag of a
        // marker in renterInfosMarkers; each new marker gets its id as tag for that lookup and for
        // info window clicks.
        renterInfos?.forEach { renterInfo ->
            if (renterInfo.latitude != null && renterInfo.longitude != null) {
                val existingMarker = renterInfosMarkers.firstOrNull { marker ->
                    marker.tag as String? == renterInfo.id
                }
                if (existingMarker == null) {
                    val icon = getIcon(renterInfo)

                    val marker = map!!.addMarker(
                        MarkerOptions().icon(icon).position(LatLng(renterInfo.latitude!!, renterInfo.longitude!!))
                            .anchor(.5f, .5f).title(renterInfo.name)
                    )
                    // The tag links the marker back to its site for the info window click
                    // listener.
                    marker.tag = renterInfo.id
                    renterInfosMarkers.add(marker)
                }
            }
        }
    }

    /**
     * Records the tapped id, then opens the confirmation dialog with that site's name and
     * availability; if the id is not in renterInfos the name is blank and no dialog is shown, and
     * availability falls back to true.
     */
    private fun onRenterInfoChose(id: String) {
        selectedRenterInfo = id

        val renterInfoName = renterInfos?.firstOrNull { it.id == id }?.name ?: ""
        val isRenterInfoAvailable = renterInfos?.firstOrNull { it.id == id }?.is_available ?: true

        if (renterInfoName.isNotBlank()) {
            childFragmentManager.beginTransaction().add(
                DialogChooseRenterInfo.newInstance(renterInfoName, isRenterInfoAvailable), "renter_info"
            ).commitAllowingStateLoss()
        }
    }

    /**
     * The blue dot is enabled only when a last known location exists; a null result leaves the
     * layer off.
     */
    private fun getMyLocation() {
        if (isAlive && utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            LocationServices.getFusedLocationProviderClient(requireActivity()).lastLocation.addOnCompleteListener {
                if (it.result != null) {
                    // Display the blue point
                    map?.isMyLocationEnabled = true
                }
            }
        }
    }

    /*
    * Center google map on the selected renter info
    * */
    private fun centerOnMarker(sheetState: Int) {
        // Collapsed pads the map bottom by the name height and enables gestures; expanded pads it
        // by sheet_height and disables gestures. Dragging and settling states leave padding and
        // gestures unchanged, but the camera is still moved below.
        when (sheetState) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                // Bottom padding shifts the map's logical center up, so the marker is centered in
                // the part of the map the collapsed sheet leaves visible.
                map!!.setPadding(0, 0, 0, textViewHeight)
                onMapExpand()
            }

            BottomSheetBehavior.STATE_EXPANDED -> {
                map!!.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.sheet_height))
                onMapCollapse()
            }
        }

        // Zooms to level 13 on the selected site; before the Realm listener has drawn the site
        // there is no marker and the camera stays where it is.
        if (siteMarker != null) {
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(siteMarker!!.position, 13F))
        }
    }

    /*
    * Display the selected site
    * */
    private fun displayRenterInfo() {
        // Expanding first and then calling centerOnMarker with EXPANDED applies sheet_height
        // padding and disables gestures, whether or not the state callback has fired yet.
        behavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        displayRenterInfoForSite()
        centerOnMarker(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * Lets the user zoom, rotate and pan the map.
     */
    private fun onMapExpand() {
        map?.uiSettings?.isZoomGesturesEnabled = true
        map?.uiSettings?.isRotateGesturesEnabled = true
        map?.uiSettings?.isScrollGesturesEnabled = true
    }

    /**
     * Blocks zoom, rotate and pan while the sheet covers the map.
     */
    private fun onMapCollapse() {
        map?.uiSettings?.isZoomGesturesEnabled = false
        map?.uiSettings?.isRotateGesturesEnabled = false
        map?.uiSettings?.isScrollGesturesEnabled = false
    }

    private fun displayRenterInfoForSite() {
        // Copied into a local so it stays non-null for the type checks below; nothing happens
        // before a site is selected.
        val selected = selectedSite
        if (selected != null) {
            // Hides the loading bar shown at startup or by the refresh menu item.
            requireView().findViewById<View>(R.id.progressbarLoading).gone()

            val textViewName: TextView = requireView().findViewById(R.id.textViewContainerName)

            // Force resize the sheet
            textViewName.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (isAlive) {
                        // Runs after the next layout pass, when the name view has its real height;
                        // that height becomes both the peek height and the collapsed padding, and
                        // the padding for the current state is re-applied.
                        textViewHeight = view?.findViewById<TextView>(R.id.textViewContainerName)?.height ?: 0
                        when (behavior!!.state) {
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                map!!.setPadding(0, 0, 0, textViewHeight)
                            }

                            BottomSheetBehavior.STATE_EXPANDED -> {
                                map!!.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.sheet_height))
                            }
                        }
                        // With the peek height equal to the name height, the collapsed sheet shows
                        // only the site name.
                        behavior?.peekHeight = textViewHeight
                    }
                    // Avoid leak
                    textViewName.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            })

            // An unavailable site overrides its type and bookable flag: only the unavailable panel
            // is shown.
            if (selectedSite?.is_available == false) {
                // Hide unused views
                emptyContainerView?.gone()
                containerView?.gone()
                containerViewBookable?.gone()
                containerViewLongTime?.gone()
                // Show view
                containerUnavailableView?.show()

                // Manage unavailable site
                if (containerUnavailableView == null) {
                    // Inflated only once; later calls reuse the view and just show it.
                    containerUnavailableView = requireView().findViewById<ViewStub>(R.id.stubContainerUnavailable).inflate()
                }
                val message = getString(R.string.container_unavailable)
                val coloredMessage =
                    SpanTextUtils.getSpanForTextAndColor(message, ContextCompat.getColor(requireActivity(), R.color.koboo_primary))
                requireView().findViewById<TextView>(R.id.texViewUnavailable).text = coloredMessage
                // The name here is plain text, unlike the non-bookable panel where a bike count is
                // appended.
                requireView().findViewById<TextView>(R.id.textViewContainerName).text = selectedSite?.name
            } else {
                // Long-time sites always get the long-time form; other types get the bookable form
                // or the plain quantity picker, depending on is_bookable.
                when (selected.siteType) {
                    SiteType.TYPE_LONG_TIME -> {
                        displayLongTimeRentView(selected)
                    }

                    else -> {
                        // Rent info is available
                        if (selected.is_bookable) {
                            displayBookableRenterInfo(selected)
                        } else {
                            // Site without booking
                            displayNotBookableRenterInfo(selected)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the quantity picker when bikes are free, otherwise the empty panel with a refresh
     * button and notification toggle.
     */
    private fun displayNotBookableRenterInfo(rentInfo: Site) {
        val nbAvailableBikes = rentInfo.nbBikesAvailable
        // With no free bikes the else branch shows the empty panel instead.
        if (nbAvailableBikes > 0) {
            // Hide unused views
            emptyContainerView?.gone()
            containerUnavailableView?.gone()
            containerViewBookable?.gone()
            containerViewLongTime?.gone()
            // Show view
            containerView?.show()

            // Inflated on first use; on later calls the show() above already made the existing
            // view visible.
            if (containerView == null) {
                containerView = requireView().findViewById<ViewStub>(R.id.stub).inflate()
            }

            // Init 4 buttons for a 1, 2, 3 or 4 bike rent
            initButtons(
                arrayOf(
                    requireView().findViewById(R.id.buttonRent1),
                    requireView().findViewById(R.id.buttonRent2),
                    requireView().findViewById(R.id.buttonRent3),
                    requireView().findViewById(R.id.buttonRent4)
                ), nbAvailableBikes
            )

            // Free-floating and no-lock sites show only the bike count, while other types also
            // show nb_stands; a count of 1 uses the singular string.
            val messageNbBike = when {
                rentInfo.siteType == SiteType.TYPE_FREE_FLOATING || rentInfo.siteType == SiteType.TYPE_NO_LOCK -> {
                    when (nbAvailableBikes) {
                        1 -> {
                            getString(R.string.container_nb_free_bike_single)
                        }

                        else -> {
                            getString(R.string.container_nb_free_bike_plurial_format, nbAvailableBikes)
                        }
                    }
                }

                else -> {
                    when (nbAvailableBikes) {
                        1 -> {
                            getString(R.string.container_nb_free_bike_single_with_nb_stands, rentInfo.nb_stands)
                        }

                        else -> {
                            getString(R.string.container_nb_free_bike_plurial_format_with_nb_stands, nbAvailableBikes, rentInfo.nb_stands)
                        }
                    }
                }
            }
            // The name is set in the regular font and the count message in the bold font, joined
            // by " - ".
            var completeText = Spanny(
                rentInfo.name, CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_regular))
            )

            if (nbAvailableBikes > 0) {
                completeText = completeText.append(" - ").append(
                    messageNbBike, CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_bold)!!)
                )
            }
            // Show the name and the number of bike available
            requireView().findViewById<TextView>(R.id.textViewContainerName).text = completeText

            // Clicking the first button selects one bike by default, which sets nbBikesAdult to 1
            // and gives that button its selected look; the button is always enabled because at
            // least one bike is free here.
            requireView().findViewById<Button>(R.id.buttonRent1).performClick()

            // Init book button
            requireView().findViewById<Button>(R.id.buttonValidate).setOnClickListener {
                (activity as ActivityMain).goToSummary(nbBikesAdult, rentInfo.id ?: "", rentInfo.type)
            }
        } else {
            // No bike available
            // Hide unused views
            emptyContainerView?.show()
            containerUnavailableView?.gone()
            containerViewBookable?.gone()
            containerViewLongTime?.gone()
            containerView?.gone()

            // The empty panel is inflated on first use; the show() above already covers later
            // calls.
            if (emptyContainerView == null) {
                emptyContainerView = requireView().findViewById<ViewStub>(R.id.stubEmpty).inflate()
            }

            // The no-bike message is tinted with the primary color.
            val message = getString(R.string.container_no_bike_available)

            val coloredMessage = SpanTextUtils.getSpanForTextAndColor(
                message, ContextCompat.getColor(applicationContext, R.color.koboo_primary)
            )
            requireView().findViewById<TextView>(R.id.textViewNbBike).text = coloredMessage
            // Show the name
            requireView().findViewById<TextView>(R.id.textViewContainerName).text = rentInfo.name

            // Starts the button's progress animation; refreshRenterInfo reverts it from both its
            // success and error callbacks.
            requireView().findViewById<CircularProgressButton>(R.id.buttonRefresh).setOnClickListener {
                requireView().findViewById<CircularProgressButton>(R.id.buttonRefresh).startAnimation()
                refreshRenterInfo()
            }

            // Reads the user's notification subscription for this site so the notify button shows
            // the matching label and action.
            getSubscription()
        }
    }

    /*
    * Init the 4 buttons for the 1, 2, 3 or 4 bike needcase
    * */
    private fun initButtons(buttons: Array<Button>, nbAvailableBikes: Int) {
        // A button is enabled when its index is below the free count: with 2 bikes free, indices 0
        // and 1 are shown and indices 2 and 3 are hidden.
        buttons.forEachIndexed { index, button ->
            initButton(button, nbAvailableBikes > index)
        }
    }

    /*
    * Init one button for the 1, 2, 3 or 4 bike needcase
    * */
    private fun initButton(button: Button, isEnable: Boolean) {
        // Each button's tag must hold its bike count as a numeric string, because toInt() is
        // applied to it. Disabled buttons are simply hidden.
        if (isEnable) {
            // get the numeric value of button into its tag
            val nbBike = (button.tag as String).toInt()
            // Clearing the transformation method turns off any all-caps transformation from the
            // button style, so the spanned text with its image is shown as set.
            button.transformationMethod = null
            button.isEnabled = isEnable

            // Manage separately text and compound drawable to display large size in comparison with text size
            setButtonSpan(button, isEnable = isEnable)

            // Set click listener to each button
            button.setOnClickListener { view ->
                displayWanted(nbBike, view as Button)
            }
            button.show()
        } else {
            // Hide button
            button.gone()
        }
    }

    /*
    * Set the span of the button including the text and the compound drawable
    * */
    private fun setButtonSpan(button: Button, activated: Boolean = false, isEnable: Boolean) {
        // get the numeric value of button into its tag
        val nbBike = (button.tag as String).toInt()

        // Set the content
        val textStringId = when {
            // Counts above 1 use the plural format and everything else uses the singular one.
            nbBike > 1 -> R.string.container_multi_bikes_format
            else -> R.string.container_one_bike_format
        }
        // The formatted count text gets a space and an image span appended below.
        val spannableString = Spanny(getString(textStringId, nbBike))

        // Use a custom compound drawable that can be resized
        val drawableId = when {
            // Selected takes precedence, then disabled, then the plain unselected drawable.
            activated -> R.drawable.rent_bike_button_selected_resgen
            !isEnable -> R.drawable.rent_bike_disable_resgen
            else -> R.drawable.rent_bike_button_unselected_resgen
        }

        // getDrawable returns null for a missing resource, and !! turns that into an exception.
        val drawable: Drawable = ContextCompat.getDrawable(requireContext(), drawableId)!!

        val ratio = if ("txikTxakProd".contains("avon")) 0.6f else 1f

        // An ImageSpan draws its drawable within the bounds set here, so the bounds must be set
        // before the span is added; the drawable sits on the text baseline after a space.
        drawable.setBounds(0, 0, (drawable.intrinsicWidth * ratio).toInt(), (drawable.intrinsicHeight * ratio).toInt())
        spannableString.append(" ").append(" ", ImageSpan(drawable, ImageSpan.ALIGN_BASELINE))
        button.text = spannableString

    }

    /*
    * Callback when en button is clicked
    * */
    private fun displayWanted(wantedNb: Int, button: Button) {
        // Stores the count for goToSummary, restores the previous button to its unselected look,
        // then marks this one as selected; tapping the already selected button just re-applies the
        // selected look.
        nbBikesAdult = wantedNb

        if (selectedButton != null && selectedButton != button) {
            setButtonSpan(selectedButton!!, isEnable = selectedButton?.isEnabled ?: true)
            selectedButton?.isSelected = false
        }
        selectedButton = button
        setButtonSpan(button, true, isEnable = button.isEnabled)
        button.isSelected = true
    }

    /*
    * Reload all renter infos
    * */
    private fun refreshRenterInfo() {
        // A blank renter_id_velnerel resource fetches every site, otherwise only that renter's
        // sites. Success stores the list in a Realm transaction and redraws the panel; failure
        // only stops the refresh animation.
        val renterId = getString(R.string.renter_id_velnerel)
        startQuery(if (renterId.isBlank()) kobooApi.getSitesList() else kobooApi.getSitesList(renterId),
            object : NetworkRequestCallback<List<Site>> {
                override fun onSuccess(t: List<Site>) {
                    // The view may already be gone, hence the safe calls.
                    view?.findViewById<CircularProgressButton>(R.id.buttonRefresh)?.revertAnimation()

                    realm?.executeTransaction { realm ->
                        ApiHelper.insertRentersInfo(realm, t)
                    }

                    // If the fragment is still alive, refresh the selected site data
                    if (isAlive) {
                        // Redraws the panel from the refreshed data; the Realm listener in
                        // initSelectedSite does not redraw because siteMarker is already set.
                        displayRenterInfoForSite()
                    }
                }

                override fun onError(result: Result<List<Site>>) {
                    view?.findViewById<CircularProgressButton>(R.id.buttonRefresh)?.revertAnimation()
                }
            })
    }

    /**
     * Does nothing unless the empty panel with its notify button has been inflated; a subscribed
     * user gets the cancel label and the unsubscribe action, anyone else gets the subscribe
     * action.
     */
    private fun initNotifyButton(isSubscribe: Boolean) {
        if (view?.findViewById<Button>(R.id.buttonNotify) != null) {
            if (isSubscribe) {
                requireView().findViewById<Button>(R.id.buttonNotify).setText(R.string.container_no_bike_cancel_notify_button)
                requireView().findViewById<Button>(R.id.buttonNotify).setOnClickListener { unsubscribeToNotification() }
            } else {
                requireView().findViewById<Button>(R.id.buttonNotify).setText(R.string.container_no_bike_notify_button)
                requireView().findViewById<Button>(R.id.buttonNotify).setOnClickListener { subscribeToNotification() }
            }
        }
    }

    /**
     * Without a network only an error toast is shown; otherwise a 200 or 204 answer switches the
     * button back to subscribe, any other code toasts the response error, and a thrown error
     * toasts its message.
     */
    private fun unsubscribeToNotification() {
        if (applicationContext.hasNetwork) {
            // Falls back to an empty id when no site is selected.
            val renterId = selectedSite?.id ?: ""
            oneTimeDisposable.add(kobooApiLogged.deleteSubscription(renterId).fromIOToMain().subscribe({

                if (it.response()?.code() == HttpURLConnection.HTTP_NO_CONTENT || it.response()?.code() == HttpURLConnection.HTTP_OK) {
                    initNotifyButton(false)
                } else {
                    Toast.makeText(applicationContext, it.getError(), Toast.LENGTH_LONG).show()
                }
                // Success DELETE return a 204 http status code
            }, {
                Toast.makeText(applicationContext, it.message, Toast.LENGTH_LONG).show()
            }))
        } else {
            Toast.makeText(applicationContext, R.string.error_network, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Mirror of unsubscribeToNotification: a 200 or 204 answer switches the button to its cancel
     * form; failures are toasted, and thrown errors are also logged.
     */
    private fun subscribeToNotification() {
        if (applicationContext.hasNetwork) {
            val renterId = selectedSite?.id ?: ""
            oneTimeDisposable.add(kobooApiLogged.postSubscription(renterId).fromIOToMain().subscribe({
                if (it.response()?.code() == HttpURLConnection.HTTP_NO_CONTENT || it.response()?.code() == HttpURLConnection.HTTP_OK) {
                    initNotifyButton(true)
                } else {
                    Toast.makeText(applicationContext, it.getError(), Toast.LENGTH_LONG).show()
                }
            }, {
                Timber.e(it)
                toast(it.message ?: "", Toast.LENGTH_LONG)
            }))
        } else {
            toast(R.string.error_network, Toast.LENGTH_LONG)
        }
    }

    /**
     * Only a 200 answer with a body and no error uses the body's subscription flag; every other
     * outcome, and the no-network case, shows the subscribe form.
     */
    private fun getSubscription() {
        if (applicationContext.hasNetwork) {
            val renterId = selectedSite?.id ?: ""
            oneTimeDisposable.add(kobooApiLogged.getSubscription(renterId).fromIOToMain().subscribe({
                // If success and has answer display the good button
                if (it.response()?.code() == HttpURLConnection.HTTP_OK && it.response()?.body() != null && !it.isError) {
                    initNotifyButton(it.response()!!.body()!!.subscription)
                } else {
                    initNotifyButton(false)
                }
            }, {
                Timber.e(it)
                toast(it.message ?: "", Toast.LENGTH_LONG)
            }))
        } else {
            initNotifyButton(false)
            toast(R.string.error_network, Toast.LENGTH_LONG)
        }
    }

    /**
     * Hides the other panels, sets the name, inflates the long-time stub on first use, wires its
     * controls, resets its result views, and starts observing the view model before handing it the
     * site.
     */
    private fun displayLongTimeRentView(site: Site) {
        // Hide unused views
        emptyContainerView?.gone()
        containerUnavailableView?.gone()
        containerView?.gone()
        containerViewBookable?.gone()
        containerViewLongTime?.show()

        requireView().findViewById<TextView>(R.id.textViewContainerName).text = site.name
        // Must come before the init calls below, because they look up views that exist only after
        // this stub is inflated.
        if (containerViewLongTime == null) {
            containerViewLongTime = requireView().findViewById<ViewStub>(R.id.stubLongTimeRent).inflate()
        }

        // These three calls attach listeners that forward date, bike type and duration choices to
        // the view model.
        initSelectorStartDateButton(site)
        initBikeTypeSelection(site)
        initDurationCheckBox(site)
        // Disables the book button and hides price, payment and unavailability views until the
        // view model reports a state.
        resetLongTimeBookView()

        // Registered before onSiteSelected so that any state emitted for the new site reaches the
        // panel.
        observerLongTimeRentViewState()

        viewModel.onSiteSelected(site)
    }

    private fun observerLongTimeRentViewState() {
        // Observation is tied to viewLifecycleOwner, so it stops when the view is destroyed; each
        // state re-renders the request and sets the book button for that state.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is LongTimeRentViewModel.ViewState.UnComplete -> displayLongTimeBookRequestNoReady(viewState.request)
                is LongTimeRentViewModel.ViewState.BikeUnavailable -> displayLongTimeBikeUnavailable(viewState.request)
                is LongTimeRentViewModel.ViewState.BikeAvailable -> displayLongTimeBookRequestReady(viewState.request)
            }
        }
    }

    /**
     * Each tap opens a date picker restricted to the site's selectable start days.
     */
    private fun initSelectorStartDateButton(site: Site) {
        requireView().findViewById<AppCompatButton>(R.id.selectLocationStartDateButton).setOnClickListener {
            displayDatePicker(site)
        }
    }

    private fun initBikeTypeSelection(site: Site) {
        // A bike type the site does not offer is hidden, and each offered type forwards its choice
        // to the view model when tapped.
        if (site.isElectriAvailable()) {
            requireView().findViewById<ConstraintLayout>(R.id.electricalBike).setOnClickListener {
                viewModel.onBikeTypeSelected(BikeType.ELECTRICAL)
            }
        } else {
            requireView().findViewById<View>(R.id.electricalBike).gone()
        }

        if (site.isMechanicalAvailable()) {
            requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).setOnClickListener {
                viewModel.onBikeTypeSelected(BikeType.TRADITIONAL)
            }
        } else {
            requireView().findViewById<View>(R.id.traditionalBike).gone()
        }
    }

    /**
     * Without durations the list and its title are hidden. Otherwise only enabled durations are
     * shown, in two columns, and picking one tells the view model and then enables or disables the
     * bike type tiles.
     */
    private fun initDurationCheckBox(site: Site) {
        val durations = site.long_location_durations
        if (durations.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.rentDurationRecycler).gone()
            requireView().findViewById<View>(R.id.rentDurationTitle).gone()
        } else {
            requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler).layoutManager =
                GridLayoutManager(requireContext(), 2, RecyclerView.VERTICAL, false)
            val adapter = AdapterLongTimeRentDuration(durations.filter { it.is_enabled }, requireContext()) { selectedDuration ->
                viewModel.onDurationSelected(selectedDuration)

                // Enable or disable bike selection depending of selected duration
                if (selectedDuration.is_electric_available) {
                    requireView().findViewById<View>(R.id.electricalBike).enable()
                    requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isClickable = true

                    // When only electric bikes are allowed for this duration, the tile is clicked
                    // in code so the view model gets the choice, then made unclickable so it stays
                    // chosen; the traditional block below does the same the other way round.
                    if (!selectedDuration.is_mechanical_available) {
                        requireView().findViewById<ConstraintLayout>(R.id.electricalBike).callOnClick()
                        requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isClickable = false
                    }
                } else {
                    // The electric tile is disabled when the chosen duration does not offer
                    // electric bikes.
                    requireView().findViewById<View>(R.id.electricalBike).disable()
                }

                if (selectedDuration.is_mechanical_available) {
                    requireView().findViewById<View>(R.id.traditionalBike).enable()
                    requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isClickable = true

                    if (!selectedDuration.is_electric_available) {
                        requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).callOnClick()
                        requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isClickable = false
                    }
                } else {
                    // The traditional tile is disabled when the chosen duration does not offer
                    // traditional bikes.
                    requireView().findViewById<View>(R.id.traditionalBike).disable()
                }
            }
            // The adapter must be set here, because displayLongTimeRequest later casts this
            // recycler's adapter to AdapterLongTimeRentDuration.
            requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler).adapter = adapter

            requireView().findViewById<View>(R.id.rentDurationRecycler).show()
            requireView().findViewById<View>(R.id.rentDurationTitle).show()
        }
    }

    /**
     * The picker opens on today. The chosen year, zero-based month and day go straight into
     * Calendar.set, which keeps the current time of day, so the view model gets the chosen date at
     * the current hour, minute and second, in milliseconds.
     */
    private fun displayDatePicker(site: Site) {
        val currentDate = Calendar.getInstance()
        val year = currentDate.get(Calendar.YEAR)
        val month = currentDate.get(Calendar.MONTH)
        val dayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH)

        val datePicker = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
            val date = Calendar.getInstance()
            date.set(year, monthOfYear, dayOfMonth)

            viewModel.onStartBookingTimeSelected(date.timeInMillis)

        }, year, month, dayOfMonth)

        // Only the site's allowed start days within the current year can be picked.
        val selectableDays = site.longRentSelectableStartDaysWithinThisYear
        datePicker.setSelectableDays(selectableDays)

        // showNow commits the dialog at once on the parent fragment manager.
        datePicker.showNow(parentFragmentManager, "DatePicker")
    }

    /**
     * The long-time stub must already be inflated, hence the !! on containerViewLongTime.
     */
    private fun resetLongTimeBookView() {
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).isEnabled = false
        requireView().findViewById<View>(R.id.unavailableBikeImage).gone()
        requireView().findViewById<View>(R.id.unavailableBikeText).gone()
        requireView().findViewById<View>(R.id.paymentMethodTitle).gone()
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
        requireView().findViewById<View>(R.id.priceTitle).gone()
        requireView().findViewById<View>(R.id.priceTextView).gone()
    }

    /**
     * The price arrives in cents, and centToEuroPrice converts it before it is placed into the
     * cents format and then the total label, tinted with the primary color.
     */
    private fun displayLocationPrice(price: Int) {
        val message = getString(
            R.string.long_time_rental_total_price_label,
            getString(R.string.container_price_cents_format, price.centToEuroPrice())
        )
        requireView().findViewById<TextView>(R.id.priceTextView).text = SpanTextUtils.getSpanForTextAndColor(
            message, requireContext().getColorCompat(R.color.koboo_primary)
        )

        requireView().findViewById<View>(R.id.priceTitle).show()
        requireView().findViewById<View>(R.id.priceTextView).show()
    }

    /**
     * A complete request with bikes available enables the book button with the finalise label,
     * which opens the long rent form with this request, and hides the unavailability notice.
     */
    private fun displayLongTimeBookRequestReady(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).isEnabled = true
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).text = getString(R.string.long_time_rental_finalise)
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).setOnClickListener {
           (activity as ActivityMain).goToLongRentForm(request)
        }
        requireView().findViewById<View>(R.id.unavailableBikeText).gone()
        requireView().findViewById<View>(R.id.unavailableBikeImage).gone()
    }

    /**
     * An incomplete request keeps the book button disabled, and its label stays as it was.
     */
    private fun displayLongTimeBookRequestNoReady(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).isEnabled = false
    }

    /**
     * With no bike available the button still opens the form, but under the wait-list label, and
     * the notice and image are shown. The payment choice that displayLongTimeRequest may have
     * shown is hidden again.
     */
    private fun displayLongTimeBikeUnavailable(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).text = getString(R.string.long_time_rental_wait_list)
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).isEnabled = true
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).setOnClickListener {
            (activity as ActivityMain).goToLongRentForm(request)
        }
        requireView().findViewById<TextView>(R.id.unavailableBikeText).text = SpanTextUtils.getSpanForTextAndColor(
            getString(R.string.long_time_rental_unavailable), requireContext().getColorCompat(R.color.koboo_primary)
        )
        requireView().findViewById<View>(R.id.unavailableBikeText).show()
        requireView().findViewById<View>(R.id.unavailableBikeImage).show()
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
    }

    /**
     * Shown only when both the one-time and the monthly price are known; the monthly label
     * includes the duration's month count, and checking a radio button tells the view model
     * whether monthly payment is chosen.
     */
    private fun displayPaymentMethodChoice(request: LongTimeBookRequest) {
        val immediatePrice = request.price(false)
        val monthlyPrice = request.price(true)

        if (immediatePrice != null && monthlyPrice != null) {
            val inOnePaymentMessage = getString(
                R.string.long_time_rental_payment_now,
                getString(R.string.container_price_cents_format, immediatePrice.centToEuroPrice())
            )
            requireView().findViewById<RadioButton>(R.id.immediatePaymentButton).text =
                SpanTextUtils.getSpanForTextAndFont(
                    requireContext(), inOnePaymentMessage, R.font.quicksand_bold
                )

            // Without a duration the monthly button keeps its previous text.
            request.duration?.let {
                val inMonthPaymentMessage = getString(
                    R.string.long_time_rental_monthly_payment,
                    it.monthCount().toString(),
                    getString(R.string.container_price_cents_format, monthlyPrice.centToEuroPrice())
                )
                requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).text =
                    SpanTextUtils.getSpanForTextAndFont(
                        requireContext(), inMonthPaymentMessage, R.font.quicksand_bold
                    )
            }

            requireView().findViewById<View>(R.id.paymentMethodTitle).show()
            requireView().findViewById<View>(R.id.paymentMethodLayout).show()

            requireView().findViewById<RadioGroup>(R.id.paymentMethodRadioGroup)
                .setOnCheckedChangeListener { _, checkedId ->
                    viewModel.onPaiedMonthlyChange(checkedId == requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).id)
                }
        }
    }

    /**
     * Hides the payment title and radio group.
     */
    private fun hidePaymentMethodChoice() {
        requireView().findViewById<View>(R.id.paymentMethodTitle).gone()
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
    }

    /**
     * Renders every part of the request: the payment choice is hidden first and shown again only
     * for a duration that can be paid monthly, and otherwise monthly payment is set to false in
     * the view model.
     */
    private fun displayLongTimeRequest(request: LongTimeBookRequest) {
        hidePaymentMethodChoice()
        request.duration?.let {
            request.price(false)?.let { price ->
                displayLocationPrice(price.toInt())
            }

            if (it.can_be_paid_monthly) {
                displayPaymentMethodChoice(request)
            } else {
                viewModel.onPaiedMonthlyChange(false)
                hidePaymentMethodChoice()
            }
        }
        // The start date is stored in milliseconds, and toLong() is applied before it is
        // formatted.
        request.startDate?.let { displayStartDate(it.toLong()) }
        request.bikeType?.let { displayBikeType(it) }
        // Only a true value checks the monthly button; false leaves the radio group as the user
        // left it.
        if (request.isPaiedMonthly) {
            requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).isChecked = true
        }
        // Highlights the request's duration in the list; the cast needs the adapter that
        // initDurationCheckBox installed.
        request.duration?.let {
            (requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler).adapter as AdapterLongTimeRentDuration).select(it)
        }
    }

    /**
     * Formats the date as full weekday, day number, full month name and year in the device locale.
     */
    private fun displayStartDate(startDate: Long) {
        val dateFormat = SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault())
        requireView().findViewById<AppCompatButton>(R.id.selectLocationStartDateButton).text = dateFormat.format(Date(startDate))
    }

    /**
     * Matches the string against the enum names; any other value leaves both tiles as they are.
     */
    private fun displayBikeType(bikeType: String) {
        if (bikeType == BikeType.ELECTRICAL.name) {
            requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isSelected = true
            requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isSelected = false
        } else if (bikeType == BikeType.TRADITIONAL.name) {
            requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isSelected = false
            requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isSelected = true
        }
    }

    /**
     * Day chip labels use the weekday name followed by the day of the month; simpleHourFormat
     * below parses HH:mm business hours.
     */
    val simpleDateFormat = SimpleDateFormat("EEEE d", Locale.getDefault())
    val simpleHourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Builds the bookable form: one chip per open day in the next MAX_DAY_TO_BOOK_BEFORE_LOCATION
     * days, hour and minute buttons, adult and child counts, and a book button that validates and
     * then books or asks the user to log in.
     */
    private fun displayBookableRenterInfo(site: Site) {
        // Hide unused views
        emptyContainerView?.gone()
        containerUnavailableView?.gone()
        containerView?.gone()
        containerViewLongTime?.gone()
        containerViewBookable?.show()

        // The bookable stub is inflated on first use; later calls reuse it.
        if (containerViewBookable == null) {
            containerViewBookable = requireView().findViewById<ViewStub>(R.id.stubBookable).inflate()
        }

        // Set the name of the renter info
        requireView().findViewById<TextView>(R.id.textViewContainerName).text = site.name

        // Clear previous generated radio buttons (1st time no effect)
        requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).removeAllViews()

        // Among the next days, add a choice for each day the site is open
        for (dayOffset in 0 until MAX_DAY_TO_BOOK_BEFORE_LOCATION) {
            // Offsets 0 to 5 cover today and the next five days. A chip is added when the site is
            // open all the time, or when its schedule for that weekday has is_open true; for
            // example, with a site closed on Sundays and today a Saturday, the chips get offsets
            // 0, 2, 3, 4 and 5.
            val date = getDateInDays(dayOffset)
            if (site.is_open_all_time ||
                site.business_hours?.firstOrNull { schedule -> Day.getFromId(schedule.day) == Calendar.getInstance().apply { timeInMillis = date.time }[Calendar.DAY_OF_WEEK].CalendarDayToDate() }?.is_open == true
            ) {
                // Create a radio button for each bookable day
                requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).let {
                    (layoutInflater.inflate(
                            R.layout.item_chip,
                            it, true
                        ) as RadioGroup).lastChild().let { radioButton ->
                            (radioButton as DatedRadioButton).let { dateButton ->
                                dateButton.text = simpleDateFormat.format(date).capitalize()
                                // The day offset, not a date, is stored on the chip, and
                                // getBookableTimeSelected rebuilds the date from it.
                                dateButton.day = dayOffset
                            }
                        }

                }
            }

        }

        // Assign a listener for day changes, this will refresh the adult field
        requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).setOnCheckedChangeListener { _, _ ->
            setTimeButtons(site)
            // Changing the day clears the known counts so no stale number is shown, then queries
            // availability for the new day at the newly rounded time.
            updateNbBikesForAdultAndChild(true)
            updateAvailableBikes()
        }

        // Check the first available day
        val button = requireView().findViewById<RadioGroup>(R.id.radioGroupDayList)[0] as RadioButton
        // Checking the first chip fires the listener above, which sets the time buttons and starts
        // the first availability query.
        button.isChecked = true

        // Set the wanted time when user has not choose one
        setTimeButtons(site)

        // Add a time picker on the two buttons
        requireView().findViewById<Button>(R.id.hourButton).setOnClickListener {
            // The hour and minute buttons open the same time picker.
            showTimeDialog(site)
        }
        requireView().findViewById<Button>(R.id.minuteButton).setOnClickListener {
            showTimeDialog(site)
        }

        // Init the adult bike number at 1
        requireView().findViewById<EditText>(R.id.adultEditText).setText(DEFAULT_ADULT_NB_BIKES.toString())
        // textChanges emits the current text as soon as it is subscribed, so the slot view and
        // labels update at once for the default of 1 adult; later edits update them again.
        requireView().findViewById<TextView>(R.id.adultEditText).textChanges().subscribe({
            // Update slot view
            updateSlotView(site)
            // The available counts are kept here, and only the labels are rebuilt.
            updateNbBikesForAdultAndChild()
        }, { error ->
            Timber.e(error)
        }).addTo(oneTimeDisposable)

        // Set no bike for children bike number
        requireView().findViewById<EditText>(R.id.childEditText).setText(DEFAULT_CHILD_NB_BIKES.toString())

        // The child field works like the adult field above, starting at 0.
        requireView().findViewById<TextView>(R.id.childEditText).textChanges().subscribe({
            // Update slot view
            updateSlotView(site)
            updateNbBikesForAdultAndChild()
        }, { error ->
            Timber.e(error)
        }).addTo(oneTimeDisposable)

        // The total must be between 1 and 4. A logged-in user books right away; anyone else goes
        // to the login screen, and onActivityResult books when it returns RESULT_OK.
        requireView().findViewById<CircularProgressButton>(R.id.buttonBook).setOnClickListener {
            // We can call the booking api only if the total number of bikes is between 1 and 4
            if (checkIfWeCanCallBookableBookWS()) {
                // Try to authenticate user only if it is not
                if (authFirebase.currentUser != null) {
                    bookRenter()
                } else {
                    // The request code lets onActivityResult tell this login apart from other
                    // results.
                    startActivityForResult(Intent(context, ActivityLoginOrRegister::class.java), REQUEST_LOGIN_AND_BOOK
                    )
                }
            }
        }
    }

    /**
     * Queries free bikes for a 24-hour window starting at the selected day and time; for example,
     * offset 1 at 11:00 asks from tomorrow 11:00 to the day after at 11:00, both converted with
     * timeInSeconds.
     */
    private fun updateAvailableBikes() {
        val calendarSelected = getBookableTimeSelected()
        val id = selectedSite?.id ?: ""
        val from = calendarSelected.timeInSeconds
        // The calendar is changed in place, so from has to be read before this line.
        calendarSelected.add(Calendar.DAY_OF_MONTH, 1)
        val to = calendarSelected.timeInSeconds

        startQuery(kobooApi.getNbBikesAvailable(id, from, to),
            object : NetworkRequestCallback<List<ResponseBookableBookNbBikesAvailable>> {
                override fun onSuccess(t: List<ResponseBookableBookNbBikesAvailable>) {
                    val firstResult = t.firstOrNull()

                    // Only the first result is used, and an empty list counts as zero bikes of
                    // each kind.
                    nbAdultBikesAvailable = firstResult?.nb_adult_bikes ?: 0
                    nbChildrenBikesAvailable = firstResult?.nb_children_bikes ?: 0

                    updateNbBikesForAdultAndChild()
                }

                override fun onError(result: Result<List<ResponseBookableBookNbBikesAvailable>>) {
                    // On failure the counts are cleared, so the labels show no number.
                    updateNbBikesForAdultAndChild(true)
                }
            })
    }

    /**
     * The labels are rebuilt from the typed counts and the known availability. Empty or
     * non-numeric input counts as 0, and a count of 0 or 1 uses the singular label.
     */
    private fun updateNbBikesForAdultAndChild(isResetValuesEnabled: Boolean = false) {
        if (isResetValuesEnabled) {
            nbAdultBikesAvailable = null
            nbChildrenBikesAvailable = null
        }

        // The adult count read here only decides between the singular and plural label.
        val adultNb = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val childNb = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0

        val adultMessageLabel = getString(
            if (adultNb <= 1) {
                R.string.seasonnalrent_adult
            } else {
                R.string.seasonnalrent_adults
            }
        )

        // Zero, one and more free bikes each get their own wording; for example, 3 free adult
        // bikes gives the plural label followed by the plural format with 3 in parentheses.
        val adultAvailable = nbAdultBikesAvailable?.let {
            when (it) {
                0 -> {
                    getString(R.string.container_nb_free_bike_none)
                }

                1 -> {
                    getString(R.string.container_nb_free_bike_single)
                }

                else -> {
                    getString(R.string.container_nb_free_bike_plurial_format, it)
                }
            }
        }
        // When the count is unknown, the label is followed by a trailing space and no parentheses.
        requireView().findViewById<TextView>(R.id.textViewAdultNbBikesAvailable).text = "$adultMessageLabel ${adultAvailable?.let { "($it)" } ?: ""}"

        val childrenMessageLabel = getString(
            if (childNb <= 1) {
                R.string.seasonnalrent_child
            } else {
                R.string.seasonnalrent_childs
            }
        )
        val childrenAvailable = nbChildrenBikesAvailable?.let {
            when (it) {
                0 -> {
                    getString(R.string.container_nb_free_bike_none)
                }

                1 -> {
                    getString(R.string.container_nb_free_bike_single)
                }

                else -> {
                    getString(R.string.container_nb_free_bike_plurial_format, it)
                }
            }
        }
        // The children label follows the same rules as the adult one.
        requireView().findViewById<TextView>(R.id.textViewChildNbBikesAvailable).text = "$childrenMessageLabel ${childrenAvailable?.let { "($it)" } ?: ""}"
    }

    /*
    * Get the wanted date
    * */
    private fun getDateInDays(days: Int): Date {
        // Adds whole days to the current moment, keeping today's time of day; adding to
        // DAY_OF_YEAR rolls over into the next month or year as needed.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return calendar.time
    }

    /*
    * Update the slot view
    * */
    private fun updateSlotView(site: Site) {
        // The bike total is at least 1, so with 0 adults and 0 children the slot view and price
        // label still show one bike; 2 adults and 1 child give 3 and the plural price label.
        val adultNb = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val childrenNb = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0

        var bikeNumber = adultNb + childrenNb

        if (bikeNumber < 1) {
            bikeNumber = 1
        }

        requireView().findViewById<TextView>(R.id.textViewPriceForAmountOfBikes).text =
            (if (bikeNumber == 1) getString(R.string.seasonnalrent_price) else getString(
                R.string.seasonnalrent_prices, bikeNumber.toString()
            ))

        // Redraws the slot view from the site's slots for the current bike count.
        requireView().findViewById<SlotsView>(R.id.slotsView).initWithSlots(site.slots, bikeNumber, -1, null)
    }

    /**
     * The picker opens on the time currently shown, so both buttons must hold numeric text, which
     * setTimeButtons ensures; it uses 24-hour mode.
     */
    private fun showTimeDialog(site: Site) {
        val dialogWhenSet = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute, _ ->
            requireView().findViewById<Button>(R.id.hourButton).text = "$hourOfDay"
            // Single-digit minutes are zero-padded, so 5 becomes "05"; the hour is not padded.
            val minuteToDisplay = "$minute".let { if (it.length == 1) "0$it" else it }
            requireView().findViewById<Button>(R.id.minuteButton).text = minuteToDisplay
        }
        val timePicker = TimePickerDialog.newInstance(
            dialogWhenSet, requireView().findViewById<Button>(R.id.hourButton).text.toString().toInt(),
            requireView().findViewById<Button>(R.id.minuteButton).text.toString().toInt(),
            true
        )

        // If we have to set timepoint limiter in order to filter out time lapse when the site is not opened, like from 12H to 14H for example
        if (!site.is_open_all_time) {
            // Sites with opening hours limit the picker to the ranges from getTimeLimiter for the
            // selected day.
            timePicker.setTimepointLimiter(getTimeLimiter(site))
        }

        timePicker.show(childFragmentManager, "time_picker_dialog")
    }

    /**
     * Sets the hour and minute buttons from the selected day and the time already shown. On the
     * first call the buttons are empty, so 11:00 is used; for sites with opening hours the time is
     * rounded to the nearest allowed minute.
     */
    private fun setTimeButtons(site: Site) {
        val calendarSelected = getBookableTimeSelected()

        var minute = calendarSelected.get(Calendar.MINUTE)
        var hour = calendarSelected.get(Calendar.HOUR_OF_DAY)

        // Time must be split in order to update time picker
        if (!site.is_open_all_time) {
            // For example, with ranges 09:00 to 11:30 and 14:00 to 17:30, a default of 11:00 stays
            // 11:00 and a time of 13:00 moves to the nearest allowed minute.
            val timepoint = getTimeLimiter(site).roundToNearest(Timepoint(hour, minute, 0), null, Timepoint.TYPE.MINUTE)
            hour = timepoint.hour
            minute = timepoint.minute
        }

        requireView().findViewById<Button>(R.id.hourButton).text = "$hour"
        // %02d zero-pads the minute, which showTimeDialog later parses back with toInt().
        requireView().findViewById<Button>(R.id.minuteButton).text = "%02d".format(minute)
    }

    /**
     * Builds morning and afternoon ranges from the schedule of the selected weekday;
     * business_hours must not be null. Without a matching schedule both ranges are null.
     */
    private fun getTimeLimiter(site: Site): DoubleRangeTimePointLimiter {
        var timeRangeMorning: DoubleRangeTimePointLimiter.TimeRange? = null
        var timeRangeAfterMidi: DoubleRangeTimePointLimiter.TimeRange? = null

        val calendarSelected = getBookableTimeSelected()

        site.business_hours!!.firstOrNull { schedule ->
            Day.getFromId(schedule.day) == calendarSelected[Calendar.DAY_OF_WEEK].CalendarDayToDate()
        }?.let {

            if (it.afternoon_start != null && it.afternoon_end != null) {
                // Each HH:mm string is parsed with simpleHourFormat and turned into a Timepoint; a
                // range is kept only if both ends parse.
                val start = simpleHourFormat.parse(it.afternoon_start!!)?.let { date -> date.time.fromMillisToTimepoint() }
                val end = simpleHourFormat.parse(it.afternoon_end!!)?.let { date -> date.time.fromMillisToTimepoint() }
                if (start != null && end != null) {
                    // Last bookable time is 30 minutes before closing
                    end.add(Timepoint.TYPE.MINUTE, -30)
                    timeRangeAfterMidi = DoubleRangeTimePointLimiter.TimeRange(start, maxOf(end, start))
                }
            }

            if (it.morning_start != null && it.morning_end != null) {
                val start = simpleHourFormat.parse(it.morning_start!!)?.let { date -> date.time.fromMillisToTimepoint() }
                val end = simpleHourFormat.parse(it.morning_end!!)?.let { date -> date.time.fromMillisToTimepoint() }
                if (start != null && end != null) {
                    // The morning end is moved back only when there is no afternoon range, because
                    // then it is the closing time. So 09:00 to 12:00 stays as is when an afternoon
                    // follows, and becomes 09:00 to 11:30 when none does.
                    if (timeRangeAfterMidi == null) {
                        // Last bookable time is 30 minutes before closing
                        end.add(Timepoint.TYPE.MINUTE, -30)
                    }
                    timeRangeMorning = DoubleRangeTimePointLimiter.TimeRange(start, maxOf(end, start))
                }
            }
        }

        // A null range is passed through as null.
        return DoubleRangeTimePointLimiter(timeRangeMorning, timeRangeAfterMidi)
    }

    /**
     * Reads the two fields with non-numeric input counted as 0. For example, 3 adults and 2
     * children give 5, which shows the too-many dialog; 0 and 0 show the empty dialog.
     */
    private fun checkIfWeCanCallBookableBookWS(): Boolean {
        val nbBikesAdult = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val nbChildren = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0
        val nbTotal = nbBikesAdult + nbChildren

        if (nbTotal > 4) {
            showDialogBikeRentNbBikeMoreThanMax()
            return false
        }

        if (nbTotal == 0) {
            showDialogBikeRentNbBikeEmpty()
            return false
        }
        return true
    }

    /**
     * The dialog is added by transaction, and commitAllowingStateLoss lets it be added even after
     * the state has been saved.
     */
    private fun showDialogBikeRentNbBikeMoreThanMax() {
        childFragmentManager.beginTransaction().add(
            DialogBikeRentBookableNbBikesMoreThanMax(), "dialog_bike_rent_nb_bike_more_than_max"
        ).commitAllowingStateLoss()
    }

    /**
     * Shows the dialog for a booking with no bikes chosen.
     */
    private fun showDialogBikeRentNbBikeEmpty() {
        childFragmentManager.beginTransaction().add(
            DialogBikeRentBookableNbBikeEmpty(), "dialog_bike_rent_nb_bike_empty"
        ).commitAllowingStateLoss()
    }

    /**
     * Shows progress and a loading dialog, then posts site id, booking time in seconds, children
     * and adult counts, in that order. Success shows the success dialog; a 404 shows the
     * no-container dialog and every other error shows the not-enough-bikes dialog.
     */
    private fun bookRenter() {
        requireView().findViewById<CircularProgressButton>(R.id.buttonBook).startAnimation()

        // The returned dialog is kept so that both callbacks can dismiss it.
        val loadingDialog = showDialogBikeRentBookableRentLoading()

        // Falls back to an empty id when no site is selected.
        val renterId = selectedSite?.id ?: ""

        // Get the wanted booking time in seconds
        val bookingTime = getBookableTimeSelected().timeInSeconds

        val childrenNb = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0
        val adultNb = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0

        // Delay the request by 500 ms
        val postBookableBook = kobooApiLogged.postBookableBook(
            PostBookableBook(
                renterId, bookingTime, childrenNb, adultNb
            )
        ).delaySubscription(500, TimeUnit.MILLISECONDS)

        // The request is sent only after delaySubscription's 500 ms wait.
        startQuery(postBookableBook, object : NetworkRequestCallback<ResponseBody> {
            override fun onSuccess(t: ResponseBody) {
                // Success
                view?.findViewById<CircularProgressButton>(R.id.buttonBook)?.revertAnimation()
                loadingDialog.dismiss()
                showDialogBikeRentBookableRentSuccess()
            }

            override fun onError(result: Result<ResponseBody>) {
                view?.findViewById<CircularProgressButton>(R.id.buttonBook)?.revertAnimation()
                loadingDialog.dismiss()

                // No container found
                if (result.response()?.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    showDialogBikeRentBookableRentErrorNoContainerFound()
                } else {
                    showDialogBikeRentBookableRentErrorNoMoreBike()
                }
            }
        })
    }

    /*
    * Compute the wanted booking date
    * */
    private fun getBookableTimeSelected(): Calendar {
        // Rebuilds the booking moment from the checked chip's day offset and the hour and minute
        // buttons, so a chip must be checked; empty buttons fall back to 11 and 0. For example,
        // offset 1 with "9" and "05" gives tomorrow at 09:05, with seconds kept from now.
        val radioGroupDayList: RadioGroup = requireView().findViewById(R.id.radioGroupDayList)
        val datedRadioButton = radioGroupDayList.findViewById<View>(
            requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).checkedRadioButtonId
        ) as DatedRadioButton

        // getDateInDays keeps the current time of day; the hour and minute set below replace it,
        // but seconds and milliseconds remain.
        val date = getDateInDays(datedRadioButton.day)
        val hour =
            requireView().findViewById<Button>(R.id.hourButton).text
                .let { if (it.isEmpty()) DEFAULT_HOURS.toString() else it.toString() }.toInt()
        val minute =
            requireView().findViewById<Button>(R.id.minuteButton).text
                .let { if (it.isEmpty()) DEFAULT_MINUTES.toString() else it.toString() }.toInt()

        val calendarSelected: Calendar = Calendar.getInstance()
        calendarSelected.time = date
        calendarSelected.set(Calendar.HOUR_OF_DAY, hour)
        calendarSelected.set(Calendar.MINUTE, minute)

        return calendarSelected
    }

    /**
     * The dialog is returned so bookRenter can dismiss it when the request finishes.
     */
    private fun showDialogBikeRentBookableRentLoading(): AbstractDialog {
        val dialogBikeRentBookableRentLoading = DialogBikeRentBookableRentLoading()
        childFragmentManager.beginTransaction().add(
            dialogBikeRentBookableRentLoading, "dialog_bike_rent_bookable_rent_loading"
        ).commitAllowingStateLoss()

        // This is the instance that was added, so dismissing it closes the dialog on screen.
        return dialogBikeRentBookableRentLoading
    }

    /**
     * Shown after a successful booking.
     */
    private fun showDialogBikeRentBookableRentSuccess() {
        childFragmentManager.beginTransaction().add(
            DialogBikeRentBookableRentSuccess(), "dialog_bike_rent_bookable_rent_success"
        ).commitAllowingStateLoss()
    }

    /**
     * Shown when the booking answer is 404.
     */
    private fun showDialogBikeRentBookableRentErrorNoContainerFound() {
        childFragmentManager.beginTransaction().add(
            DialogErrorNoContainerFound(), "dialog_bike_rent_bookable_rent_error_no_container_found"
        ).commitAllowingStateLoss()
    }

    /**
     * Shown for every other booking error.
     */
    private fun showDialogBikeRentBookableRentErrorNoMoreBike() {
        childFragmentManager.beginTransaction().add(
            DialogErrorNotEnoughBike(), "dialog_error_not_enough_bike"
        ).commitAllowingStateLoss()
    }

    companion object {
        /**
         * MAX_DAY_TO_BOOK_BEFORE_LOCATION is 6, which gives chips for day offsets 0 to 5; the
         * defaults fill the count fields and the empty time buttons, and REQUEST_LOGIN_AND_BOOK
         * marks the login launched from the book button.
         */
        const val MAX_DAY_TO_BOOK_BEFORE_LOCATION = 6
        const val DEFAULT_ADULT_NB_BIKES = 1
        const val DEFAULT_CHILD_NB_BIKES = 0
        const val DEFAULT_HOURS = 11
        const val DEFAULT_MINUTES = 0
        const val REQUEST_LOGIN_AND_BOOK = 2749
    }

    /**
     * Books only when the result comes from the book button's login and reports RESULT_OK; the
     * form still holds the user's choices, so bookRenter reads them as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN_AND_BOOK && resultCode == Activity.RESULT_OK) {
            bookRenter()
        }
    }

}
