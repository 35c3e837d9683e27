/*
 * Returns the geovelo_url string resource, read through the Context that Kodein supplies for this
 * lookup.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.R

internal object GeoVeloUrlBinding : (NoArgBindingKodein) -> String {
    override fun invoke(singleton: NoArgBindingKodein): String =
            singleton.kodein.Instance(GeoVeloUrlContextType()).getString(R.string.geovelo_url)
}
