/*
 * Creates the GeoVeloApi implementation. Retrofit, fetched from Kodein under the tag
 * "geoVeloWithApiKey", generates a proxy for the interface.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.rest.GeoVeloApi

internal object GeoVeloApiBinding : (NoArgBindingKodein) -> GeoVeloApi {
    override fun invoke(singleton: NoArgBindingKodein): GeoVeloApi {
        return singleton.kodein.Instance(GeoVeloApiRetrofitType(), "geoVeloWithApiKey").create(GeoVeloApi::class.java)
    }
}
