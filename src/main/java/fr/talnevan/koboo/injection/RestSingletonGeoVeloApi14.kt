/*
 * Captures the GeoVeloApi type so Kodein can read it at runtime.
 */
@file:Suppress("EXPOSED_SUPER_CLASS")

package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.TypeReference
import fr.talnevan.koboo.rest.GeoVeloApi

class RestSingletonGeoVeloApi14 : TypeReference<GeoVeloApi>()
