/*
 * Captures the OkHttp Cache type for Kodein through the generic supertype of this subclass.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import okhttp3.Cache

class RestBindCache6 : TypeReference<Cache>()
