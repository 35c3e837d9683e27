/*
 * Holds a nullable message string, which readers must null-check before displaying.
 */
package fr.talnevan.koboo.rest.model

data class ErrorResponse constructor(
    val message: String?
)
