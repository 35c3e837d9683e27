/*
 * Kodein type token capturing Retrofit, used to build KobooApi.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import retrofit2.Retrofit

class KobooApiRetrofitType : TypeReference<Retrofit>()
