/*
 * Loads a User from the fragment arguments into an edit form, keeps the validate button enabled
 * only while the form is valid, and writes the edited profile to the Realtime Database. On click,
 * the flow goes from startActionQuery to updateUserEmailAddress when the email field differs from
 * the loaded user, and then to saveUserDataToFirebase. Otherwise startActionQuery goes straight to
 * saveUserDataToFirebase. Both async callbacks check that the view still exists before touching
 * the UI.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.google.firebase.database.FirebaseDatabase
import com.jakewharton.rxbinding2.widget.textChanges
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.model.User
import fr.velnerel.kotlintools.ext.hideKeyboard
import timber.log.Timber

/**
 * Screen for editing the signed-in user's profile; saving pops this fragment off the back stack
 * once the write has succeeded.
 */
class FragmentMyInformation : AbstractFragmentLogged() {

    /**
     * Set only from the arguments bundle; while it is null, a click on validate saves nothing.
     */
    private var user: User? = null

    companion object {
        private const val USER_KEY = "user"

        /**
         * Stores the user as a Parcelable under USER_KEY, which onActivityCreated reads back.
         */
        fun getInstance(user: User): FragmentMyInformation {
            return FragmentMyInformation().apply {
                arguments = Bundle().apply {
                    putParcelable(USER_KEY, user)
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_my_information

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The fields are filled before checkForm subscribes, so the first validation sees the
        // loaded values.
        arguments?.getParcelable<User>(USER_KEY)?.let {
            user = it
            showUserInfo(it)
        }

        requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).setOnClickListener {
            requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).startAnimation()
            startActionQuery()
        }

        checkForm()
    }

    /**
     * Any change to email, first name, last name or phone re-runs validation over the whole form.
     * The views are watched on the main thread, where they emit.
     */
    private fun checkForm() {
        // RxBinding's textChanges emits the current text on subscription, so validateForm runs
        // once per field right away. The subscriptions are tied to oneTimeDisposable.
        oneTimeDisposable.add(
            requireView().findViewById<TextView>(R.id.editTextEmail).textChanges().subscribe {
                validateForm()
            }
        )
        oneTimeDisposable.add(
            requireView().findViewById<TextView>(R.id.editTextFirstname).textChanges().subscribe {
                validateForm()
            }
        )
        oneTimeDisposable.add(
            requireView().findViewById<TextView>(R.id.editTextLastname).textChanges().subscribe {
                validateForm()
            }
        )
        oneTimeDisposable.add(
            requireView().findViewById<TextView>(R.id.editTextPhone).textChanges().subscribe {
                validateForm()
            }
        )
    }

    private fun showUserInfo(user: User) {
        requireView().findViewById<EditText>(R.id.editTextEmail).setText(user.email)
        requireView().findViewById<EditText>(R.id.editTextFirstname).setText(user.firstname)
        requireView().findViewById<EditText>(R.id.editTextLastname).setText(user.lastname)
        requireView().findViewById<EditText>(R.id.editTextPhone).setText(user.mobile)
        requireView().findViewById<EditText>(R.id.editTextZipCode).setText(user.zipCode)
        requireView().findViewById<EditText>(R.id.editTextAddress).setText(user.address)
        requireView().findViewById<EditText>(R.id.editTextCity).setText(user.city)
    }

    /**
     * The form is saved only after Firebase Auth accepts the new email. On failure, the spinner is
     * reverted and a toast is shown. If there is no signed-in user, the callback is never
     * attached.
     */
    private fun updateUserEmailAddress(email: String) {
        authFirebase.currentUser?.updateEmail(email)?.addOnCompleteListener {
            if (it.isSuccessful) {
                saveUserDataToFirebase()
            } else if (view != null) {
                requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).revertAnimation()
                Toast.makeText(requireContext(), R.string.generic_error_occured, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startActionQuery() {
        activity?.hideKeyboard()
        requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).startAnimation()

        val email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString()
        user?.let {
            if (it.email != email) {
                updateUserEmailAddress(email)
            } else {
                saveUserDataToFirebase()
            }
        }
    }

    private fun saveUserDataToFirebase() {
        authFirebase.currentUser?.let { firebaseUser ->
            val dbFirebase = FirebaseDatabase.getInstance().reference

            val lastname = requireView().findViewById<EditText>(R.id.editTextLastname).text.toString()
            val firstname = requireView().findViewById<EditText>(R.id.editTextFirstname).text.toString()
            val mobile = requireView().findViewById<EditText>(R.id.editTextPhone).text.toString()
            val zipCode = requireView().findViewById<EditText>(R.id.editTextZipCode).text.toString()
            val address = requireView().findViewById<EditText>(R.id.editTextAddress).text.toString()
            val city = requireView().findViewById<EditText>(R.id.editTextCity).text.toString()

            // The email comes from the Auth account rather than the form field. After a successful
            // updateEmail, it holds the new address.
            val email = firebaseUser.email
            // The arguments are positional, in the order email, lastname, firstname, mobile,
            // zipCode, address, city.
            val user = User(email, lastname, firstname, mobile, zipCode, address, city)
            // Overwrites the whole node under users/uid with the form values. The screen is left
            // once the write has succeeded; a failed write keeps it and shows the error. Neither
            // happens once the user has left the screen.
            dbFirebase.child("users").child(firebaseUser.uid).setValue(user).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    (activity as? ActivityMain)?.supportFragmentManager?.popBackStack()
                } else if (view != null) {
                    Timber.d("Write failed ${task.exception}")
                    Toast.makeText(
                        requireContext(),
                        R.string.generic_error_occured,
                        Toast.LENGTH_LONG
                    ).show()

                    requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).revertAnimation()
                }
            }
        }
    }

    private fun validateForm() {

        var validForm = Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.editTextEmail).text).matches()
        validForm = requireView().findViewById<EditText>(R.id.editTextFirstname).text.isNotEmpty() && validForm
        validForm = requireView().findViewById<EditText>(R.id.editTextLastname).text.isNotEmpty() && validForm

        // The dimmed alpha gives a visual cue alongside isEnabled, which is what blocks clicks.
        requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).alpha = if (validForm) 1f else 0.8f
        requireView().findViewById<CircularProgressButton>(R.id.buttonValidate).isEnabled = validForm
    }
}
