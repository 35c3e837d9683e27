/*
 * Kodein type token that captures the OkHttp Interceptor for typed instance lookups.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import okhttp3.Interceptor

class ClientInterceptorType : TypeReference<Interceptor>()
