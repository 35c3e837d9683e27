/*
 * Drives a login or register form once the host activity is created. It watches the email and
 * password fields and enables the subclass-supplied button only when the email matches Android's
 * email pattern and the password is not blank. The keyboard's done action on the password field
 * clicks that button. A click with a non-blank email calls startActionQuery, which does nothing
 * here, so subclasses override it to send their request.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.util.Patterns
import android.widget.EditText

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.jakewharton.rxbinding2.widget.RxTextView

import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.onActionDone

import io.reactivex.Observable

abstract class AbstractFragmentLoginRegister : AbstractFragmentLoginRegisterFacebook() {

    abstract val button: CircularProgressButton

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! calls require the layout to contain both editTextPassword and editTextEmail.
        view?.findViewById<EditText>(R.id.editTextPassword)!!.onActionDone {
            if (button.isEnabled) {
                button.performClick()
            }
        }

        // RxTextView emits each field's current text at once, so an empty form starts with the
        // button disabled.
        checkForm()

        button.setOnClickListener {
            if (!view?.findViewById<EditText>(R.id.editTextEmail)!!.text.isNullOrBlank()) {
                startActionQuery()
            }
        }
    }

    protected open fun checkForm() {
        val emailObs = RxTextView.textChanges(view?.findViewById<EditText>(R.id.editTextEmail)!!)
        val pwdObs = RxTextView.textChanges(view?.findViewById<EditText>(R.id.editTextPassword)!!)
        // combineLatest re-checks the pair whenever either field changes, and the subscription is
        // held in oneTimeDisposable.
        oneTimeDisposable.add(Observable.combineLatest(emailObs, pwdObs, io.reactivex.functions.BiFunction<CharSequence, CharSequence, Boolean> { charSequenceEmail, charSequencePwd ->
            Patterns.EMAIL_ADDRESS.matcher(charSequenceEmail).matches() && charSequencePwd.isNotBlank()
        })
                .subscribe { enableButtonLoginRegister(it) })
    }

    protected open fun startActionQuery() {
        // Do Nothing
    }

    protected fun enableButtonLoginRegister(enable: Boolean) {
        button.isEnabled = enable
        // A disabled button is dimmed to 0.8 rather than hidden.
        button.alpha = if (enable) {
            1f
        } else {
            0.8f
        }
    }
}
