/*
 * Builds the untagged OkHttpClient from the container's response cache and the interceptor tagged
 * geoVeloWithApiKey.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object OkHttpClientProvider : DIProvider<OkHttpClient> {
    override fun invoke(provider: NoArgBindingKodein) =
            OkHttpClient.Builder()
                    .cache(provider.instance<Cache>())
                    .addInterceptor(provider.instance<Interceptor>(tag = "geoVeloWithApiKey"))
                    .build()
}
