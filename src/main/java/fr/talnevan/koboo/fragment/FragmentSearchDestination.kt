/*
 * Shows a map on which the user picks a trip destination by place search, a tap on a site marker
 * or a long press, and takes the current location as the departure. onActivityCreated builds the
 * view model, starts observing it, then attaches the map. Only once the map is ready are location,
 * sites and listeners set up. Every user choice is sent to the view model, and its destination
 * LiveData comes back here to move the camera, place the destination marker and open the bottom
 * sheet. The nullable map, the single destination marker and the list of site markers are the
 * state these methods share.
 */
package fr.talnevan.koboo.fragment

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.talnevan.koboo.R
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.MapLoadedHolder
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.drawableId
import fr.talnevan.koboo.model.unavailableDrawableId
import fr.talnevan.koboo.model.geovelo.GeoVeloWayPoint
import fr.talnevan.koboo.viewmodel.DestinationViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.RealmResults
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import timber.log.Timber

class FragmentSearchDestination : AbstractFragment() {
    /**
     * Resolved lazily from the Kodein injector and passed to ViewModelProvider so the view model
     * gets its dependencies.
     */
    private val factory: ViewModelFactory by kodeinInjector.instance()
    private lateinit var viewModel: DestinationViewModel
    /**
     * Stays null until the getMapAsync callback runs; every use goes through ?., so calls made
     * earlier do nothing.
     */
    private var map: GoogleMap? = null
    /**
     * Set only after a permission result, and read in onResume to turn on the my-location layer.
     */
    private var allowUserLocation = false
    /**
     * The one destination marker; addDestinationMarker replaces it and clearSearchedPlace takes it
     * off the map.
     */
    private var selectedPlaceMarker: Marker? = null
    /**
     * Kept so the next sites emission can remove the markers drawn for the previous one.
     */
    private var renterInfosMarkers: MutableList<Marker> = ArrayList()
    override fun getLayoutId(): Int {
        return R.layout.fragment_search_destination
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model must exist before observing it, and observers are registered before the
        // map starts loading.
        viewModel = ViewModelProvider(this, factory).get(DestinationViewModel::class.java)
        observeViewModelData()
        loadMap()
        initArrivalAutocompleteFragment()
        initFabs()
    }

    private fun loadSites() {
        // With a null realm nothing is requested; the result arrives through viewModel.sites,
        // observed in observeViewModelData.
        realm?.let { viewModel.getSites(requireContext(), it) }
    }

    private fun initFabs() {
        val centerOnUserFab =
            requireView().findViewById<FloatingActionButton>(R.id.centerOnUserFab)
        centerOnUserFab.setOnClickListener { getLocationIfAllowed() }
        val compassFab = requireView().findViewById<FloatingActionButton>(R.id.compassFab)
        compassFab.setOnClickListener { orientToNorth() }
    }

    private fun observeViewModelData() {
        // Each emission redraws all site markers; if the map is still null, no markers are drawn.
        viewModel.sites.observe(viewLifecycleOwner) { sites -> addAllMarkers(sites) }
        // Each non-null part of a destination is handled in turn: place, then site, then manual
        // position, so if several are set the camera ends on the last one handled.
        viewModel.destination.observe(viewLifecycleOwner) { destination ->
            destination.place?.let { place ->
                centerOnPlaceAndShowDestinationDetails(place)
            }
            destination.site?.let { site ->
                centerOnSiteAndShowDestination(site)
            }
            destination.manualLatLng?.let { latLng ->
                centerOnManualLatLngAndShowDestination(latLng)
            }
        }
    }

    private fun clearSearchedPlace() {
        val autocompleteFragment = childFragmentManager
                .findFragmentById(R.id.arrival_autocomplete_fragment) as AutocompleteSupportFragment
        // Empties the search box so that a search result does not stay shown once the destination
        // comes from elsewhere.
        autocompleteFragment.setText("")
        selectedPlaceMarker?.remove()
    }

