/*
 * Declares the user-scoped REST calls as a Retrofit service, each keyed by site, rent, bike or
 * booking ids placed in the URL path or query. Every call but getEphemeralKey returns
 * Observable<Result<T>>, so HTTP error codes and network failures arrive as a Result value rather
 * than as an Observable error, and callers must inspect it (NetworkRequestCallback.onError takes
 * that same Result). No request is sent until the Observable is subscribed.
 */
package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.UserFeedbackWS
import fr.talnevan.koboo.model.Voucher
import fr.talnevan.koboo.rest.model.BikePut
import fr.talnevan.koboo.rest.model.PostBook
import fr.talnevan.koboo.rest.model.PostBookableBook
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.PostLongDurationRent
import fr.talnevan.koboo.rest.model.PostRent
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.rest.model.PutBook
import fr.talnevan.koboo.rest.model.PutRent
import fr.talnevan.koboo.rest.model.ResponseBikeStatus
import fr.talnevan.koboo.rest.model.ResponseBookableBook
import fr.talnevan.koboo.rest.model.ResponsePostBook
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponsePostRent
import fr.talnevan.koboo.rest.model.ResponseSubscription

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

// Retrofit supplies the real implementations; the default bodies only fail when called directly.
interface KobooApiLogged {

    /**
     * Retrofit URL-encodes path values before substitution, so an id containing a slash stays one
     * segment.
     */
    @GET("/api/v3/user/sites/{site_id}/subscription")
    fun getSubscription(@Path("site_id") siteId: String):
            Observable<Result<ResponseSubscription>> { error("not implemented") }

    @POST("/api/v3/user/sites/{site_id}/subscription")
    fun postSubscription(@Path("site_id") siteId: String): Observable<Result<ResponseBody>> { error("not implemented") }

    @DELETE("/api/v3/user/sites/{site_id}/subscription")
    fun deleteSubscription(@Path("site_id") siteId: String): Observable<Result<ResponseBody>> { error("not implemented") }

    /**
     * Without a leading slash this path resolves relative to the base URL's path, while
     * slash-prefixed paths replace that path, so both forms reach the same URL only when the base
     * URL has no path.
     */
    @GET("api/v3/user/sites/{site_id}/vouchers")
    fun getVoucher(@Path("site_id") siteId: String):
            Observable<Result<List<Voucher>>> { error("not implemented") }


    /**
     * No body is passed, so the PUT goes out with an empty body and the updated Voucher is parsed
     * from the reply.
     */
    @PUT("api/v3/user/sites/{site_id}/vouchers/{voucher_id}")
    fun putVoucher(@Path("site_id") siteId: String,
                   @Path("voucher_id") voucherId: String): Observable<Result<Voucher>> { error("not implemented") }

    @GET("/api/v3/user/rents")
    fun getRents(@Query("renter_id") renterId: String):
            Observable<Result<List<Rent>>> { error("not implemented") }


    @GET("api/v3/user/bikes/{bike_id}/status")
    fun getBikeStatus(@Path("bike_id") bikeId: String):
            Observable<Result<ResponseBikeStatus>> { error("not implemented") }


    @POST("/api/v3/user/sites/{site_id}/rents")
    fun postRent(@Path("site_id") siteId: String, @Body postRent: PostRent):
            Observable<Result<ResponsePostRent>> { error("not implemented") }

    @PUT("/api/v3/user/sites/{site_id}/rents/{rent_id}")
    fun putRent(@Path("site_id") siteId: String,
                @Path("rent_id") rentId: String,
                @Body putRent: PutRent):
            Observable<Result<Rent>> { error("not implemented") }

    @PUT("/api/v3/user/sites/{site_id}/bikes/{bike_id}")
    fun putBike(@Path("site_id") siteId: String,
                @Path("bike_id") bikeId: String,
                @Body bikeToPut: BikePut):
            Observable<Result<Bike>> { error("not implemented") }

    @POST("/api/v3/user/sites/{site_id}/rents/lld")
    fun postLongDurationRent(@Path("site_id") siteId: String, @Body postRent: PostLongDurationRent):
            Observable<Result<ResponseBody>> { error("not implemented") }

    @POST("/api/v3/user/push-token")
    fun postPushToken(@Body token: PostTokenFirebase):
            Observable<Result<ResponseBody>> { error("not implemented") }

    @HTTP(method = "DELETE", path = "/api/v3/user/push-token", hasBody = true)
    fun deletePushToken(@Body token: PostTokenFirebase):
            Observable<Result<ResponseBody>> { error("not implemented") }

    @GET("/api/v3/user/books/{bookId}")
    fun getBookableBook(@Path("bookId") bookId: String): Observable<Result<ResponseBookableBook>> { error("not implemented") }

    @GET("/api/v3/user/bookable-sites/books")
    fun getBookableBooks(@Query("renter_id") renterId: String): Observable<Result<List<BookableBook>>> { error("not implemented") }

    /**
     * Targets the books path also used by postBook, but sends a PostBookableBook and leaves the
     * reply unparsed instead of reading a ResponsePostBook.
     */
    @POST("/api/v3/user/books")
    fun postBookableBook(@Body body: PostBookableBook): Observable<Result<ResponseBody>> { error("not implemented") }

    @POST("/api/v3/user/books/lld")
    fun postLongBookableBook(@Body body: PostLongBookableBook): Observable<Result<ResponsePostLongBook>> { error("not implemented") }

    @PUT("api/v3/user/books/{book_id}")
    fun putBook(@Path("book_id") bookId: String, @Body body: PutBook): Observable<Result<ResponseBody>> { error("not implemented") }

    @POST("api/v3/user/books")
    fun postBook(@Body body: PostBook): Observable<Result<ResponsePostBook>> { error("not implemented") }


    /**
     * Unlike the other calls, the result is not wrapped in Result and is typed Any, so HTTP and
     * network failures reach the subscriber's onError, and the shape of the parsed body is left to
     * the caller.
     */
    @GET("/api/v3/user/ephemeral-key")
    fun getEphemeralKey(@Query("api_version") apiVersion: String): Observable<Any> { error("not implemented") }

    @POST("/api/v3/user/rents/{rent_id}/feedbacks")
    fun postFeedBack(@Path("rent_id") rent_id: String, @Body feedBack: UserFeedbackWS):
            Observable<Result<ResponseBody>> { error("not implemented") }

}
