/*
 * Builds a Retrofit instance from the container's untagged HttpUrl and the OkHttpClient tagged
 * logged. It uses the shared Gson for JSON and io-scheduled RxJava2 calls.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object LoggedRetrofit : DIProvider<Retrofit> {
    override fun invoke(singleton: NoArgBindingKodein): Retrofit {
        return Retrofit.Builder()
                .baseUrl(singleton.instance<HttpUrl>())
                .client(singleton.instance<OkHttpClient>(tag = "logged"))
                .addConverterFactory(GsonConverterFactory.create(singleton.instance<Gson>()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
    }}
