/*
 * Shows the signed-in user's profile. On each resume it either reads the user's record once from
 * the Firebase Realtime Database under users/<uid> and sets up logout, or opens the login/register
 * activity when nobody is signed in. A successful login reloads the profile, and any other login
 * result pops this fragment off the back stack. Logout gets the Firebase instance token and asks
 * the API to delete it as a push token. Only on success or a 409 conflict does it sign out, clear
 * cached Rent and BookableBook rows from Realm and pop the fragment; other failures hide the
 * loading overlay and report the error.
 */
package fr.talnevan.koboo.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.salomonbrys.kodein.instance
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId

import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.model.BookableBook
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.snackbar
import fr.velnerel.rxtools.ext.fromIOToMain

import java.io.IOException
import java.net.HttpURLConnection

import kotlinx.android.synthetic.main.fragment_profile.*

import timber.log.Timber

class FragmentProfile : AbstractFragmentLogged() {

    companion object {
        /**
         * Request code that matches the login activity's result in onActivityResult.
         */
        const val REQUEST_LOGIN = 2749
    }

    /**
     * Stripe token from Kodein under the "stripetoken" tag, passed on to the credit-card list
     * screen.
     */
    private val stripeToken: String by kodeinInjector.instance<String>("stripetoken")

    override fun getLayoutId(): Int {
        return R.layout.fragment_profile
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Opens the card list in the host ActivityMain, titled with the payments string and given
        // the injected Stripe token.
        textViewMyPaymentMethods.setOnClickListener {
            (activity as ActivityMain).showFragmentWithTitle( FragmentListCreditCards.newInstance(0,""
                ,true, stripeToken), getString(R.string.profile_user_payments))
        }

    }

    /**
     * Keeps the current listener referenced; the listener removes itself from users/<uid> after
     * its first snapshot.
     */
    var listener: ValueEventListener? = null

    private fun getUserFromFirebaseData() {
        val currentUser = authFirebase.currentUser

        if (currentUser != null) {
            val ref = FirebaseDatabase.getInstance().reference
            listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Timber.d("onDataChange ${dataSnapshot.key} ${dataSnapshot.value}")
                    // A missing record or one that can't map to User gives null, and the views are
                    // left unchanged.
                    val user = dataSnapshot.getValue(User::class.java)
                    user?.let {
                        displayUserInfo(it)
                    }
                    // Only the first snapshot is needed
                    ref.child("users").child(currentUser.uid).removeEventListener(this)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Timber.d("onCancelled $databaseError")
                }
            }

            // Firebase delivers the current value first, and onDataChange then detaches, so this
            // works as a single read of the user node.
            ref.child("users").child(currentUser.uid).addValueEventListener(listener!!)

        }

    }

    internal fun displayUserInfo(user: User) {
        // Null-aware view access because the database callback can arrive after the view is gone;
        // the click handler captures this snapshot of the user.
        textViewMyInformation?.setOnClickListener {
            (activity as? ActivityMain)?.showFragmentWithTitle(
                FragmentMyInformation.getInstance(user),
                getString(R.string.profile_user_infos)
            )
        }
        // Missing name parts become empty strings, so a user with neither name shows a single
        // space.
        textViewUserName?.text = "${user.firstname ?: ""} ${user.lastname ?: ""}"
    }

    /**
     * Runs on every resume, so the profile is reloaded each time the fragment becomes visible. A
     * cancelled login has popped the profile by then: the resumed activity runs the pending pop
     * before it resumes its fragments.
     */
    private fun setLogText() {
        if (isAlive) {

            if (authFirebase.currentUser != null) {
                getUserFromFirebaseData()
                textViewLog.setText(R.string.menu_logout)
                textViewLog.setOnClickListener {
                    // Shows the overlay without its progress bar while logout runs; the failure
                    // paths in disconnect hide it again.
                    viewLoading.show()
                    progressbarLoading.hide()
                    disconnect()
                }
            } else {
                // The outcome comes back through onActivityResult under REQUEST_LOGIN.
                startActivityForResult(
                    Intent(context, ActivityLoginOrRegister::class.java),
                    REQUEST_LOGIN
                )

            }
        }
    }

    override fun onResume() {
        super.onResume()
        setLogText()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // A user is now signed in, so this pass loads the profile and sets up logout.
                setLogText()
            } else {
                (activity as ActivityMain).supportFragmentManager.popBackStack()
            }
        }

    }


    private fun disconnect() {
        if (authFirebase.currentUser != null) {
            // If the token task fails, the token is null and the delete request is still sent with
            // it.
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    val result = if (task.isSuccessful) task.result else null
                    val token = result?.token

                    val postTokenFirebase = PostTokenFirebase(token)
                    oneTimeDisposable.add(kobooApiLogged.deletePushToken(postTokenFirebase).fromIOToMain().subscribe({
                        // A conflict means the token is already gone on the server side
                        if (it.response()?.isSuccessful == true || it.response()?.code() == HttpURLConnection.HTTP_CONFLICT) {
                            // Sign-out waits for the server-side deletion, so a failed request
                            // leaves the user signed in and able to retry.
                            authFirebase.signOut()
                            // Both tables are cleared in one transaction, so no cached rentals or
                            // books remain after sign-out.
                            realm!!.executeTransaction {
                                it.where(Rent::class.java).findAll().deleteAllFromRealm()
                                it.where(BookableBook::class.java).findAll().deleteAllFromRealm()
                            }

                            (activity as ActivityMain).supportFragmentManager.popBackStack()
                        } else {
                            viewLoading.hide()
                            if (it.error() != null) {
                                Timber.e(it.error())
                            }
                            // An IOException in the result means the request never got a response,
                            // so a network message is shown instead of a parsed server error.
                            if (it.error() is IOException) {
                                snackbar(getString(R.string.error_network), Snackbar.LENGTH_LONG)
                            } else {
                                showErrorPostToken(getError(it))
                            }
                        }
                    }, {
                        // Errors raised by the stream itself land here; a null message leaves an
                        // empty detail after the prefix.
                        viewLoading.hide()
                        showErrorPostToken(it.message ?: "")
                    }))
                })
        }
    }

    private fun showErrorPostToken(error: String) {
        // Produces "<generic error> : <detail>".
        val text = String.format("%s : %s", getString(R.string.error_generic), error)
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    protected fun deleteToken() {

    }


}
