/*
 * Holds one required integer charge level; no other fields.
 */
package fr.talnevan.koboo.rest.model

data class BikePut(
    val charge_level: Int
)
