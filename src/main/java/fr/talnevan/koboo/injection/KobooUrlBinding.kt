/*
 * Returns the raw koboo_url string resource, which is the same value KobooHttpUrlBinding parses
 * into an HttpUrl.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.R

internal object KobooUrlBinding : (NoArgBindingKodein) -> String {
    override fun invoke(singleton: NoArgBindingKodein): String =
            singleton.kodein.Instance(KobooUrlContextType()).getString(R.string.koboo_url)
}
