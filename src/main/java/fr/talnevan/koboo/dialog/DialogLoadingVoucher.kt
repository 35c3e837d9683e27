/*
 * Loading dialog whose title is the voucher-loading message.
 */
package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

class DialogLoadingVoucher : AbstractDialogLoading() {

    override fun getTextTitle() = getString(R.string.summary_voucher_loading)

}
