package fr.talnevan.koboo.fragment

import fr.talnevan.koboo.dialog.DialogLocationEnd

/**
 * Listener passed to the rents adapter to react on rent item "return bike" action.
 */
internal class RentsReturnBikeListener(private val rents: FragmentMyRents) : (String, String, String, String) -> Unit {
    override fun invoke(
        remainingTime: String,
        name: String,
        address: String,
        savNumber: String
    ) {
        // Dialog is attached to the rents fragment's child manager under the "returnBike" tag.
        DialogLocationEnd.newInstance(remainingTime, name, address, savNumber).show(rents.childFragmentManager, "returnBike")
    }
}
