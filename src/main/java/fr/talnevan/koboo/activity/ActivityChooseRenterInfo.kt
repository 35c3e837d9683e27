/*
 * Shows every stored site as a marker on a map and lets the user pick one, either by tapping a
 * marker's info window or through a search list, then saves the pick and opens the home screen.
 * The map callback and the loaded Realm results are combined, and once both exist the markers are
 * placed and the location permission is requested. The camera then moves to the site nearest the
 * user, or frames all sites if no location is obtained. Choosing a site records its id in
 * selectedRenterInfo and shows a confirmation dialog; a true value on renterInfoChoseEvents then
 * stores that id and leaves.
 */
package fr.talnevan.koboo.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.tbruyelle.rxpermissions2.RxPermissions
import fr.talnevan.koboo.R
import fr.talnevan.koboo.dialog.DialogChooseRenterInfo
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.fragment.FragmentContainerList
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.model.drawableId
import fr.talnevan.koboo.model.unavailableDrawableId
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.velnerel.kotlintools.ext.dip
import fr.velnerel.kotlintools.ext.gone
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.realm.Realm
import io.realm.RealmResults
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

class ActivityChooseRenterInfo : AbstractActivity() {


    /**
     * Markers placed so far, each tagged with its site id; used to find a marker from an id and to
     * skip sites that already have one when the results update.
     */
    private val renterInfosMarkers = mutableListOf<Marker>()

    private var map: GoogleMap? = null

