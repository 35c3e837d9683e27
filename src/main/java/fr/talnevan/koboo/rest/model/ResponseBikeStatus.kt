/*
 * Wraps one integer bike status code; its meaning is not defined here.
 */
package fr.talnevan.koboo.rest.model

data class ResponseBikeStatus (
    val bike_status: Int
)
