/*
 * Wraps one non-null Boolean flag named subscription as a response value.
 */
package fr.talnevan.koboo.rest.model

data class ResponseSubscription(
    val subscription: Boolean
)
