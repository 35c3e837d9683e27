/*
 * Rental-flow tutorial step that explains Bluetooth use and, when the user confirms, checks that
 * Bluetooth is on before moving to the bike scan. If the adapter is off, it asks the system to
 * enable it and checks again when that request returns. The firsTimeAsk flag limits each button
 * press to one system prompt. Cancelling returns to the rent menu.
 */
package fr.talnevan.koboo.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.utils.SpanTextUtils
import kotlinx.android.synthetic.main.fragment_tuto_bluetooth_localisation.*

class FragmentTutoBluetoothLocalisation : AbstractFragmentRenting() {

    companion object {

        private const val REQUEST_CODE_BLE = 1

        /**
         * Puts the bike count and booking id into the arguments under ARG_NB_BIKES and
         * ARG_ID_BOOK.
         */
        fun newInstance(nbBikes: Int, bookId: String): FragmentTutoBluetoothLocalisation {
            return FragmentTutoBluetoothLocalisation().apply {
                arguments = Bundle().apply {
                    putInt("ARG_NB_BIKES", nbBikes)
                    putString("ARG_ID_BOOK", bookId)
                }
            }
        }
    }

    // Set back to true on each button press, so each press can show the enable prompt at most
    // once.
    private var firsTimeAsk = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tutoText =
            getString(R.string.bluetooth_tuto_desc).let { SpanTextUtils.getSpanForTextAndColor(it, ContextCompat.getColor(requireActivity(), R.color.koboo_primary)) }
        textViewTutoDesc.text = tutoText

        buttonIUnderstand.setOnClickListener {
            firsTimeAsk = true
            checkBluetooth()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_BLE) {
            // The result code is ignored and the adapter state is checked again. Because
            // firsTimeAsk is now false, a refusal leaves the user on this screen with no second
            // prompt.
            checkBluetooth()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkBluetooth() {
        if (PadlockManagerProxy.isBluetoothEnable(requireActivity())) {
            (activity as ActivityMain).goToScanBikes()
        } else {
            if (firsTimeAsk) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_CODE_BLE)
                firsTimeAsk = false
            }
        }
    }

    override fun onCancelRent() {
        (activity as ActivityMain).goToMenu(R.id.menu_rent)
    }

    override fun getLayoutId() = R.layout.fragment_tuto_bluetooth_localisation
}
