package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.geovelo.GeoVeloRoute
import fr.talnevan.koboo.model.geovelo.GeoVeloRouteRequest
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/*
Concerne l'API GeoVelo, utilisée par Koboo pour le routage dans l'application
 */
interface GeoVeloApi {
    /*
    Obtient l'itinéraire permettant d'aller d'un point à un autre selon la classe request
 */
    @POST("/api/v2/computedroutes")
    fun getComputedRoutes(
            @Query("single_result") singleResult: Boolean = false,
            @Query("instructions") instructions: Boolean = false,
            @Query("geometry") geometry: Boolean = true,
            @Body routeRequest: GeoVeloRouteRequest
    ): Single<List<GeoVeloRoute>>
}
