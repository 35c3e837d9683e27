/*
 * Fetches computed bike routes for a request and exposes them together with the route type
 * currently selected. The map step decodes each section's encoded geometry into decodedGeometry
 * before the result reaches the subscriber. Every successful fetch posts a new display state with
 * RECOMMENDED selected. Changing the type afterward reuses the stored routes without fetching
 * again. A separate flag tracks a full-screen toggle.
 */
package fr.talnevan.koboo.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.decode
import fr.talnevan.koboo.model.geovelo.GeoVeloRoute
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteRequest
import fr.talnevan.koboo.model.geovelo.ROUTE_TYPE
import fr.talnevan.koboo.rest.GeoVeloApi
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class GeoVeloViewModel(
    private val geoVeloApi: GeoVeloApi,
) : ViewModel() {


    data class RouteDisplayState(
        val routes: List<GeoVeloRoute>,
        val selectedRouteType: ROUTE_TYPE
    )

    private var oneTimeDisposable = CompositeDisposable()

    val routes = MutableLiveData<RouteDisplayState>()

    val isFullScreenState: MutableLiveData<Boolean> = MutableLiveData(false)


    fun getRoutes(routeRequest: GeoVeloRouteRequest) {
        /**
         * Changes each section in place, so the routes that are posted already carry their decoded
         * paths.
         */
        val single = geoVeloApi.getComputedRoutes(routeRequest = routeRequest).map {
            it.forEach { route ->
                route.sections.forEach { section ->
                    section.geometry.decode().let { decodedPath ->
                        section.decodedGeometry = decodedPath
                    }
                }
            }
            return@map it
        }
        oneTimeDisposable.add(
            single.fromIOToMain().subscribe(
                { geoRoutes ->
                    val type = ROUTE_TYPE.RECOMMENDED
                    routes.postValue(RouteDisplayState(geoRoutes, type))
                    Timber.i("found routes " + geoRoutes.size)
                },
                {
                    // Failures are only logged. routes keeps its previous value.
                    Timber.e(it)
                }
            )
        )
    }

    fun onRouteTypeSelectionChange(routeType: ROUTE_TYPE) {
        // Does nothing before the first routes arrive. It reads value, which may not yet show a
        // postValue that is still pending.
        routes.value?.let {displayState ->
            this@GeoVeloViewModel.routes.postValue(RouteDisplayState(displayState.routes, routeType))
        }
    }

    fun switchFullScreenState() {
        // Starts at false and is never set to null, so each call posts the opposite of the current
        // value.
        isFullScreenState.value?.let {
            this@GeoVeloViewModel.isFullScreenState.postValue(!it)
        }
    }

    fun openGeoVeloAppForSelectedTrip(context: Context) {
        // Only shows a short toast.
        Toast.makeText(context, R.string.geovelo_soon_available, Toast.LENGTH_SHORT).show()
    }
}
