/*
 * Pairs a rent id with an opinion and a free-text comment.
 */
package fr.talnevan.koboo.model

data class UserFeedback(
        val rentId: String,
        val opinion: Opinion,
        val comment: String
)
