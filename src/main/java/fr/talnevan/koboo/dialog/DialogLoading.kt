/*
 * Loading dialog with an empty title, for waits that need no message.
 */
package fr.talnevan.koboo.dialog

class DialogLoading : AbstractDialogLoading() {

    override fun getTextTitle() = ""

}
