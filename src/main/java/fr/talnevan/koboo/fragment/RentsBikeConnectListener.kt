package fr.talnevan.koboo.fragment

/***
 * Listener passed to the rents adapter to react on rent item "Connect to bike" action.
 */
internal class RentsBikeConnectListener(private val rents: FragmentMyRents) : (String) -> Unit {
    /**
     * Clears any pending rent end so only the bike connection is acted on after BLE starts.
     */
    override fun invoke(bikeId: String) {
        rents.rentIdToEnd = null
        rents.bikeIdToConnect = bikeId
        rents.initBLE()
    }
}
