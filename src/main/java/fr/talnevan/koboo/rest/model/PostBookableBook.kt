/*
 * Carries a site id, a Long date, and separate non-null child and adult bike counts.
 */
package fr.talnevan.koboo.rest.model

data class PostBookableBook (
    val site_id:            String,
    val date:               Long,
    val nb_children_bikes:  Int,
    val nb_adult_bikes:     Int
)
