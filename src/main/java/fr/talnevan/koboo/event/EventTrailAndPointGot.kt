/*
 * Replaying event for query results that starts as a NOT_STARTED QueryEvent with no value.
 */
package fr.talnevan.koboo.event

import fr.talnevan.koboo.rest.STATE

class EventTrailAndPointGot : BehaviorEvent<QueryEvent<Int>>(QueryEvent(null, STATE.NOT_STARTED))
