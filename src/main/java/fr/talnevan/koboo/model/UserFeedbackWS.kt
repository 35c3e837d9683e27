package fr.talnevan.koboo.model

/**
 * for Webservice operation
 */
data class UserFeedbackWS(val user_feedback_opinion: String, val user_feedback: String)
