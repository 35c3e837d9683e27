/*
 * Registration screen built on the shared login/register base: it shows the terms (CGU) sentence
 * with the title underlined and in a custom font, and opening it launches ActivityWeb. checkForm
 * turns the five required text fields into one stream of validity flags that enables or disables
 * the register button. When the query starts, startActionQuery copies all eight fields into
 * inherited properties and creates the Firebase account. Success hands over to
 * saveUserDataToFirebase; failure shows a toast and stops the button spinner so the user can try
 * again.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.binaryfork.spanny.Spanny
import com.jakewharton.rxbinding2.widget.RxTextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityWeb
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.velnerel.kotlintools.ext.appCompatActivity
import fr.velnerel.kotlintools.ext.hideKeyboard
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_register.*
import timber.log.Timber

abstract class AbstractFragmentRegister : AbstractFragmentLoginRegister() {
    /**
     * Subclasses can override this to change the typeface of the CGU title span; the default is
     * Quicksand Medium.
     */
    open fun getFontForCGU(): Int{
        return R.font.quicksand_medium
    }

    override val button: CircularProgressButton get() = buttonRegister


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val cguTitle = getString(R.string.login_cgu)
        // Both spans search for the same title text inside the formatted sentence, so only the
        // title part is underlined and set in the font from getFontForCGU, not the whole sentence.
        textViewAcceptCGU.text = Spanny(getString(R.string.login_cgu_format, cguTitle))
            .findAndSpan(getString(R.string.login_cgu)) { UnderlineSpan() }
            .findAndSpan(getString(R.string.login_cgu)) { CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), getFontForCGU())) }
        textViewAcceptCGU.setOnClickListener {
            // ActivityWeb receives string resource ids for the page URL and the screen title, not
            // resolved strings.
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_cgu, R.string.menu_cgu))
        }
    }

    override fun onStart() {
        super.onStart()

        appCompatActivity.supportActionBar?.setTitle(R.string.registration_title)
    }

    override fun getLayoutId() = R.layout.fragment_register

    override fun checkForm() {
        val emailObservable = RxTextView.textChanges(editTextEmail)
        val passwordObservable = RxTextView.textChanges(editTextPassword)
        val passwordConfirmObservable = RxTextView.textChanges(editTextConfirmPassword)
        val lastnameObservable = RxTextView.textChanges(editTextLastname)
        val firstnameObservable = RxTextView.textChanges(editTextFirstname)

        oneTimeDisposable.add(Observable.combineLatest(
            emailObservable,
            passwordObservable,
            passwordConfirmObservable,
            lastnameObservable,
            firstnameObservable
        ) { email: CharSequence, password: CharSequence,
            confirmPassword: CharSequence,
            lastname: CharSequence,
            firstname: CharSequence ->

            return@combineLatest Patterns.EMAIL_ADDRESS.matcher(email).matches()
                    && !password.isBlank()
                    && password.toString() == confirmPassword.toString()
                    && !lastname.isBlank()
                    && !firstname.isBlank()

        }.subscribe {
            // Runs on every keystroke in any of the five fields, switching the button on or off
            // each time.
            enableButtonLoginRegister(it)
        })
    }



    // Auth Firebase
    override fun onErrorToken() {
        // Stops the loading animation so the button can be pressed again.
        buttonRegister.revertAnimation()
    }

    override fun startActionQuery() {
        activity?.hideKeyboard()
        buttonRegister.startAnimation()

        // The values are captured when the query starts; the completion callback later does not
        // read the views again.
        email = editTextEmail.text.toString()
        password = editTextPassword.text.toString()
        lastname = editTextLastname.text.toString()
        firstname = editTextFirstname.text.toString()
        phone = editTextPhone.text.toString()
        zip = editTextZipCode.text.toString()
        address = editTextAddress.text.toString()
        city = editTextCity.text.toString()

        // The call is asynchronous; the listener runs once the Firebase task completes, whether it
        // succeeded or failed.
        authFirebase.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The token is only used in the debug log below.
                    val firebaseToken = task.result?.user?.getIdToken(false)?.result?.token
                    Timber.d("SUCCESS CREATE FIREBASE $firebaseToken")

                    // The button animation is not reverted on this path.
                    saveUserDataToFirebase()
                } else if (view != null) {
                    // Once the user has left the screen, there is nothing to show the failure on.
                    // A null exception message is formatted as "null", e.g. "Error : null".
                    val errorMessage =
                        String.format(
                            "%s : %s",
                            getString(R.string.error_generic),
                            task.exception?.message
                        )
                    Toast.makeText(
                        context,
                        errorMessage,
                        Toast.LENGTH_LONG
                    ).show()
                    Timber.e(errorMessage)
                    // Reverting lets the user fix the input and submit again.
                    buttonRegister.revertAnimation()

                }
            }
    }
}
