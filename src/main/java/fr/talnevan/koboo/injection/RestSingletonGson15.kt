/*
 * Holds Gson as a runtime type token for Kodein through TypeReference.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import com.google.gson.Gson

class RestSingletonGson15 : TypeReference<Gson>()
