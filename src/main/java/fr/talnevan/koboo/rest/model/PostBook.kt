/*
 * Pairs a required site id with a required bike count.
 */
package fr.talnevan.koboo.rest.model

data class PostBook (
    val site_id: String,
    val nb_bikes: Int
)
