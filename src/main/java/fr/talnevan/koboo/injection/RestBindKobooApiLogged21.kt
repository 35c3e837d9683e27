/*
 * Holds the KobooApiLogged type at runtime for Kodein through TypeReference subclassing.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.KobooApiLogged

class RestBindKobooApiLogged21 : TypeReference<KobooApiLogged>()
