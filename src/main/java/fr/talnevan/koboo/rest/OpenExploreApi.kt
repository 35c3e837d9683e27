/*
 * Retrofit service fetching economic and interest points, trails and events from .json paths;
 * unlike KobooApiLogged, these methods have no default bodies, so only the Retrofit-built
 * implementation can serve them.
 */
package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.openexplore.EconomicPoints
import fr.talnevan.koboo.model.openexplore.InterestPoints
import fr.talnevan.koboo.model.openexplore.OXEvents
import fr.talnevan.koboo.model.openexplore.Trails

import io.reactivex.Observable

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET

interface OpenExploreApi {

    @GET("api/economic/point.json")
    fun getEconomicPoints(): Observable<Result<EconomicPoints>>

    @GET("api/interest/point.json")
    fun getInterestPoints(): Observable<Result<InterestPoints>>

    /**
     * The fixed media=1 query is part of the path itself.
     */
    @GET("api/trail.json?media=1")
    fun getTrails(): Observable<Result<Trails>>


    @GET("api/events.json")
    fun getEvents(): Observable<Result<OXEvents>>

}
