/*
 * Wraps a list of Event objects in a single events property.
 */
package fr.talnevan.koboo.model.openexplore

import io.realm.RealmModel

data class OXEvents(val events: List<Event>) : RealmModel
