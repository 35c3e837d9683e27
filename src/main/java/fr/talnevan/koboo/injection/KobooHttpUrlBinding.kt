/*
 * Parses the koboo_url string resource into an HttpUrl.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.R

import okhttp3.HttpUrl

internal object KobooHttpUrlBinding : (NoArgBindingKodein) -> HttpUrl {
    override fun invoke(singleton: NoArgBindingKodein): HttpUrl =
            HttpUrl.parse(singleton.kodein.Instance(KobooHttpUrlContextType()).getString(R.string.koboo_url))!!
}