    private fun centerOnSiteAndShowDestination(site: Site) {
        // No destination marker is added for a site; clearSearchedPlace has already removed the
        // previous one.
        clearSearchedPlace()
        // A site with no coordinates clears the search but neither moves the camera nor opens the
        // bottom sheet.
        if (site.latitude != null && site.longitude != null) {
            centerOnPosition(LatLng(site.latitude!!, site.longitude!!))
            showDestination()
        }
    }

    private fun centerOnManualLatLngAndShowDestination(latLng: LatLng) {
        // Unlike the other cases, the search text is left as is; only the marker is replaced.
        centerOnPosition(latLng)
        showDestination()
        addDestinationMarker(latLng)
    }

    private fun centerOnPlaceAndShowDestinationDetails(place: Place) {
        clearSearchedPlace()
        // latLng is filled because LAT_LNG is among the requested place fields; when it is null,
        // only the clearing step runs.
        val latLng = place.latLng
        if (latLng != null) {
            centerOnPosition(latLng)
            showDestination()
            addDestinationMarker(latLng)
        }
    }

    private fun initArrivalAutocompleteFragment() {
        val autocompleteFragment = childFragmentManager
                .findFragmentById(R.id.arrival_autocomplete_fragment) as AutocompleteSupportFragment
        // Only these fields come back with a selected place; dropping LAT_LNG would stop every
        // search result from centering the map.
        autocompleteFragment.setPlaceFields(listOf(Place.Field.ID, Place.Field.NAME,
                Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS))
        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {
            override fun onPlaceSelected(place: Place) {
                // The selection is not drawn here; it comes back through the destination LiveData.
                viewModel.onDestinationPlaceSelected(requireContext(), place)
            }

            override fun onError(status: Status) {
                // Autocomplete errors are only logged; the map and destination stay unchanged.
                Timber.e("An error occurred: $status")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // If the map has not loaded yet, this does nothing, and the layer waits for getMyLocation.
        if (allowUserLocation) {
            map?.isMyLocationEnabled = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val utils = utils
        // The flag follows the permission check alone; requestCode and grantResults are not read.
        if (utils != null && utils.hasPermission(ACCESS_FINE_LOCATION)) {
            allowUserLocation = true
        }
    }

    private fun loadMap() {
        val mapFragment = SupportMapFragment.newInstance()
        // The map is attached right away once it has been loaded before, otherwise after a short delay
        oneTimeDisposable.add(Observable.timer((if (MapLoadedHolder.mapLoaded) 0 else 250).toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Set before the fragment is attached, so later loadMap calls use a delay of 0
                    // instead of 250 ms.
                    MapLoadedHolder.mapLoaded = true
                    childFragmentManager.beginTransaction()
                            .replace(R.id.frameLayoutMap, mapFragment).commitAllowingStateLoss()
                    // This is the only place map is assigned, so loading sites and adding
                    // listeners must come after it.
                    mapFragment.getMapAsync { googleMap ->
                        map = googleMap
                        map?.uiSettings?.isMapToolbarEnabled = false
                        map?.uiSettings?.isMyLocationButtonEnabled = false
                        getLocationIfAllowed()
                        loadSites()
                        initOnMarkerClickListener()
                        initOnMapLongClickListener()
                    }
                }
        )
    }

    private fun initOnMarkerClickListener() {
        map?.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker?): Boolean {
                // Returning false lets the map apply its default marker handling.
                if (marker == null) return false
                val tag = marker.tag
                // Site markers carry the site id as a String tag; the destination marker has none,
                // so tapping it reopens the bottom sheet. Returning true suppresses the default
                // info window and camera move.
                if (tag is String) {
                    viewModel.onSiteSelected(requireContext(), tag)
                    return true
                }
                showDestination()
                return true
            }
        })
    }

    private fun initOnMapLongClickListener() {
        // The pressed position goes to the view model, which sends back a destination with a
        // manual position.
        map?.setOnMapLongClickListener { latLng: LatLng? -> viewModel.onMapLongClick(requireContext(), latLng!!) }
    }

