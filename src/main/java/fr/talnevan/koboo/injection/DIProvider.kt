package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein

/**
 * A binding's creator, given to Kodein's singleton or provider.
 */
interface DIProvider<T> : (NoArgBindingKodein) -> T
