/*
 * Keeps the KobooApi type available to Kodein by extending TypeReference.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.KobooApi

class RestSingletonKobooApi12 : TypeReference<KobooApi>()
