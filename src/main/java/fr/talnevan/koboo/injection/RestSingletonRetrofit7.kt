/*
 * Keeps Retrofit as a runtime type token for Kodein through TypeReference.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import retrofit2.Retrofit

class RestSingletonRetrofit7 : TypeReference<Retrofit>()
