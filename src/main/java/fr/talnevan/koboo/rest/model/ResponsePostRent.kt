/*
 * Pairs a Book with its list of Rent entries from the model package.
 */
package fr.talnevan.koboo.rest.model

import fr.talnevan.koboo.model.Rent

data class ResponsePostRent(
    val book: Book,
    val rents: List<Rent>
)
