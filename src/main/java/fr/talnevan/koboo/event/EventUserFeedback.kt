/*
 * Publish-only event carrying UserFeedback objects, with no replay to later subscribers.
 */
package fr.talnevan.koboo.event

import fr.talnevan.koboo.model.UserFeedback

class EventUserFeedback : PublishEvent<UserFeedback>()
