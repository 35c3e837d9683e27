/*
 * Builds the Retrofit instance for the geoVelo service. It uses the tagged base URL and
 * OkHttpClient, the container's shared Gson for JSON bodies, and an RxJava2 call adapter.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object GeoVeloRetrofit : DIProvider<Retrofit> {
    /**
     * createWithScheduler(Schedulers.io()) subscribes every returned call on the io pool, so
     * callers need no subscribeOn. Retrofit rejects a base URL whose path does not end in '/'.
     */
    override fun invoke(singleton: NoArgBindingKodein) = Retrofit.Builder()
            .baseUrl(singleton.instance<String>(tag = "geoVeloUrl"))
            .client(singleton.instance<OkHttpClient>(tag = "geoVelo"))
            .addConverterFactory(GsonConverterFactory.create(singleton.instance<Gson>()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
}