    private var searchView: SearchView? = null
    private var searchItem: MenuItem? = null
    /**
     * Null until the map and sites are both loaded, so addAllMarkers and onRenterInfoChose, which
     * force-unwrap it, only work after that first combined emission.
     */
    private var renterInfos: RealmResults<Site>? = null
    /**
     * Id of the last chosen site, empty until a choice is made; saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private var selectedRenterInfo = ""

    override fun getLayoutId() = R.layout.activity_choose_renter_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A confirmation dialog restored after recreation confirms the site picked before it.
        selectedRenterInfo = savedInstanceState?.getString("selected_renter_info") ?: ""
        val rxPermissions = RxPermissions(this)

        supportActionBar?.setTitle(R.string.container_choice_title)
        val mapFragment = SupportMapFragment()
        supportFragmentManager.beginTransaction().replace(R.id.frameLayoutMap, mapFragment).commit()

        // Only a true value acts: the stored id goes to preferences and this activity finishes
        // after starting the home screen, so back does not return here.
        disposables.add(Events.renterInfoChoseEvents.obs.filter {
            it == true
        }.subscribe {
            PreferenceUtils.storeRenterInfoID(applicationContext, selectedRenterInfo)
            startActivity(Intent(applicationContext, ActivityHome::class.java))
            finish()
        })

        disposables.add(Events.chooseRenterInfoEvents.obs.subscribe {
            // Events from the search list carry a site id matched against marker tags; an unknown
            // id, or a site with no coordinates and so no marker, is ignored.
            val selectedMarker = renterInfosMarkers.firstOrNull { chooseRenterInfoMarker ->
                chooseRenterInfoMarker.tag == it
            }

            if (selectedMarker != null) {
                // Collapsing the search item runs onMenuItemActionCollapse, which pops the search
                // list so the map is visible again.
                searchItem?.collapseActionView()
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.position, 17f))

                selectedMarker.showInfoWindow()
                onRenterInfoChose(it)
            }
        })

        // Emits the map once when the fragment delivers it and never completes, so combineLatest
        // keeps reacting to later Realm changes.
        val obsMap = Observable.create<GoogleMap> { subscriber ->
            mapFragment.getMapAsync(subscriber::onNext)
        }

        // Every time the Realm results change this fires again, re-adding markers only for new
        // sites and resetting the adapter and click listener; each emission also starts a fresh
        // permission request and location lookup in the flatMap below.
        disposables.add(Observable.combineLatest(
                obsMap,
                realm!!.where(Site::class.java).sort("name").findAll().asFlowable().toObservable().filter { it.isLoaded },
                BiFunction<GoogleMap, RealmResults<Site>, Unit> { googleMap, loadedRenterInfos ->

                    map = googleMap
                    renterInfos = loadedRenterInfos

                    addAllMarkers()
                    googleMap.setInfoWindowAdapter(CustomInfoWindowAdapter(this))
                    googleMap.setOnInfoWindowClickListener { marker ->
                        (marker.tag as? String)?.let { onRenterInfoChose(it) }
                    }
                }).flatMap {
            // Permission is only requested once the map and sites are ready, so the camera moves
            // have a map to act on. A location timeout or a refused permission falls back to
            // framing every site without ending the subscription, so later site changes still
            // add their markers.
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).flatMap { granted ->
                locationRequest(granted)
            }.doOnError { zoomOnAllRenterInfo() }.onErrorResumeNext(Observable.empty())
        }.subscribe(
                { userLocation ->

                    // Site nearest to the user's location
                    val closestRenterInfo = renterInfos?.fold<Site, Pair<Site?, Float?>>(Pair(null, null)) { acc, chooseRenterInfoRealmObject ->
                        val renterInfoLocation = Location("")
                        // Only sites with both coordinates get them copied; otherwise the Location
                        // keeps its default coordinates.
                        if (chooseRenterInfoRealmObject.latitude != null && chooseRenterInfoRealmObject.longitude != null) {
                            renterInfoLocation.latitude = chooseRenterInfoRealmObject.latitude!!
                            renterInfoLocation.longitude = chooseRenterInfoRealmObject.longitude!!
                        }
                        val distance = userLocation.distanceTo(renterInfoLocation)

                        // The first site seeds the accumulator and a later site replaces it only
                        // when strictly closer, so ties keep the earlier site in name order:
                        // distances 300, 120, 120 keep the second site.
                        if (acc.first == null || acc.second!! > distance) {
                            Pair(chooseRenterInfoRealmObject, distance)
                        } else {
                            acc
                        }
                    }?.first

                    // The fold yields null when there are no sites, and the nearest site may lack
                    // coordinates; in both cases the camera stays put.
                    if (closestRenterInfo?.latitude != null && closestRenterInfo.longitude != null) {
                        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(closestRenterInfo.latitude!!, closestRenterInfo.longitude!!), 17f))
                    }

                    // The info window opened here is built by CustomInfoWindowAdapter.
                    renterInfosMarkers.firstOrNull { marker ->
                        marker.tag == closestRenterInfo!!.id
                    }?.showInfoWindow()
                },
                {
                    // Any other error also falls back to framing every site.
                    zoomOnAllRenterInfo()
                }
        )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate so a restored confirmation dialog still acts on the right site.
        outState.putString("selected_renter_info", selectedRenterInfo)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the listener object, which holds a reference to this activity.
        searchItem?.setOnActionExpandListener(null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_choose_renter_info, menu)
        searchItem = menu.findItem(R.id.action_search)
        // The menu resource must give this item a SearchView action view, otherwise the cast
        // throws.
        searchView = searchItem!!.actionView as SearchView

        searchItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                // Pops the "search" entry pushed by the search click listener, removing the list
                // fragment.
                supportFragmentManager.popBackStack()
                return true
            }
        })

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke is published, and a null text is sent as an empty query.
                Events.searchRenterInfoEvents.set(newText ?: "")
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting adds nothing, because the text is already published on each change.
                return true
            }
        })

        searchView!!.setOnSearchClickListener {
            // The list slides in over the container and goes on the back stack as "search", so
            // back or collapsing the item removes it.
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_in_down, R.anim.slide_out_down)
                    .replace(R.id.frameLayoutContainer, FragmentContainerList())
                    .addToBackStack("search")
                    .commit()
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Needs both renterInfos and map set. Skips sites without coordinates and sites whose id
     * already tags a marker, so repeated calls only add markers for new sites and never change the
     * icon of an existing one. The icon depends on the site type and on is_available.
     */
    private fun addAllMarkers() {
        renterInfos!!.forEach { renterInfo ->
            if (renterInfo.latitude != null && renterInfo.longitude != null &&
                renterInfosMarkers.firstOrNull { marker -> (marker.tag as String) == renterInfo.id } == null
            ) {
                val markerOption = MarkerOptions().icon(
                    BitmapDescriptorFactory.fromResource(if (!renterInfo.is_available) renterInfo.siteType.unavailableDrawableId else renterInfo.siteType.drawableId)
                )

                renterInfosMarkers.add(map!!.addMarker(
                    markerOption.position(LatLng(renterInfo.latitude!!, renterInfo.longitude!!)).title(renterInfo.name)
                ).also {
                    it.tag = renterInfo.id
                })
            }
        }
    }

    /**
     * The caller passes the permission result as granted, and the location call runs only when it
     * is true.
     */
    @SuppressLint("MissingPermission")
    private fun locationRequest(granted: Boolean): Observable<Location> =
        if (granted) {
            // High-accuracy updates every second; the request itself expires after 5 seconds.
            val request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(TimeUnit.SECONDS.toMillis(5L))
                .setInterval(TimeUnit.SECONDS.toMillis(1L))

            // If no fix arrives within 5 seconds the stream switches to a TimeoutException, which
            // the caller turns into zoomOnAllRenterInfo; firstOrError keeps only the first fix and
            // ends the updates.
            ReactiveLocationProvider(applicationContext).getUpdatedLocation(request).timeout(
                5L,
                TimeUnit.SECONDS,
                AndroidSchedulers.mainThread(),
                Observable.error(TimeoutException())
            ).firstOrError().observeOn(AndroidSchedulers.mainThread()).toObservable()
        } else {
            // A refused permission is reported as the same TimeoutException, so one fallback path
            // handles both cases.
            Observable.error(TimeoutException())
        }

