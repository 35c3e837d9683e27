/*
 * Bike kinds, each tied to a string resource for display.
 */
package fr.talnevan.koboo.model.geovelo

import fr.talnevan.koboo.R

enum class BikeType(val displayName: Int) {
    TRADITIONAL(R.string.geovelo_bike_traditional),
    ELECTRICAL(R.string.geovelo_bike_electrical),
}
