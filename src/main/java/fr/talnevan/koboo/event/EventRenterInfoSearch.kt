/*
 * Publish-only event carrying String values; nothing is replayed to later subscribers.
 */
package fr.talnevan.koboo.event

class EventRenterInfoSearch : PublishEvent<String>()
