package fr.velnerel.kotlintools.ext

/**
 * Returns an enum entry with specified name.
 */
inline fun <reified T : Enum<T>> enumValueOfOrNull(name: String): T? {
    // Returns null instead of throwing when no entry matches; matching is exact and
    // case-sensitive.
    return enumValues<T>().toList().find { it.name == name }
}
