/*
 * Wraps a single nullable token string in one immutable value.
 */
package fr.talnevan.koboo.rest.model

data class PostTokenFirebase(
    val token: String?
)
