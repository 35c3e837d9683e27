/*
 * Publish-only event carrying Int values; nothing is replayed to later subscribers.
 */
package fr.talnevan.koboo.event

class EventLogin : PublishEvent<Int>()