    private fun getLocationIfAllowed() {
        val utils = utils
        if (utils != null && utils.hasPermission(ACCESS_FINE_LOCATION)) {
            getMyLocation()
        }
    }

    private fun showDestination() {
        // The sheet is shown under the tag BOTTOM_SHEET in the child fragment manager.
        FragmentDestinationBottomSheet.instance.show(childFragmentManager, "BOTTOM_SHEET")
    }

    private fun orientToNorth() {
        val theMap = map
        if (theMap != null) {
            // The builder keeps the current target, zoom and tilt; only the bearing is reset to 0,
            // pointing north.
            val cameraPosition = theMap.cameraPosition
            theMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            CameraPosition.builder(cameraPosition).bearing(0f).build()
                    )
            )
        }
    }

    private fun getMyLocation() {
        val utils = utils
        if (utils != null && utils.hasPermission(ACCESS_FINE_LOCATION)) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            // A null last location, for example when no fix has been recorded yet, or a failed
            // task leaves both the departure and the camera unchanged.
            fusedLocationClient.lastLocation
                    .addOnCompleteListener { task ->
                        val location = if (task.isSuccessful) task.result else null
                        if (location != null) {
                            // The last known fix becomes the departure waypoint.
                            val departure = GeoVeloWayPoint(location.latitude, location.longitude, "Current location")
                            viewModel.onDepartureSelected(departure)
                            map?.isMyLocationEnabled = true
                            // Zooms closer (16) than the 13 used for destinations, and animates
                            // instead of jumping.
                            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    LatLng(location.latitude, location.longitude), MAP_ZOOM)
                            )
                        }
                    }
        }
    }

    private fun addAllMarkers(renterInfos: RealmResults<Site>) {
        // The markers of the previous sites emission are taken off the map before the new ones.
        renterInfosMarkers.forEach { it.remove() }
        renterInfosMarkers.clear()
        for (renterInfo in renterInfos) {
            // Sites without both coordinates get no marker and so cannot be tapped.
            if (renterInfo.latitude != null && renterInfo.longitude != null) {
                val icon = getIcon(renterInfo)
                val marker = map?.addMarker(MarkerOptions().icon(icon)
                        .position(LatLng(renterInfo.latitude!!, renterInfo.longitude!!))
                        .anchor(.5f, .5f)
                        .title(renterInfo.name))
                // onMarkerClick reads this id back to select the site.
                marker?.tag = renterInfo.id
                if (marker != null) renterInfosMarkers.add(marker)
            }
        }
    }

    private fun getIcon(renterInfo: Site?): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(when {
            // A null site gets the unavailable marker; otherwise the site type chooses between its
            // available and unavailable drawables.
            renterInfo == null -> {
                R.drawable.marker_site_unavailable_resgen
            }
            renterInfo.is_available -> {
                renterInfo.siteType.drawableId
            }
            else -> {
                renterInfo.siteType.unavailableDrawableId
            }
        })
    }

    /**
     * Each read builds a new descriptor from the resource.
     */
    private val destinationIcon: BitmapDescriptor
        get() = BitmapDescriptorFactory.fromResource(R.drawable.destination_marker_resgen)

    private fun centerOnPosition(latLng: LatLng) {
        // moveCamera jumps to zoom 13 without animation.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                13f))
    }

    private fun addDestinationMarker(latLng: LatLng) {
        // Removing the old marker first keeps at most one destination marker on the map.
        selectedPlaceMarker?.remove()
        selectedPlaceMarker = map?.addMarker(MarkerOptions()
                .icon(destinationIcon)
                .position(latLng))
    }

    override fun onDetach() {
        viewModel.clear()
        // Only the references are dropped here; the markers are not removed one by one.
        renterInfosMarkers.clear()
        super.onDetach()
    }

    companion object {
        /**
         * Zoom level used when centering on the user's location.
         */
        const val MAP_ZOOM = 16f
    }
}
