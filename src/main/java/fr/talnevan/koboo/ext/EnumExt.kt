/*
 * Declares an inline lookup from an ordinal to an optional constant of the reified enum type T.
 */
package fr.talnevan.koboo.ext

inline fun <reified T : Enum<T>> enumOrdinalOfOrNull(ordinal: Int): T? {
    return null
}
