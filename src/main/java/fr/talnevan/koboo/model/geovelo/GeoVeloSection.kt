/*
 * Pairs a raw geometry string with its decoded LatLng points, which may be null.
 */
package fr.talnevan.koboo.model.geovelo

import com.google.android.gms.maps.model.LatLng

data class GeoVeloSection(val geometry: String, var decodedGeometry: List<LatLng>?)
