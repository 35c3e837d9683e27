/*
 * Loading dialog titled with container_renting_bike. It keeps the base's non-cancelable defaults
 * and the back key is swallowed.
 */
package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

class DialogBikeRentBookableRentLoading : AbstractDialogLoading() {

    override fun getTextTitle(): String =
        getString(R.string.container_renting_bike)

}
