package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.KodeinAwareBase
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Builds the REST OkHttpClient from injected parts; one new client per call.
 */
private object RestOkHttpClientProvider : (NoArgBindingKodein) -> OkHttpClient {

    override fun invoke(provider: NoArgBindingKodein): OkHttpClient {
        // The cast lets instance() resolve bindings here; another provider type throws
        // ClassCastException.
        return with(provider as KodeinAwareBase) {

            OkHttpClient.Builder().run {

                // Cookie jar, cache and interceptor come from bindings; a missing binding fails
                // this lookup.
                cookieJar(instance<CookieJar>())
                cache(instance<Cache>())
                // Only the interceptor bound under tag "userAgent" is added here.
                addInterceptor(instance<Interceptor>(tag = "userAgent"))

                // Each two-second limit applies on its own to its phase.
                connectTimeout(2, TimeUnit.SECONDS)
                readTimeout(2, TimeUnit.SECONDS)
                writeTimeout(2, TimeUnit.SECONDS)

                build()
            }
        }
    }
}
