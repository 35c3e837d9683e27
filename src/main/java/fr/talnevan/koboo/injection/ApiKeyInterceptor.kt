/*
 * Adds the API key, fetched from the container under the geoVeloApiKey tag on every request, and a
 * JSON Content-Type header to each request passing through.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import okhttp3.Interceptor

object ApiKeyInterceptor : DIProvider<Interceptor> {
    override fun invoke(provider: NoArgBindingKodein) = Interceptor {
        it.proceed(it.request().newBuilder()
                .addHeader("Api-Key", provider.instance<String>(tag = "geoVeloApiKey"))
                .addHeader("Content-Type", "application/json")
                .build())
    }
}
