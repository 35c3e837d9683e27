/*
 * Creates the OpenExploreApi implementation from the Retrofit instance bound under the tag
 * "openexplore". Retrofit generates a proxy for the interface.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.rest.OpenExploreApi

internal object OpenExploreApiBinding : (NoArgBindingKodein) -> OpenExploreApi {
    override fun invoke(singleton: NoArgBindingKodein): OpenExploreApi {
        return singleton.kodein.Instance(OpenExploreApiRetrofitType(), "openexplore").create(OpenExploreApi::class.java)
    }
}
