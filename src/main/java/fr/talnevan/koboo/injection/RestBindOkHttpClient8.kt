/*
 * Keeps OkHttpClient available to Kodein at runtime by extending TypeReference.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import okhttp3.OkHttpClient

class RestBindOkHttpClient8 : TypeReference<OkHttpClient>()
