/*
 * Kodein type token capturing Interceptor for the cookie client's userAgent lookup.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import okhttp3.Interceptor

class CookieClientUserAgentInterceptorType : TypeReference<Interceptor>()
