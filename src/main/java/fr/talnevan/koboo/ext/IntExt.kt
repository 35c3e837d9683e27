/*
 * Converts an integer cent amount to euros as a Float; for example, 1999 gives 19.99.
 */
package fr.talnevan.koboo.ext

fun Int.centToEuroPrice() = this/100f
