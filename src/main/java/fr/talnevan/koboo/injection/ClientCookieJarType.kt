/*
 * Kodein type token capturing ClearableCookieJar, the same type that ClearableCookieJarType
 * captures.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

import fr.talnevan.koboo.rest.ClearableCookieJar

class ClientCookieJarType : TypeReference<ClearableCookieJar>()
