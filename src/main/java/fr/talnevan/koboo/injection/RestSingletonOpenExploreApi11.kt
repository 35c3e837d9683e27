/*
 * Carries OpenExploreApi as a runtime generic type for Kodein through TypeReference subclassing.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.OpenExploreApi

class RestSingletonOpenExploreApi11 : TypeReference<OpenExploreApi>()
