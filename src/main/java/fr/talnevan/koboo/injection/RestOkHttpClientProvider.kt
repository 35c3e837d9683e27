/*
 * Builds an OkHttpClient with short timeouts, and restModuleInit registers the REST bindings with
 * Kodein, including this client under the "lowtimeout" tag. Because the client is registered with
 * provider, each lookup runs invoke again and returns a new client. The cookie jar and Cache it
 * pulls in are singletons, so every client built this way shares them. The same Kodein must also
 * bind the ClearableCookieJar, the untagged Cache and the "userAgent" interceptor, or construction
 * fails when the client is requested.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.provider
import com.github.salomonbrys.kodein.singleton
import com.google.gson.Gson
import fr.talnevan.koboo.rest.ClearableCookieJar
import fr.talnevan.koboo.rest.GeoVeloApi
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.OpenExploreApi
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * An object implementing the function type, so it can be passed to provider() directly as the
 * factory.
 */
private object RestOkHttpClientProvider : (NoArgBindingKodein) -> OkHttpClient {

    override fun invoke(provider: NoArgBindingKodein): OkHttpClient {
        // with(provider) puts the Kodein receiver in scope so instance<T>() resolves bindings; an
        // unbound type or tag throws when invoke runs, not when the module is built.
        return with(provider) {

            OkHttpClient.Builder().run {

                // Both resolve to singletons, so clients built here share stored cookies and one
                // cache directory.
                cookieJar(instance<ClearableCookieJar>())
                cache(instance<Cache>())
                // The tag must match the "userAgent" binding exactly; as an application
                // interceptor it runs once per call, before the cache is consulted.
                addInterceptor(instance<Interceptor>(tag = "userAgent"))

                // Each limit applies separately: a connect that takes 2.5 s fails even if reading
                // would be fast, and the read limit bounds each wait for data, not the whole
                // response.
                connectTimeout(2, TimeUnit.SECONDS)
                readTimeout(2, TimeUnit.SECONDS)
                writeTimeout(2, TimeUnit.SECONDS)

                // Nothing is kept here, so every provider lookup pays the full construction cost.
                build()
            }
        }
    }
}

/**
 * The REST bindings: base URLs and key, HTTP cache and cookie jar, clients, interceptors,
 * Retrofits and the APIs built on them.
 */
val restModuleInit: Kodein.Builder.() -> Unit = {
    bind<String>("openExploreUrl") with singleton(OpenExploreUrl)
    bind<String>("kobooffUrl") with singleton(KobooUrlBinding)
    bind<String>("geoVeloUrl") with singleton(GeoVeloUrlBinding)
    bind<String>("geoVeloApiKey") with singleton(GeoVeloApiKeyBinding)
    bind<HttpUrl>() with singleton(KobooHttpUrlBinding)
    // One cache per process: OkHttp allows a single Cache on a directory.
    bind<Cache>() with singleton(HttpCacheBinding)
    bind<OkHttpClient>() with provider(CookieClientBinding)
    bind<OkHttpClient>("logged") with provider(LoggedClientBinding)
    bind<OkHttpClient>("geoVelo") with provider(OkHttpClientProvider)
    bind<OkHttpClient>("lowtimeout") with provider(RestOkHttpClientProvider)
    bind<ClearableCookieJar>() with singleton(CookieJarProvider)
    bind<Retrofit>("openexplore") with singleton(OpenExploreRetrofit)
    bind<Retrofit>("kobooff") with singleton(KobooffRetrofit)
    bind<Retrofit>("logged") with singleton(LoggedRetrofit)
    bind<Retrofit>("geoVeloWithApiKey") with singleton(GeoVeloRetrofit)
    bind<Interceptor>("userAgent") with provider(UserAgentInterceptor)
    bind<Interceptor>("logged") with provider(FirebaseAuthInterceptor)
    bind<Interceptor>("geoVeloWithApiKey") with provider(ApiKeyInterceptor)
    bind<OpenExploreApi>() with singleton(OpenExploreApiBinding)
    bind<KobooApi>() with singleton(KobooApiBinding)
    bind<KobooApiLogged>() with singleton(KobooApiLoggedBinding)
    bind<GeoVeloApi>() with singleton(GeoVeloApiBinding)
    bind<Gson>() with singleton(GsonBinding)
}
