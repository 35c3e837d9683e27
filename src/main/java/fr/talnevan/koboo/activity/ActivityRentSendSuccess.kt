/*
 * Lets the user retry opening the padlock after a sent rent. The button registers this activity
 * with PadlockManagerProxy and connects; the status answer either confirms the padlock is open or
 * triggers an open command, and an open padlock is disconnected and the screen closed. Errors
 * restore the retry button.
 */
package fr.talnevan.koboo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import fr.talnevan.koboo.R
import fr.talnevan.koboo.bluetooth.BleListener
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.model.PadlockType
import kotlinx.android.synthetic.main.dialog_happy.*

/**
 * The rent is sent but its padlock did not open: lets the user try opening it again. It always
 * answers RESULT_OK, since the rent is done.
 */
class ActivityRentSendSuccess : AbstractActivity(), BleListener {

    // Read from the intent on each access; a missing extra gives an empty address.
    private val macAddress get() = intent.getStringExtra(ARG_MAC_ADDRESS) ?: ""
    // getIntent always sets it; without it the cast throws.
    private val type get() = intent.getSerializableExtra(ARG_TYPE) as PadlockType

    override fun getLayoutId() = R.layout.dialog_happy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        textViewHappy.setText(R.string.my_rent_padlock_unlock_error)
        buttonValidate.setText(R.string.rent_sending_retry)
        buttonValidate.setOnClickListener {
            // Disabled so taps cannot start a second connection; onError and onPause enable it
            // again.
            buttonValidate.isEnabled = false
            textViewHappy.setText(R.string.my_rent_unlocking_bike)
            // Registered here: the scan screen unregisters the proxy when it stops, after this
            // screen has started
            PadlockManagerProxy.registerManager(this)
            PadlockManagerProxy.connectToPadlock(this, type, macAddress)
        }
        imageViewClose.setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        // Does nothing unless this activity is still the proxy's owner, so a later screen's
        // registration survives.
        PadlockManagerProxy.unregisterManager(this)
        buttonValidate.isEnabled = true
    }

    // Example: a MOSE padlock reporting 0 is closed, so an open command is sent and its answer
    // arrives in handLockOpen or onError.
    override fun handLockStatus(battery: Float, status: Int, macAddress: String, type: PadlockType) {
        runOnUiThread {
            // Old padlocks report open as 0, MOSE padlocks as 1
            if (type == PadlockType.OLD_PADLOCK && status == 0 || type == PadlockType.MOSE && status == 1) {
                handLockOpen(macAddress, type)
            } else {
                PadlockManagerProxy.openPadlock(type, this, macAddress)
            }
        }
    }

    // Disconnects before finishing; the result was already set to RESULT_OK in onCreate.
    override fun handLockOpen(macAddress: String, type: PadlockType) {
        runOnUiThread {
            PadlockManagerProxy.disconnectPadlock(type)
            finish()
        }
    }

    override fun handLockClose(macAddress: String, type: PadlockType) {
    }

    // Disconnects first so the next retry starts a fresh connection.
    override fun onError(error: String, type: PadlockType) {
        runOnUiThread {
            PadlockManagerProxy.disconnectPadlock(type)
            textViewHappy.setText(R.string.my_rent_padlock_unlock_error)
            buttonValidate.isEnabled = true
        }
    }

    companion object {
        private const val ARG_MAC_ADDRESS = "ARG_MAC_ADDRESS"
        private const val ARG_TYPE = "ARG_TYPE"

        fun getIntent(context: Context, macAddress: String, type: PadlockType): Intent =
            Intent(context, ActivityRentSendSuccess::class.java)
                .putExtra(ARG_MAC_ADDRESS, macAddress)
                .putExtra(ARG_TYPE, type)
    }
}
