/*
 * Supplies a new Gson set up for lenient parsing and for writing special floating-point values.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal object GsonBinding : (NoArgBindingKodein) -> Gson {
    override fun invoke(provider: NoArgBindingKodein): Gson {
        return GsonBuilder()
                .setLenient()
                .serializeSpecialFloatingPointValues()
                .create()
    }
}
