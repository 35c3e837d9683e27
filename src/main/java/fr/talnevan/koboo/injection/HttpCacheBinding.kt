/*
 * Creates an OkHttp disk cache inside the injected Context's cacheDir.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import okhttp3.Cache

internal object HttpCacheBinding : (NoArgBindingKodein) -> Cache {
    override fun invoke(provider: NoArgBindingKodein): Cache {
        // The size limit is 1024 * 1024 * 20 = 20,971,520 bytes, which is 20 MiB.
        return Cache(provider.kodein.Instance(HttpCacheContextType()).cacheDir, 1024L * 1024 * 20)
    }
}
