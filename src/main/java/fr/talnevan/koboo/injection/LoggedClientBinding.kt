/*
 * Builds an OkHttpClient with the injected cache and the interceptors tagged "logged" and
 * "userAgent". It sets no cookie jar.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import okhttp3.OkHttpClient

internal object LoggedClientBinding : (NoArgBindingKodein) -> OkHttpClient {
    override fun invoke(provider: NoArgBindingKodein): OkHttpClient {
        return OkHttpClient.Builder()
                .cache(provider.kodein.Instance(LoggedClientCacheType()))
                .addInterceptor(provider.kodein.Instance(LoggedInterceptorType(), "logged"))
                .addInterceptor(provider.kodein.Instance(LoggedClientUserAgentInterceptorType(), "userAgent"))
                .build()
    }
}
