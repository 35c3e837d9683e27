/*
 * Wraps an optional EmbargoMessage, so both the wrapper and its message may be null.
 */
package fr.talnevan.koboo.rest.model

data class EmbargoErrorResponse constructor(
    val message: EmbargoMessage?
)
