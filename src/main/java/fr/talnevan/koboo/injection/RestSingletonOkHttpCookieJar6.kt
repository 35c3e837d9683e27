/*
 * Holds the OkHttpCookieJar type for Kodein through a TypeReference subclass, keeping it at
 * runtime.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.OkHttpCookieJar

class RestSingletonOkHttpCookieJar6 : TypeReference<OkHttpCookieJar>()
