/*
 * Loading dialog whose only customization is its cancelling-rent title.
 */
package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

class DialogCancellingRent : AbstractDialogLoading() {
    override fun getTextTitle(): String {
        return getString(R.string.rent_bike_cancelling_title)
    }
}
