/*
 * Holds the profile values a subclass collects, and after Firebase sign-in writes them to the
 * Realtime Database. The profile goes under users/<uid> and a role of 0 under roles/<uid>. It then
 * fetches the Firebase instance ID token and posts it to the logged-in API. A 2xx or HTTP 409
 * reply finishes the host activity with RESULT_OK. Token or API failures sign the user out, show a
 * toast or a network snackbar, and call onErrorToken so the subclass can react.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.snackbar
import fr.velnerel.rxtools.ext.fromIOToMain

import java.io.IOException
import java.net.HttpURLConnection

import timber.log.Timber

abstract class AbstractFragmentLoginRegisterFacebook : AbstractFragmentLogged() {


    var email = ""
    var password = ""

    var firstname = ""
    var lastname = ""
    var phone = ""
    var zip = ""
    var address = ""
    var city = ""


    protected fun saveUserDataToFirebase() {
        val firebaseUser = authFirebase.currentUser
        // With no signed-in Firebase user, nothing is written and no token is posted.
        if (firebaseUser != null) {
            val databaseReference = FirebaseDatabase.getInstance().reference
            // This listener on the database root only logs, and the writes below do not depend on
            // it.
            databaseReference.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Timber.d("onCancelled $databaseError")
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Timber.d("onDataChange ${dataSnapshot.key} ${dataSnapshot.value}")
                }
            })
            // The email comes from the Firebase account, not from the email field of this class.
            val user = User(firebaseUser.email, lastname, firstname, phone, zip, address, city)
            databaseReference.child("users").child(firebaseUser.uid).setValue(user)
            databaseReference.child("roles").child(firebaseUser.uid).setValue(0)
            // postToken starts without waiting for the two setValue calls to complete.
            postToken()
        }
    }

    protected fun postToken() {
        // Without a current user this returns silently, so neither the activity result nor
        // onErrorToken is reached.
        if (authFirebase.currentUser != null) {
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener { task ->
                        // With no token to post, this is a failed post: the user is signed out and
                        // the error shown.
                        if (!task.isSuccessful) {
                            authFirebase.signOut()
                            showErrorPostToken(task.exception?.message ?: "")
                            onErrorToken()
                            return@addOnCompleteListener
                        }
                        // A missing result gives a null token, which is still posted.
                        val token = task.result?.token
                        val postTokenFirebase = PostTokenFirebase(token)

                        // The response arrives wrapped in a Result, so HTTP errors reach the first
                        // lambda rather than the error lambda.
                        oneTimeDisposable.add(kobooApiLogged.postPushToken(postTokenFirebase)
                                .fromIOToMain()
                                .subscribe({ result ->
                                    if (result.response()?.isSuccessful == true
                                            || result.response()?.code() == HttpURLConnection.HTTP_CONFLICT) {
                                        // A 409 is handled exactly like any successful response.
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    } else {
                                        authFirebase.signOut()
                                        result.error()?.run { Timber.e(this) }
                                        // I/O failures show the network snackbar, and other
                                        // failures show the message parsed from the error body by
                                        // getError.
                                        if (result.error() is IOException) {
                                            snackbar(getString(R.string.error_network), Snackbar.LENGTH_LONG)
                                        } else {
                                            showErrorPostToken(getError(result))
                                        }
                                        onErrorToken()
                                    }
                                }, {
                                    // A stream-level error only shows the toast, with no sign-out
                                    // and no onErrorToken call.
                                    showErrorPostToken(it.message ?: "")
                                }))

                    }
        }
    }

    abstract fun onErrorToken()

    private fun showErrorPostToken(error: String) {
        // This gives, for example, "<generic error text> : <message>", and only the generic text
        // when the message is empty.
        val errorMessage = String.format("%s : %s", getString(R.string.error_generic), error)
        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
    }
}
