/*
 * Publish-only event carrying Boolean values; nothing is replayed to later subscribers.
 */
package fr.talnevan.koboo.event

class EventRetrySendRentEnd : PublishEvent<Boolean>()
