package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.github.salomonbrys.kodein.instance
import com.jakewharton.rxbinding2.widget.RxTextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.dialog.DialogForgottenPassword
import fr.talnevan.koboo.event.EventDialogForgottenPassword
import fr.velnerel.kotlintools.ext.appCompatActivity
import fr.velnerel.kotlintools.ext.hideKeyboard
import fr.velnerel.rxtools.ext.fromIOToMain
import timber.log.Timber

class FragmentLogin : AbstractFragmentLoginRegister() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    override val button: CircularProgressButton
        get() = requireView().findViewById(R.id.buttonLogin)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each forgotten-password event reads the email field again, so the reset goes to whatever
        // address is typed at that moment.
        oneTimeDisposable.add(event.obs.fromIOToMain().subscribe {
            email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString()
            // The reset can complete after the fragment is detached, and the context check then
            // skips the toast.
            authFirebase.sendPasswordResetEmail(email)
                    .addOnCompleteListener { task ->
                        if (context != null) {
                            if (task.isSuccessful) {
                                Toast.makeText(context, R.string.login_forgotten_password_sent_email, Toast.LENGTH_SHORT).show()
                            } else {

                                Timber.e("Error reset password " + task.exception?.message)
                                Toast.makeText(context, R.string.error_network, Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
        })


        requireView().findViewById<TextView>(R.id.textViewForgottenPassword).setOnClickListener {
            // The reset needs an address, so the dialog opens only when the field has non-blank
            // text.
            if (requireView().findViewById<EditText>(R.id.editTextEmail).text.isNullOrBlank()) {
                requireView().findViewById<EditText>(R.id.editTextEmail).error = getString(R.string.login_forgotten_password_no_email)
            } else {
                val dialog = DialogForgottenPassword()
                dialog.show(childFragmentManager, "forgottenpassword")
            }
        }

        // Any edit clears the error set above, so a stale message disappears as soon as the user
        // types.
        oneTimeDisposable.add(RxTextView.textChangeEvents(requireView().findViewById<EditText>(R.id.editTextEmail)).subscribe {
            val error = requireView().findViewById<EditText>(R.id.editTextEmail).error
            if (!error.isNullOrBlank()) {
                requireView().findViewById<EditText>(R.id.editTextEmail).error = null
            }
        })
    }

    override fun onStart() {
        super.onStart()
        appCompatActivity.supportActionBar?.setTitle(R.string.login_title)
    }

    /**
     * Stops the progress animation started in startActionQuery so the button shows its normal
     * state again.
     */
    override fun onErrorToken() {
        requireView().findViewById<CircularProgressButton>(R.id.buttonLogin).revertAnimation()
    }

    override fun startActionQuery() {

        activity?.hideKeyboard()
        requireView().findViewById<CircularProgressButton>(R.id.buttonLogin).startAnimation()
        email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString()
        password = requireView().findViewById<EditText>(R.id.editTextPassword).text.toString()

        // On success, the flow continues in postToken with the button still animating. Only a
        // failure reverts it here.
        authFirebase.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {

                Timber.d("SUCCESS LOGIN FIREBASE")

                postToken()
            } else if (view != null) {
                // Once the user has left the screen, there is nothing to show the failure on.
                val errorMessage = String.format("%s : %s", getString(R.string.error_generic), task.exception?.message)
                // If the task has no exception, the message ends in "null", for example "<generic
                // error> : null".
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                Timber.e(errorMessage)
                //remove animation progress button
                requireView().findViewById<CircularProgressButton>(R.id.buttonLogin).revertAnimation()
            }
        }
    }

    val event: EventDialogForgottenPassword by kodeinInjector.instance()
}
