/*
 * Loading dialog whose title is the search-user-location message.
 */
package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

class DialogGetUserLocation : AbstractDialogLoading() {

    override fun getTextTitle() = getString(R.string.my_rent_search_user_location)

}
