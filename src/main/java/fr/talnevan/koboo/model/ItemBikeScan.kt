/*
 * Immutable pair linking a scanned bike's identifier to its number.
 */
package fr.talnevan.koboo.model

class ItemBikeScan(
        val bikeId: String,
        val bikeNumber: Int
)
