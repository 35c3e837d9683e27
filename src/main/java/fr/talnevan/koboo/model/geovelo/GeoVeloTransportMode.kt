/*
 * Enumerates two transport modes, pedestrian and bike, with no data attached.
 */
package fr.talnevan.koboo.model.geovelo

enum class GeoVeloTransportMode {
    PEDESTRIAN, BIKE
}