    private fun zoomOnAllRenterInfo() {
        // Guards against an empty result set, for which the bounds builder would have no points to
        // build from.
        if (renterInfos != null && !renterInfos!!.isEmpty()) {
            val builder = LatLngBounds.builder()
            renterInfos!!.forEach {
                if (it.latitude != null && it.longitude != null) {
                    builder.include(LatLng(it.latitude!!, it.longitude!!))
                }
            }

            // Keeps a 20 dp margin, converted to pixels, around the framed sites.
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dip(20f).toInt()))
        }
    }

    /**
     * Stores the id before showing the dialog so the renterInfoChoseEvents handler saves this
     * site. An unknown id gives a blank name, so no dialog appears, but the id is still stored.
     */
    private fun onRenterInfoChose(renterInfoId: String) {
        selectedRenterInfo = renterInfoId

        val site = renterInfos!!.firstOrNull { it.id == renterInfoId }

        val renterInfoName = site?.name ?: ""
        val isAvailable = site?.is_available ?: true

        if (renterInfoName.isNotBlank()) {
            // Committing with state loss allowed avoids an exception when this runs after the
            // activity state has been saved.
            supportFragmentManager.beginTransaction().add(
                DialogChooseRenterInfo.newInstance(renterInfoName, isAvailable),
                "renter_info"
            ).commitAllowingStateLoss()
        }
    }

    /**
     * Builds the whole info window for a marker, reading its site from a separate default Realm
     * instance that is closed by use once the view is filled.
     */
    class CustomInfoWindowAdapter(val context: Context) : GoogleMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View? {
            return (marker.tag as? String)?.let { renterInfoId ->
                Realm.getDefaultInstance().use { realm ->
                    val renterInfo = realm.where(Site::class.java).equalTo("id", renterInfoId).findFirst()

                    val inflater = LayoutInflater.from(context)
                    val customView: View = inflater.inflate(R.layout.item_info_window_choose_container, null, false)

                    customView.findViewById<TextView>(R.id.textViewInfoWindowsTitle).text = renterInfo?.name ?: ""
                    // Long-time sites hide the bike line. Free-floating and no-lock sites show
                    // only a count: 0 gives a coloured "no bike" text, more than 1 the plural
                    // format, and exactly 1 the singular. Other types add the stand count, which
                    // defaults to 1: 3 bikes uses the plural format with stands, and 0 or 1 uses
                    // the singular one.
                    if (renterInfo?.siteType === SiteType.TYPE_LONG_TIME) {
                        customView.findViewById<TextView>(R.id.textViewBikeInfos).gone()
                    } else if (renterInfo?.siteType === SiteType.TYPE_FREE_FLOATING || renterInfo?.siteType === SiteType.TYPE_NO_LOCK) {
                        if (renterInfo.nb_bike_available == 0) {
                            customView.findViewById<TextView>(R.id.textViewBikeInfos).text =
                                SpanTextUtils.getSpanForTextAndColor(
                                    context.getString(R.string.container_no_bike_available),
                                    ContextCompat.getColor(
                                        context,
                                        R.color.koboo_primary
                                    )
                                )
                        } else if (renterInfo.nb_bike_available > 1) {
                            customView.findViewById<TextView>(R.id.textViewBikeInfos).text = context.getString(
                                R.string.container_nb_free_bike_plurial_format,
                                renterInfo.nb_bike_available
                            )
                        } else {
                            customView.findViewById<TextView>(R.id.textViewBikeInfos).text = context.getString(R.string.container_nb_free_bike_single)
                        }
                    } else if ((renterInfo?.nb_bike_available
                            ?: 0) > 1
                    ) {
                        customView.findViewById<TextView>(R.id.textViewBikeInfos).text = context.getString(
                            R.string.container_nb_free_bike_plurial_format_with_nb_stands,
                            renterInfo?.nb_bike_available ?: 0,
                            renterInfo?.nb_stands ?: 1
                        )
                    } else {
                        customView.findViewById<TextView>(R.id.textViewBikeInfos).text = context.getString(
                            R.string.container_nb_free_bike_single_with_nb_stands,
                            renterInfo?.nb_stands ?: 1
                        )
                    }

                    // Unavailability overrides the branches above: the title turns grey and the
                    // bike line text is replaced. For long-time sites the line stays hidden.
                    if (renterInfo != null && !renterInfo.is_available) {
                        customView.findViewById<TextView>(R.id.textViewInfoWindowsTitle).setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_font
                            )
                        )
                        customView.findViewById<TextView>(R.id.textViewBikeInfos).text = context.getString(R.string.container_unavailable)
                    } else {
                        customView.findViewById<TextView>(R.id.textViewInfoWindowsTitle).setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.koboo_primary
                            )
                        )
                    }

                    customView
                }
            }
        }

        /**
         * The Maps library asks for this only when getInfoWindow returns null, which happens for
         * markers without a String tag; returning null here too gives them the default window.
         */
        override fun getInfoContents(marker: Marker): View? {
            return null
        }
    }
}
