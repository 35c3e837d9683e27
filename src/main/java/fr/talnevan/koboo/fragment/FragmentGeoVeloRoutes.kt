/*
 * Shows a map fragment that draws the cycling routes returned for a GeoVeloRouteRequest passed in
 * the fragment arguments, and lets the user switch between three route types. Once the activity is
 * created, the fragment observes two view-model streams: one carries the route list with the
 * selected type, and the other carries the full-screen flag. The map is attached after a short
 * timer, and only once it is ready does the fragment read the request, ask the view model for
 * routes and wire the route-type buttons. Each routes emission redraws every polyline and moves a
 * floating distance/duration bubble onto the selected route. The full-screen state swaps the
 * request details panel for the center-on-user button.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.MapLoadedHolder
import fr.talnevan.koboo.model.geovelo.GeoVeloRoute
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteRequest
import fr.talnevan.koboo.model.geovelo.GeoVeloSection
import fr.talnevan.koboo.model.geovelo.ROUTE_TYPE
import fr.talnevan.koboo.viewmodel.GeoVeloViewModel
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class FragmentGeoVeloRoutes : AbstractFragment() {

    companion object {
        /**
         * Argument key under which callers put the serialized GeoVeloRouteRequest that
         * loadRoutesFromRequest reads.
         */
        const val ROUTE_REQUEST_EXTRA = "ROUTE_REQUEST_EXTRA"
    }

    /**
     * Null until getMapAsync delivers the map, so every map call uses ?. and silently does nothing
     * before then.
     */
    private var map: GoogleMap? = null
    private val factory: ViewModelFactory by kodeinInjector.instance()
    /**
     * Holds every polyline drawn so far, so that displayRoutes can remove them before redrawing.
     */
    private val polylines = mutableListOf<Polyline>()
    private lateinit var viewModel: GeoVeloViewModel

    /**
     * Invisible marker whose info window shows distance and duration; only one exists at a time.
     */
    private var infoWindow: Marker? = null
    private var selectedPlaceMarker: Marker? = null

    override fun getLayoutId(): Int = R.layout.fragment_geovelo_routes

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(this, factory).get(GeoVeloViewModel::class.java)
        // Each emission redraws everything, so a route-type change reaches the map only through
        // this observer.
        viewModel.routes.observe(viewLifecycleOwner, {
            displaySelectedRouteType(it.selectedRouteType)
            displayRoutes(it.routes, it.selectedRouteType)
        })

        // Toggled by the full-screen FAB through switchFullScreenState.
        viewModel.isFullScreenState.observe(viewLifecycleOwner, { fullScreen ->
            if(fullScreen) displayFullScreen() else displayScreenWithRouteRequestDetails()
        })

        loadMap()
        initFabs()
        initGoGeoVeloButton()
    }

    private fun initGoGeoVeloButton() {
        requireView().findViewById<Button>(R.id.buttonValidate).setOnClickListener {
            viewModel.openGeoVeloAppForSelectedTrip(requireContext())
        }
    }

    /**
     * Called only after the map is ready, so a type change cannot trigger drawing on a null map.
     */
    private fun initRouteTypeButtons() {
        requireView().findViewById<Button>(R.id.recommanded).setOnClickListener {
            viewModel.onRouteTypeSelectionChange(ROUTE_TYPE.RECOMMENDED)
        }
        requireView().findViewById<Button>(R.id.safer).setOnClickListener {
            viewModel.onRouteTypeSelectionChange(ROUTE_TYPE.SAFER)
        }
        requireView().findViewById<Button>(R.id.faster).setOnClickListener {
            viewModel.onRouteTypeSelectionChange(ROUTE_TYPE.FASTER)
        }
    }

    private fun displaySelectedRouteType(selectedRouteType: ROUTE_TYPE) {
        requireView().findViewById<Button>(R.id.recommanded).isSelected = selectedRouteType == ROUTE_TYPE.RECOMMENDED
        requireView().findViewById<Button>(R.id.safer).isSelected = selectedRouteType == ROUTE_TYPE.SAFER
        requireView().findViewById<Button>(R.id.faster).isSelected = selectedRouteType == ROUTE_TYPE.FASTER
    }

    private fun loadMap() {
        val mapFragment = SupportMapFragment.newInstance()

        // The first map in the process waits 250 ms before it is attached, and later ones are
        // attached at once; the flag is set inside the subscription.
        val delay = if (MapLoadedHolder.mapLoaded) 0L
        else 250L

        oneTimeDisposable.add(
            Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    MapLoadedHolder.mapLoaded = true
                    // commitAllowingStateLoss lets the transaction run even if the timer fires
                    // after state has been saved.
                    childFragmentManager.beginTransaction().replace(R.id.frameLayoutMap, mapFragment).commitAllowingStateLoss()
                    mapFragment.getMapAsync {
                        map = it

                        map?.uiSettings?.isMapToolbarEnabled = false
                        map?.uiSettings?.isMyLocationButtonEnabled = false
                        customiseInfoLayout()
                        // Routes are requested only once the map exists, so the first emission has
                        // something to draw on.
                        loadRoutesFromRequest()
                        initRouteTypeButtons()
                    }
                }
        )
    }

    private fun loadRoutesFromRequest() {
        (arguments?.getSerializable(ROUTE_REQUEST_EXTRA) as? GeoVeloRouteRequest)?.let {
            displayRouteRequest(it)
            viewModel.getRoutes(it)
        }
    }

    private fun displayRouteRequest(routeRequest: GeoVeloRouteRequest) {
        // The arrival is taken as the second waypoint, so with fewer than two waypoints no arrival
        // text or destination marker is shown.
        if(routeRequest.waypoints.size > 1) {
            val arrival = routeRequest.waypoints[1]
            requireView().findViewById<TextView>(R.id.arrival).text = arrival.title
            addDestinationMarker(LatLng(arrival.latitude, arrival.longitude))
        }
    }

    //Display All routes. Order is important as Polylines z-index is the order in which they are added to the map
    private fun displayRoutes(routes: List<GeoVeloRoute>, selectedRouteType: ROUTE_TYPE) {
        // Removes the old lines from the map before the same routes are drawn again with new
        // colors.
        polylines.forEach { it.remove() }

        // Non-selected routes are drawn first so that the selected route, added last, lies on top.
        routes
            .filter { route -> route.title != selectedRouteType.name }
            .forEach { value ->
                displayRoute(value, selectedRouteType)
            }

        routes
            .filter { route -> route.title == selectedRouteType.name }
            .forEach { value ->
                displayRoute(value, selectedRouteType)
                // Moves the single info-window marker onto the selected route.
                showSnippetForRoute(value)
            }
    }

    private fun displayRoute(route: GeoVeloRoute, selectedRouteType: ROUTE_TYPE) {
        // The color depends on both the route and the selected type, so the same route can change
        // color when the selection changes.
        route.sections.forEach { displaySection(it, route.getColor(selectedRouteType)) }
    }

    private fun initFabs() {
        requireView().findViewById<FloatingActionButton>(R.id.centerOnUserFab).setOnClickListener {
            getLocationIfAllowed()
        }
        requireView().findViewById<FloatingActionButton>(R.id.compassFab).setOnClickListener {
            orientToNorth()
        }
        requireView().findViewById<FloatingActionButton>(R.id.fullScreeSwapFab).setOnClickListener {
            viewModel.switchFullScreenState()
        }
    }

    private fun displayScreenWithRouteRequestDetails() {
        requireView().findViewById<View>(R.id.geoVeloRouteRequestArea).show()
        // Returning from full screen re-frames the camera on the selected route and hides the
        // user-location layer.
        zoomOnCurrentlySelectedRoute()
        requireView().findViewById<View>(R.id.centerOnUserFab).gone()
        showInfoWindow()
        requireView().findViewById<FloatingActionButton>(R.id.fullScreeSwapFab).setImageResource(R.drawable.enter_full_screen_resgen)
        map?.isMyLocationEnabled = false
    }

    private fun zoomOnCurrentlySelectedRoute() {
        viewModel.routes.value?.let {
                routes ->
            routes.routes
                .filter { it.title == routes.selectedRouteType.name }
                .forEach {
                    // Only the first section of the selected route is framed.
                    it.sections.firstOrNull()?.run {
                        zoomOnSection(this)
                    }
                }
        }
    }

    private fun displayFullScreen() {
        requireView().findViewById<View>(R.id.geoVeloRouteRequestArea).gone()
        hideInfoWindow()
        requireView().findViewById<FloatingActionButton>(R.id.centerOnUserFab).show()
        requireView().findViewById<FloatingActionButton>(R.id.fullScreeSwapFab).setImageResource(R.drawable.quit_full_screen_resgen)
    }

    /**
     * Check the permission on localisation before getting the position of user and move the camera to it.
     */
    private fun getLocationIfAllowed() {
        // Get the permission of user
        val permissionFine = utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ?: false

        // If user give the permission
        if (permissionFine) {
            getMyLocation()
        }
    }

    /**
     * Get the position of the user with his gps or this localisation and move the camera to it
     */
    private fun getMyLocation() {
        // Checks the permission again because the location calls below need it. If the last
        // location is null, the camera does not move.
        if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            LocationServices.getFusedLocationProviderClient(requireActivity()).lastLocation
                .addOnCompleteListener { task ->
                    task.result?.run {
                        map?.animateCamera(
                            // Move the camera at the position of the user
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(this.latitude, this.longitude),
                                16f
                            )
                        )
                        // Turns on the blue location dot only after the camera has moved, and it
                        // is turned off again when leaving full screen.
                        map?.isMyLocationEnabled = true
                    }
                }
        }
    }

    private fun getDestinationIcon(): BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.destination_marker_resgen)

    private fun addDestinationMarker(place: LatLng) {
        with(map) {
            selectedPlaceMarker = this?.addMarker(
                MarkerOptions()
                    .icon(getDestinationIcon())
                    .position(place)
            )
        }
    }

    private fun displaySection(section: GeoVeloSection, color: Int) {

        val rectOptions = PolylineOptions()

        // Each section becomes its own polyline, 18 px wide, colored from a color resource id.
        rectOptions.addAll(section.decodedGeometry)
            .width(18F)
            .color(ContextCompat.getColor(requireContext(), color))

        val tmpPolyline = map?.addPolyline(rectOptions)

        tmpPolyline?.isClickable = true
        // Records the polyline in the list so the next displayRoutes call can remove it.
        tmpPolyline?.let { it.tag = polylines.add(it) }

        // Each drawn section starts a camera animation, and each one replaces the previous one.
        // The last section drawn, which belongs to the selected route, decides the final framing.
        zoomOnSection(section)
    }

    private fun zoomOnSection(section: GeoVeloSection) {
        // A section without points has nothing to frame, and the camera stays where it is.
        if (section.decodedGeometry.isNullOrEmpty()) return
        // Zoom on the whole polyline
        val latLngBuilder = LatLngBounds.Builder()

        //the include method will calculate the min and max bound.
        section.decodedGeometry?.forEach {
            latLngBuilder.include(it)
        }

        val bounds = latLngBuilder.build()
        // Keeps a 150 px margin between the section's bounding box and the map edges.
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150))
    }

    private fun orientToNorth() {
        // Keeps the current target, zoom and tilt, and only resets the bearing to north.
        map?.run {
            animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(
                        this.cameraPosition
                    )
                        .bearing(0f)
                        .build()
                )
            )
        }
    }

    private fun showSnippetForRoute(geoVeloRoute: GeoVeloRoute) {
        geoVeloRoute.sections.firstOrNull()?.decodedGeometry?.run {
            if(this.isNotEmpty()) {
                // The marker sits at the middle point of the first section: with 9 points the
                // index is 9 / 2 = 4.
                val wayPointIndex = (this.size / 2).coerceAtLeast(0)
                // Duration is divided by 60 with integer division and shown as minutes, so 754
                // gives 12 min. The total distance is shown as meters.
                displaySnippetOnPosition(this[wayPointIndex], geoVeloRoute.distances.total, geoVeloRoute.duration / 60)
            }
        }
    }

    private fun displaySnippetOnPosition(position: LatLng, distance: Int, duration: Int) {
        map?.run {
            infoWindow?.remove()
            // Alpha 0 makes the marker itself invisible, so only its info window, filled by
            // customiseInfoLayout, is seen.
            infoWindow = addMarker(
                MarkerOptions()
                    .position(position)
                    .title("${distance} m")
                    .snippet("${duration} min")
                    .alpha(0f)
                    .icon(getDestinationIcon())
                    .anchor(0f, 0f))
            // Opens the bubble at once, with no need for the user to tap the marker.
            showInfoWindow()
        }
    }

    private fun showInfoWindow() {
        infoWindow?.showInfoWindow()
    }

    private fun hideInfoWindow() {
        infoWindow?.hideInfoWindow()
    }

    private fun customiseInfoLayout() {
        map?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View {
                // Inflated without a parent because the map renders the returned view into its own
                // window.
                val layout = layoutInflater.inflate(R.layout.custom_info_window, null)
                with(layout) {
                    findViewById<MaterialTextView>(R.id.distanceTextView).text = marker.title
                    findViewById<MaterialTextView>(R.id.timeTextView).text = marker.snippet
                }

                return layout
            }

            // Returning null here keeps the default window frame, and the map then uses
            // getInfoContents for the content inside it.
            override fun getInfoWindow(marker: Marker): View? = null
        })
    }
}
