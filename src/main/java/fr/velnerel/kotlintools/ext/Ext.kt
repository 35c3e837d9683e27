package fr.velnerel.kotlintools.ext

/***
 * Execute code with with optional object
 * @param code call when object is not null
 */
inline fun <T> T?.ifLet(code: (T) -> Unit): BooleanLet {
    // The returned flag records whether the block ran, so a caller can chain behaviour for the
    // null case.
    return if (this != null) {
        code(this)
        BooleanLet(true)
    } else {
        BooleanLet(false)
    }
}

/**
 * Whether the block given to ifLet ran.
 */
class BooleanLet(val value: Boolean)
