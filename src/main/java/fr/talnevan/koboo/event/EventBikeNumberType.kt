/*
 * Publish-only event carrying Int values; late subscribers get no earlier values.
 */
package fr.talnevan.koboo.event

class EventBikeNumberType : PublishEvent<Int>()
