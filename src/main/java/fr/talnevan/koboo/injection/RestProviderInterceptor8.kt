/*
 * Records Interceptor as a runtime generic type token for Kodein.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import okhttp3.Interceptor

class RestProviderInterceptor8 : TypeReference<Interceptor>()
