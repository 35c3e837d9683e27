/*
 * Process-wide mutable flag, shared by all callers, noting whether the map has loaded.
 */
package fr.talnevan.koboo.model

object MapLoadedHolder {
    var mapLoaded: Boolean = false
}
