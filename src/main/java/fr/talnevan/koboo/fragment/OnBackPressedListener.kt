/*
 * Contract for fragments that react to a back press with a Boolean.
 */
package fr.talnevan.koboo.fragment

interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}
