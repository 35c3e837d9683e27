/*
 * Pairs an optional result with a STATE and the time it was created, in milliseconds.
 */
package fr.talnevan.koboo.event

import fr.talnevan.koboo.rest.STATE

open class QueryEvent<out T>(val t: T?, val state: STATE) {
    var time: Long = System.currentTimeMillis()

    val canContinue = state == STATE.CAN_CONTINUE
    val isComplete = state == STATE.COMPLETE

    /**
     * True while at most delay ms have passed since time. With the default of 300000 ms, an event
     * stamped at 0 is still valid at 300000 and stale at 300001.
     */
    fun isStillValid(delay: Long = DELAY): Boolean {
        return System.currentTimeMillis() - time <= delay
    }

    companion object {
        const val DELAY = 5 * 60 * 1000L
    }
}
