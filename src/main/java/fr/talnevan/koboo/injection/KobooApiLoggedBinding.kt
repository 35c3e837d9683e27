/*
 * Creates the KobooApiLogged implementation from the Retrofit instance that Kodein binds under the
 * tag "logged". Retrofit generates a proxy for the interface.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

import fr.talnevan.koboo.rest.KobooApiLogged

internal object KobooApiLoggedBinding : (NoArgBindingKodein) -> KobooApiLogged {
    override fun invoke(singleton: NoArgBindingKodein): KobooApiLogged {
        return singleton.kodein.Instance(KobooApiLoggedRetrofitType(), "logged").create(KobooApiLogged::class.java)
    }
}
