package fr.talnevan.koboo.fragment

import fr.talnevan.koboo.dialog.DialogRating

/**
 * Listener passed to the rents adapter to react on rent item "rating" action.
 */
internal class RentsRatingListener(private val rents: FragmentMyRents) : (String) -> Unit {
    /**
     * Opens the rating dialog for this rent in the rents fragment's child manager.
     */
    override fun invoke(rentId: String) {
        DialogRating(rentId).show(rents.childFragmentManager, "rateRent")
    }
}
