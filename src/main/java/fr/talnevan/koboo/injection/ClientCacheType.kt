/*
 * Kodein type token that captures the OkHttp Cache for typed instance lookups.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import okhttp3.Cache

class ClientCacheType : TypeReference<Cache>()
