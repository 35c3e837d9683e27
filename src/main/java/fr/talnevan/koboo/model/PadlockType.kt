/*
 * Two kinds of bike padlock, letting callers branch by lock model.
 */
package fr.talnevan.koboo.model

enum class PadlockType {
    OLD_PADLOCK,
    MOSE
}
