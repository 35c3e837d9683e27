/*
 * Holds ClearableCookieJar as a Kodein TypeReference, keeping its generic type argument at
 * runtime.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.ClearableCookieJar

class RestBindClearableCookieJar11 : TypeReference<ClearableCookieJar>()
