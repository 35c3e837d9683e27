package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.rest.model.PostWaitingUser
import fr.talnevan.koboo.rest.model.ResponseBookableBookNbBikesAvailable
import fr.talnevan.koboo.rest.model.ResponseCheckBikes
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/*
Concerne les endpoints de l'API Koboo, utilisée pour tout ce qui concerne les opérations en rapport
avec Koboo : ajout à la liste d'attente, kobooplaces...
 */
interface KobooApi {
    /*
    Obtient la liste de kobooplaces avec les informations liées à leur géolocalisation
     */
    @GET("/api/v3/public/sites")
    fun getSitesList(): Observable<Result<List<Site>>> {
        // The request is described by the annotation; the Result wrapper reports HTTP errors as
        // values rather than failing the stream.
        throw IllegalStateException("not implemented")
    }

    /*
    Obtient les informations des kobooplaces qui appartiennent à un partenaire
     */
    @GET("/api/v3/public/sites")
    fun getSitesList(
            @Query("renter_id") renterId: String
    ): Observable<Result<List<Site>>> {
        // Same endpoint as above, narrowed to the sites of one renter through the renter_id query
        // parameter.
        throw IllegalStateException("not implemented")
    }

    /*
    Endpoint qui permet de checker si le partenaire à un vélo dispo pour une réservation
     */
    @GET("/api/v3/public/sites/{site}/check/bikes")
    fun getCheckBikes(
            @Path("site") siteId: String,
            @Query("start_date") startDate: Long,
            @Query("long_location_duration_id") longLocationDurationId: String,
            @Query("is_electric") isElectric: Boolean
    ): Observable<Result<ResponseCheckBikes>> {
        // startDate is a Long timestamp sent as a raw query value; the electric flag selects the
        // kind of bike checked.
        throw IllegalStateException("not implemented")
    }

    /*
    Endpoint qui permet de récupérer des informations sur les vélos disponibles pour une réservation à une date
     */
    @GET("api/v3/public/sites/{site_id}/bikes")
    fun getNbBikesAvailable(
            @Path("site_id") siteId: String,
            @Query("start_date") startDate: Long,
            @Query("end_date") endDate: Long
    ): Observable<Result<List<ResponseBookableBookNbBikesAvailable>>> {
        throw IllegalStateException("not implemented")
    }

    /*
    Endpoint qui permet de s'abonner à la liste d'attente pour avoir un vélo à une date
     */
    @POST("/api/v3/public/sites/{site}/long-location-durations/{longLocationDuration}/waiting-users")
    fun postWaitingUser(
            @Path("site") siteId: String,
            @Path("longLocationDuration") longLocationDurationId: String,
            @Body body: PostWaitingUser
    ): Observable<Result<ResponseWaitingUser>> {
        throw IllegalStateException("not implemented")
    }
}
