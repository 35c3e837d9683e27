/*
 * Holds a named latitude and longitude; Serializable so it can go through Java object
 * serialization.
 */
package fr.talnevan.koboo.model.geovelo

import java.io.Serializable

class GeoVeloWayPoint(val latitude: Double, val longitude: Double, val title: String) : Serializable
