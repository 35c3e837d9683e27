/*
 * Builds the Retrofit instance for the kobooff service from the kobooffUrl string and the untagged
 * OkHttpClient. RxJava2 calls are subscribed on the io scheduler.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object KobooffRetrofit : DIProvider<Retrofit> {
    override fun invoke(singleton: NoArgBindingKodein) = Retrofit.Builder()
            .baseUrl(singleton.instance<String>(tag = "kobooffUrl"))
            .client(singleton.instance<OkHttpClient>())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
