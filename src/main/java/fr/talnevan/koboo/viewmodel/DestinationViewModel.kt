/*
 * Tracks the departure and arrival of a bike trip and keeps a route request for them. An arrival
 * can come from a picked place, a long click on the map, or one of the stored sites other than the
 * selected one. Each of these paths sets arrival, computes the straight-line distance, posts a
 * Destination and rebuilds the request. The request is rebuilt only once both ends are known, so
 * routeRequest keeps its empty waypoint list until then. A bike type change rebuilds it too.
 */
package fr.talnevan.koboo.viewmodel

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.maps.android.SphericalUtil
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.model.geovelo.GeoVeloBikeDetail
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteRequest
import fr.talnevan.koboo.model.geovelo.GeoVeloWayPoint
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import java.io.IOException
import java.util.Locale

class DestinationViewModel : ViewModel() {
    val destination = MutableLiveData<Destination>()
    var departure: GeoVeloWayPoint? = null
    private var arrival: GeoVeloWayPoint? = null
    var bikeType = MutableLiveData<BikeType>(BikeType.TRADITIONAL)
    val sites = MutableLiveData<RealmResults<Site>>()
    /**
     * Starts with no waypoints and a traditional bike. updateGeoRouteRequest replaces the whole
     * object rather than changing it, so callers must read the property again after a selection
     * changes.
     */
    var routeRequest = GeoVeloRouteRequest(
        waypoints = emptyList(),
        bikeDetail = GeoVeloBikeDetail(
            bikeType = BikeType.TRADITIONAL.name
        )
    )

    private var oneTimeDisposable = CompositeDisposable()

    fun getSites(context: Context, realm: Realm) {
        val site = Site.getSelectedSite(context, realm)
        site?.let {
            // Runs only when a selected site exists. Each time that site emits in a loaded state,
            // all other sites are queried again, sorted by name, and posted. The list
            // onSiteSelected searches therefore follows changes to the selected site.
            oneTimeDisposable.add(
                RealmObject.asFlowable(site)
                    .toObservable()
                    .filter {
                        RealmObject.isLoaded(it)
                    }
                    .subscribe {
                        // every site except the currently selected one
                        val realmResults: RealmResults<Site> = realm.where(Site::class.java)
                            .sort("name")
                            .notEqualTo("id", site.id)
                            .findAll()
                        sites.postValue(realmResults)
                    }
            )
        }

    }

    /**
     * Distance is computed only in the arrival handlers. Choosing a departure after an arrival
     * updates the request but not the posted distanceKm.
     */
    fun onDepartureSelected(wayPoint: GeoVeloWayPoint) {
        departure = wayPoint
        updateGeoRouteRequest()
    }

    fun onDestinationPlaceSelected(context: Context, place: Place) {
        place.latLng?.let {
            arrival = GeoVeloWayPoint(it.latitude, it.longitude, place.name ?: "arrival")
            val distance = calculateDistance(context)
            // A place without coordinates leaves arrival, destination and the request unchanged.
            // The place path posts no address list.
            destination.postValue(Destination(null, place, null, null, distance))
            updateGeoRouteRequest()
        }
    }

    fun onMapLongClick(context: Context, latLng: LatLng) {
        // Geocoding runs synchronously here, before arrival is set.
        val addresses = getAddressFromLatLng(context, latLng)
        arrival = GeoVeloWayPoint(
            latitude = latLng.latitude,
            longitude = latLng.longitude,
            title = addresses.firstOrNull()?.getAddressLine(0) ?: "arrival"
        )
        val distance = calculateDistance(context)
        destination.postValue(Destination(null, null, latLng, addresses, distance))
        updateGeoRouteRequest()
    }

    /**
     * Runs the platform geocoder on the calling thread and asks for at most one result. Offline or
     * when the geocoder service fails, no address is found.
     */
    private fun getAddressFromLatLng(context: Context, latLng: LatLng): MutableList<Address> {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
        } catch (e: IOException) {
            mutableListOf()
        }
    }

    fun onSiteSelected(context: Context, siteId: String) {
        // Searches the last value set on sites. If getSites has not delivered yet, or the id is
        // absent, nothing happens.
        val site = sites.value?.find {
            it?.id == siteId
        }
        // A site missing either coordinate is ignored.
        site?.latitude?.let { latitude ->
            site.longitude?.let { longitude ->
                arrival =
                    GeoVeloWayPoint(latitude, longitude, site.name ?: "arrival")
                val addresses = getAddressFromLatLng(context, LatLng(latitude, longitude))
                val distance = calculateDistance(context)
                destination.postValue(Destination(site, null, null, addresses, distance))
                updateGeoRouteRequest()
            }
        }
    }

    private fun updateGeoRouteRequest() {
        // Until both ends exist, the previous request, possibly the empty initial one, is kept.
        if (departure != null && arrival != null) {
            routeRequest = GeoVeloRouteRequest(
                waypoints = listOf(
                    departure!!,
                    arrival!!
                ),
                bikeDetail = GeoVeloBikeDetail(
                    bikeType = bikeType.value?.name ?: BikeType.TRADITIONAL.name
                )
            )
        }
    }

    fun onBikeTypeChange(bikeType: BikeType) {
        // Uses setValue rather than postValue, so the new type is already readable when
        // updateGeoRouteRequest runs. As a LiveData setter, it must be called on the main thread.
        this.bikeType.value = bikeType
        updateGeoRouteRequest()
    }

    private fun calculateDistance(context: Context): Double? {
        if (departure != null) {
            val departureLatLng = LatLng(departure!!.latitude, departure!!.longitude)
            if (arrival != null) {
                // Great-circle distance in meters. For example, 2500 m gives 2.5 km. The result is
                // null if either end is missing.
                val distanceMeters =
                    SphericalUtil.computeDistanceBetween(departureLatLng, LatLng(arrival!!.latitude, arrival!!.longitude))
                return distanceMeters / 1000 // to km
            }
        }
        return null
    }

    /**
     * The selection handlers each fill exactly one of site, place or manualLatLng. address is
     * filled for map and site selections.
     */
    data class Destination(
        val site: Site? = null,
        val place: Place? = null,
        val manualLatLng: LatLng? = null,
        val address: List<Address>? = null,
        val distanceKm: Double? = null
    )

    /**
     * Posts an all-null Destination. departure, arrival and routeRequest are left as they were.
     */
    fun clear() {
        destination.postValue(Destination())
    }
}
