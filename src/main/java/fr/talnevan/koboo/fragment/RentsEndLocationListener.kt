package fr.talnevan.koboo.fragment

/**
 * Listener passed to the rents adapter to react on rent item "end rent" action.
 */
internal class RentsEndLocationListener(private val rents: FragmentMyRents) : (String) -> Unit {
    /**
     * Clears any pending bike connection so only the rent end is handled.
     */
    override fun invoke(rentId: String) {
        rents.rentIdToEnd = rentId
        rents.bikeIdToConnect = null
        rents.onClickEndLocation()
    }
}
