/*
 * Reads the geovelo_api_key string resource from the injected Context and returns it as the bound
 * String.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.R

internal object GeoVeloApiKeyBinding : (NoArgBindingKodein) -> String {
    override fun invoke(provider: NoArgBindingKodein): String {
        return provider.kodein.Instance(GeoVeloApiKeyContextType()).getString(R.string.geovelo_api_key)
    }
}
