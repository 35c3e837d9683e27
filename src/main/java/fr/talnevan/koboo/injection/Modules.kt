package fr.talnevan.koboo.injection

import android.content.Context
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.provider
import com.github.salomonbrys.kodein.singleton
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import fr.talnevan.koboo.rest.GeoVeloApi
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.OpenExploreApi
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object Modules {

    val serviceModule = Kodein.Module {
        // Picasso needs a Context bound in another module that is combined with this one.
        bind<Picasso>() with singleton {
            Picasso.Builder(instance<Context>()).build()
        }
    }

    val restModule = Kodein.Module {
        bind<String>("openExploreUrl") with singleton { "https://openexplore.example/" }
        bind<String>("kobooffUrl") with singleton { "https://kobooff.example/" }
        bind<String>("geoVeloApiKey") with singleton { "GEOVELO_API_KEY" }
        bind<String>("geoVeloUrl") with singleton { "https://geovelo.example/" }
        bind<Gson>() with singleton { GsonBuilder().create() }

        // Clients and interceptors are bound with provider, so each lookup builds a new object;
        // the Retrofit instances that hold them are singletons, so each service keeps the client
        // it got first.
        bind<HttpLoggingInterceptor>() with provider {
            HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        }
        bind<OkHttpClient>() with provider {
            OkHttpClient.Builder()
                .addInterceptor(instance<Interceptor>("userAgent"))
                .addInterceptor(instance<HttpLoggingInterceptor>())
                .build()
        }
        // Same as the default client plus the "logged" interceptor; KobooApiLogged is the only
        // service built on it, through the "logged" Retrofit.
        bind<OkHttpClient>("logged") with provider {
            OkHttpClient.Builder()
                .addInterceptor(instance<Interceptor>("userAgent"))
                .addInterceptor(instance<Interceptor>("logged"))
                .addInterceptor(instance<HttpLoggingInterceptor>())
                .build()
        }
        // The default Retrofit (no tag) uses this client, so calls made through it give up after 5
        // seconds to connect or to read, where the other clients keep OkHttp's defaults.
        bind<OkHttpClient>("lowtimeout") with provider {
            // Short timeouts for calls that must fail fast
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(instance<Interceptor>("userAgent"))
                .addInterceptor(instance<HttpLoggingInterceptor>())
                .build()
        }
        bind<OkHttpClient>("geoVelo") with provider {
            OkHttpClient.Builder()
                .addInterceptor(instance<Interceptor>("userAgent"))
                .addInterceptor(instance<Interceptor>("geoVeloWithApiKey"))
                .addInterceptor(instance<HttpLoggingInterceptor>())
                .build()
        }

        // Every Retrofit shares this one factory and so the one Gson instance.
        bind<GsonConverterFactory>() with singleton { GsonConverterFactory.create(instance<Gson>()) }
        bind<Retrofit>("openexplore") with singleton {
            Retrofit.Builder()
                .baseUrl(instance<String>("openExploreUrl"))
                .client(instance<OkHttpClient>())
                .addConverterFactory(instance<GsonConverterFactory>())
                .build()
        }
        bind<Retrofit>("kobooff") with singleton {
            Retrofit.Builder()
                .baseUrl(instance<String>("kobooffUrl"))
                .client(instance<OkHttpClient>())
                .addConverterFactory(instance<GsonConverterFactory>())
                .build()
        }
        bind<Retrofit>("logged") with singleton {
            Retrofit.Builder()
                .baseUrl(instance<String>("kobooffUrl"))
                .client(instance<OkHttpClient>("logged"))
                .addConverterFactory(instance<GsonConverterFactory>())
                .build()
        }
        bind<Retrofit>("geoVeloWithApiKey") with singleton {
            Retrofit.Builder()
                .baseUrl(instance<String>("geoVeloUrl"))
                .client(instance<OkHttpClient>("geoVelo"))
                .addConverterFactory(instance<GsonConverterFactory>())
                .build()
        }

        // Passes every request through unchanged, so for now the "logged" client sends the same
        // headers as the default one.
        bind<Interceptor>("logged") with provider {
            Interceptor { chain -> chain.proceed(chain.request()) }
        }
        // The key is read once each time this provider runs, and every request through the client
        // built with it then carries it as the Api-Key header.
        bind<Interceptor>("geoVeloWithApiKey") with provider {
            val apiKey = instance<String>("geoVeloApiKey")
            Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Api-Key", apiKey).build())
            }
        }
        bind<Interceptor>("userAgent") with provider {
            Interceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", "Koboo-Android").build())
            }
        }

        // This untagged Retrofit points at the GeoVelo base URL but, unlike "geoVeloWithApiKey",
        // its client adds no Api-Key header.
        bind<Retrofit>() with singleton {
            Retrofit.Builder()
                .baseUrl(instance<String>("geoVeloUrl"))
                .client(instance<OkHttpClient>("lowtimeout"))
                .addConverterFactory(instance<GsonConverterFactory>())
                .build()
        }
        // Each API interface picks its Retrofit by tag, and so its base URL and client:
        // OpenExploreApi and KobooApi go unauthenticated, KobooApiLogged goes through "logged",
        // and GeoVeloApi gets the API key.
        bind<OpenExploreApi>() with singleton { instance<Retrofit>("openexplore").create(OpenExploreApi::class.java) }
        bind<KobooApi>() with singleton { instance<Retrofit>("kobooff").create(KobooApi::class.java) }
        bind<KobooApiLogged>() with singleton { instance<Retrofit>("logged").create(KobooApiLogged::class.java) }
        bind<GeoVeloApi>() with singleton { instance<Retrofit>("geoVeloWithApiKey").create(GeoVeloApi::class.java) }
    }

    val viewModelModule = Kodein.Module {
        // A provider, so every lookup gets a new factory built on the shared singleton APIs.
        bind<ViewModelFactory>() with provider {
            ViewModelFactory(
                instance<GeoVeloApi>(),
                instance<KobooApi>(),
                instance<KobooApiLogged>()
            )
        }
    }
}
