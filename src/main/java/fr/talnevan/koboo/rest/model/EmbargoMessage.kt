/*
 * Holds a nullable Long embargo_left_time, which readers must null-check before using.
 */
package fr.talnevan.koboo.rest.model

data class EmbargoMessage constructor(
    val embargo_left_time: Long?
)
