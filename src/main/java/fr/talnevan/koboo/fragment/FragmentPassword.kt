/*
 * Locks the host activity behind a numeric passcode and, when a fingerprint is registered, a
 * fingerprint check. The result starts as canceled and becomes OK just before the activity
 * finishes, either when BlurLockView reports a correct passcode or when RxReprint reports a
 * successful scan. The fingerprint subscription is kept in oneTimeDisposable, and the passcode
 * listener handles typed input.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.github.ajalt.reprint.core.AuthenticationResult
import com.github.ajalt.reprint.core.Reprint
import com.github.ajalt.reprint.rxjava2.RxReprint
import com.nightonke.blurlockview.BlurLockView
import com.nightonke.blurlockview.Password
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.PasscodeHolder
import fr.velnerel.kotlintools.ext.getColorCompat
import kotlinx.android.synthetic.main.fragment_password.*
import timber.log.Timber

class FragmentPassword : AbstractFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Setting canceled first means leaving without unlocking reports canceled.
        activity?.setResult(Activity.RESULT_CANCELED)

        blurLockView.setType(Password.NUMBER, false)
        blurLockView.setRightButton("")
        blurLockView.setLeftButton("")
        blurLockView.setBlurredView(viewCover)
        blurLockView.setOverlayColor(requireContext().getColorCompat(R.color.koboo_primary))
        blurLockView.setTitle(getString(R.string.passcode_lock_enter_description))
        // BlurLockView checks input against this stored passcode itself and then calls correct or
        // incorrect on the listener.
        blurLockView.setCorrectPassword(PasscodeHolder.readPasscode(requireContext()))

        if (Reprint.hasFingerprintRegistered()) {
            blurLockView.setTitle(getString(R.string.passcode_lock_enter_with_fingerprint_description))

            oneTimeDisposable.add(
                RxReprint.authenticate()
                    .subscribe(
                        {
                            // SUCCESS unlocks like a correct passcode, and NONFATAL_FAILURE shows
                            // the mismatch title. Any other status, or an error from the stream,
                            // restores the plain passcode prompt and drops the fingerprint hint.
                            when (it.status) {
                                AuthenticationResult.Status.SUCCESS -> {
                                    requireActivity().setResult(Activity.RESULT_OK)
                                    ActivityCompat.finishAfterTransition(requireActivity())
                                }
                                AuthenticationResult.Status.NONFATAL_FAILURE -> {
                                    blurLockView.setTitle(getString(R.string.passcode_lock_mismatch_title))

                                }
                                else -> showEnterDescription()
                            }
                        },
                        {
                            showEnterDescription()
                        }
                    )
            )

        }

        blurLockView.setOnPasswordInputListener(object : BlurLockView.OnPasswordInputListener {
            override fun input(inputPassword: String?) {
                //Nothing to do
            }

            // This takes the same unlock path as a fingerprint SUCCESS.
            override fun correct(inputPassword: String?) {
                Timber.d("correct")
                activity?.setResult(Activity.RESULT_OK)
                ActivityCompat.finishAfterTransition(requireActivity())
            }

            // A wrong passcode keeps the screen open and only changes the title.
            override fun incorrect(inputPassword: String?) {
                blurLockView.setTitle(getString(R.string.passcode_lock_mismatch_title))
                Timber.d("incorrect")
            }
        })
    }

    private fun showEnterDescription() {
        blurLockView.setTitle(getString(R.string.passcode_lock_enter_description))
    }

    override fun getLayoutId(): Int = R.layout.fragment_password
}
