/*
 * Runs a two-step passcode setup on a numeric lock screen: the first entry is kept, and a second
 * entry must match it. The lock view starts with a placeholder correct code, so the first entry is
 * handled by incorrect(), which stores it in firstPass and makes it the expected code. A matching
 * second entry reaches correct(), which saves the passcode through PasscodeHolder and finishes the
 * activity with RESULT_OK. A mismatch restores the placeholder and clears firstPass, so the user
 * starts a new pair.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.nightonke.blurlockview.BlurLockView
import com.nightonke.blurlockview.Password
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.PasscodeHolder
import fr.velnerel.kotlintools.ext.getColorCompat
import kotlinx.android.synthetic.main.fragment_password.*
import timber.log.Timber

class FragmentChangePassword : AbstractFragment() {

    /**
     * Holds the first entry between the two rounds; while it is blank, the next entry is treated
     * as a first entry.
     */
    private var firstPass = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_password
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The result defaults to cancelled, so leaving before a confirmed match reports
        // RESULT_CANCELED to the caller; only correct() switches it to RESULT_OK.
        requireActivity().setResult(Activity.RESULT_CANCELED)

        // "AAAA" can never be typed on the numeric pad, so every entry goes through incorrect()
        blurLockView.setType(Password.NUMBER, false)
        blurLockView.setRightButton("")
        blurLockView.setLeftButton("")
        blurLockView.setCorrectPassword("AAAA")
        blurLockView.setTitle(getString(R.string.passcode_lock_set_title))
        blurLockView.setBlurredView(viewCover)
        blurLockView.setOverlayColor(requireActivity().getColorCompat(R.color.koboo_primary))
        blurLockView.setOnPasswordInputListener(object : BlurLockView.OnPasswordInputListener {
            override fun correct(inputPassword: String) {
                Timber.d("set pass")
                PasscodeHolder.storePasscode(requireContext(), inputPassword)
                requireActivity().setResult(Activity.RESULT_OK)
                ActivityCompat.finishAfterTransition(requireActivity())
            }

            override fun incorrect(inputPassword: String) {
                Timber.d("incorrect")
                if (firstPass.isBlank()) {
                    // correspond à la première fois que l'uilisateur saisit le password
                    firstPass = inputPassword
                    blurLockView.setTitle(getString(R.string.passcode_lock_confirm_title))
                    // Making the first entry the expected code is what routes a matching second
                    // entry to correct() instead of back here.
                    blurLockView.setCorrectPassword(firstPass)
                } else {
                    // correspond à la seconde saisie du password
                    blurLockView.setTitle(getString(R.string.passcode_lock_mismatch_title))
                    // Restoring the placeholder and clearing firstPass puts the flow back to its
                    // first step, e.g. "1234" then "1235" shows the mismatch title and the next
                    // entry starts a new pair.
                    blurLockView.setCorrectPassword("AAAA")
                    firstPass = ""
                }
            }

            override fun input(inputPassword: String) {
                // nothing to do here
            }
        })
    }
}
