/*
 * A TypeReference subclass whose supertype argument gives Kodein the String type.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference

class RestSingletonString4 : TypeReference<String>()
