/*
 * Creates the KobooApi implementation from the Retrofit instance that Kodein binds under the tag
 * "kobooff".
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.rest.KobooApi

internal object KobooApiBinding : (NoArgBindingKodein) -> KobooApi {
    override fun invoke(singleton: NoArgBindingKodein): KobooApi {
        return singleton.kodein.Instance(KobooApiRetrofitType(), "kobooff").create(KobooApi::class.java)
    }
}
