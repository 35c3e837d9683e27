/*
 * Returns a bike count together with a flag saying whether booking is allowed.
 */
package fr.talnevan.koboo.rest.model

data class ResponseCheckBikes (
    val count: Int,
    val can_book: Boolean
)
