/*
 * Rental-flow tutorial step that explains scanning and asks for the camera permission when the
 * user confirms. Only a granted result for that request moves on to the Bluetooth tutorial. A
 * denial leaves the user on this screen, where the button can ask again. Cancelling returns to the
 * rent menu.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.utils.SpanTextUtils
import kotlinx.android.synthetic.main.fragment_tuto_scan.*

class FragmentTutoScan : AbstractFragmentRenting() {

    companion object {

        private const val REQUEST_CODE_CAMERA = 1

        /**
         * Puts the bike count and booking id into the arguments under ARG_NB_BIKES and
         * ARG_ID_BOOK.
         */
        fun newInstance(nbBikes: Int, bookId: String): FragmentTutoScan {
            return FragmentTutoScan().apply {
                arguments = Bundle().apply {
                    putInt("ARG_NB_BIKES", nbBikes)
                    putString("ARG_ID_BOOK", bookId)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The description is tinted with the primary colour, and the permission note below is set
        // in the bold Quicksand font.
        val tutoText =
            getString(R.string.scan_tuto_desc).let { SpanTextUtils.getSpanForTextAndColor(it, ContextCompat.getColor(requireActivity(), R.color.koboo_primary)) }
        textViewScanTutoDesc.text = tutoText

        val tutoPermission =
            getString(R.string.scan_tuto_permission).let { SpanTextUtils.getSpanForTextAndFont(requireActivity(), it, R.font.quicksand_bold) }
        textViewScanTutoPermission.text = tutoPermission

        buttonIUnderstand.setOnClickListener {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults can be empty when the request is interrupted, so it is checked before index
        // 0 is read.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            (activity as ActivityMain).goToTutoBluetoothLocalisation()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCancelRent() {
        (activity as ActivityMain).goToMenu(R.id.menu_rent)
    }

    override fun getLayoutId() = R.layout.fragment_tuto_scan
}
