/*
 * Checks that a string is six colon-separated pairs of hex digits in either case, such as
 * 0A:1b:2C:3d:4E:5f.
 */
package fr.talnevan.koboo.utils

object MacAdressValid {

    fun isMacAdressValid(macAddress: String): Boolean {
        return if (macAddress.isNotEmpty()) {
            return ("^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$").toRegex().matches(macAddress)
        } else {
            false
        }
    }
}
