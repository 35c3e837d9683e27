/*
 * Kodein type token capturing the OkHttp Cache, used for the cookie client's cache.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import okhttp3.Cache

class CookieClientCacheType : TypeReference<Cache>()
