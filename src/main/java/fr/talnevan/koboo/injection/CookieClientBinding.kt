/*
 * Builds an OkHttpClient from three injected parts: it stores cookies in the ClearableCookieJar,
 * caches responses in the Cache, and adds the interceptor bound under the tag "userAgent".
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import okhttp3.OkHttpClient

internal object CookieClientBinding : (NoArgBindingKodein) -> OkHttpClient {
    override fun invoke(provider: NoArgBindingKodein): OkHttpClient {
        return OkHttpClient.Builder()
                .cookieJar(provider.kodein.Instance(ClearableCookieJarType()))
                .cache(provider.kodein.Instance(CookieClientCacheType()))
                .addInterceptor(provider.kodein.Instance(CookieClientUserAgentInterceptorType(), "userAgent"))
                .build()
    }
}
