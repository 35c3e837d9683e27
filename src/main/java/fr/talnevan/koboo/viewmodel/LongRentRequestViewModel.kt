/*
 * Drives a long-term bike rental request, which becomes either a paid booking or a waiting-list
 * entry, and can create or update the Firebase account and profile first. The view calls
 * initRequestData, then getUserFromFirebaseData to fill the cached profile, then one of the send
 * methods. The public sendBookRequest and registerAndSendBookRequest can pass through
 * updateUserEmailAddress, saveUserDataToFirebase and postToken before reaching the private
 * sendBookRequest that builds the booking. Every outcome is posted to viewState, and Rx
 * subscriptions are collected in oneTimeDisposable until onCleared.
 */
package fr.talnevan.koboo.viewmodel

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.model.ErrorResponse
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.rest.model.PostWaitingUser
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import fr.velnerel.kotlintools.ext.toUnixTimestamp
import fr.velnerel.rxtools.ext.fromIOToMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import timber.log.Timber

/**
 * kobooApi is used only for the waiting-list call; kobooApiLogged carries the push-token and
 * booking calls.
 */
class LongRentRequestViewModel(
    private var kobooApi: KobooApi,
    private var kobooApiLogged: KobooApiLogged
) : ViewModel() {

    /**
     * Receives every loading, result and error state; one booking flow can post WaitingRequest
     * twice, once from each sendBookRequest.
     */
    val viewState: MutableLiveData<ViewState> = MutableLiveData()

    /**
     * Set by initRequestData; while null, both send methods return without posting any state.
     */
    private var longTimeBookRequest: LongTimeBookRequest? = null
    /**
     * Cached profile, filled from the database listener or from the profile just saved; while null
     * the public sendBookRequest does nothing, and once set checkForm stops requiring a password.
     */
    private var user: User? = null

    /**
     * Cleared in onCleared so pending network responses are dropped; Firebase task and database
     * listeners are not part of it.
     */
    protected var oneTimeDisposable = CompositeDisposable()

    /**
     * Holds the profile listener from getUserFromFirebaseData, which removes itself after its
     * first snapshot.
     */
    var listener: ValueEventListener? = null

    sealed class ViewState {
        data class UserInfoLoaded(val user: User?) : ViewState()
        object WaitingRequest : ViewState()
        data class WaitingReservationSend(val response: ResponseWaitingUser) : ViewState()
        /**
         * Carries either the server response for an upfront payment, or, with isPaidMonthly true,
         * the unsent payload so the view can continue the monthly flow itself.
         */
        data class LongBookSend(
            val response: ResponsePostLongBook?,
            val postData: PostLongBookableBook?,
            val isPaidMonthly: Boolean
        ) : ViewState()

        object NetworkError : ViewState()
        data class RequestError(val message: String) : ViewState()
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing here stops subscriptions from posting results once the ViewModel is gone.
        oneTimeDisposable.clear()
    }

    fun initRequestData(longTimeBookRequest: LongTimeBookRequest) {
        this.longTimeBookRequest = longTimeBookRequest
    }

    /**
     * Routes a logged-in user's booking by comparing the form with the cached profile: a new email
     * goes through updateUserEmailAddress, any other changed field through saveUserDataToFirebase,
     * and both of those end in postToken before booking. With nothing changed the booking is sent
     * straight away. If the contract is unchecked or no profile is loaded, it returns without
     * posting any state.
     */
    fun sendBookRequest(
        authFirebase: FirebaseAuth,
        email: String,
        lastname: String,
        firstname: String,
        phone: String,
        zip: String,
        address: String,
        city: String,
        contractChecked: Boolean,
        stripeToken: String
    ) {
        //Check Contract
        if (!contractChecked || user == null) {
            return
        }

        //Display loading
        viewState.postValue(ViewState.WaitingRequest)

        //Check info
        if (user?.email != email) {
            // The saved profile takes its email from the Firebase account rather than from the
            // form, so the account email is changed before the profile is written.
            updateUserEmailAddress(
                authFirebase,
                email,
                firstname,
                lastname,
                phone,
                zip,
                address,
                city,
                stripeToken
            )
        } else if (user?.lastname != lastname ||
            user?.firstname != firstname ||
            user?.mobile != phone ||
            user?.zipCode != zip ||
            user?.address != address ||
            user?.city != city
        ) {
            saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripeToken)
        } else {
            // Example: same email, names, phone and address as the cached profile, so no push
            // token is posted and the booking goes out directly.
            sendBookRequest(contractChecked, stripeToken)
        }
    }

    private fun updateUserEmailAddress(
        authFirebase: FirebaseAuth,
        email: String,
        firstname: String,
        lastname: String,
        phone: String,
        zip: String,
        address: String,
        city: String,
        stripeToken: String
    ) {
        // A failed email update posts RequestError with an empty message, and the profile is not
        // saved.
        authFirebase.currentUser?.updateEmail(email)
            ?.addOnCompleteListener { updateEmailTask ->
                if (updateEmailTask.isSuccessful) {
                    saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripeToken)
                } else {
                    viewState.postValue(ViewState.RequestError(""))
                }
            }
    }

    /**
     * Builds and sends the booking only for requests that are not reservations; reservations
     * belong to sendWaitingListRequest. The guards repeat the public checks because postToken also
     * calls this.
     */
    private fun sendBookRequest(contractChecked: Boolean, stripeToken: String) {
        //Check Contract
        if (longTimeBookRequest == null || longTimeBookRequest?.isReservation == true) {
            return
        }

        // Local non-null copy, so its fields can be read without safe calls below.
        val longTimeBookRequest = longTimeBookRequest ?: return
        if (user == null || !contractChecked) {
            return
        }

        //Display loading
        viewState.postValue(ViewState.WaitingRequest)

        //Send book request
        val duration = this.longTimeBookRequest?.duration?.id ?: ""
        val shopId = this.longTimeBookRequest?.siteId ?: ""
        val startDate = this.longTimeBookRequest?.startDate?.toUnixTimestamp() ?: 0
        // A missing duration or site becomes an empty string and a missing start date becomes 0;
        // the last flag is true only when bikeType equals the ELECTRICAL name.
        val data = PostLongBookableBook(
            shopId,
            startDate,
            duration,
            longTimeBookRequest.isPaiedMonthly,
            stripeToken,
            longTimeBookRequest.bikeType == BikeType.ELECTRICAL.name
        )

        // Monthly payment makes no network call here; the payload is handed to the view through
        // postData.
        if (longTimeBookRequest.isPaiedMonthly) {
            viewState.postValue(ViewState.LongBookSend(response = null, postData = data, isPaidMonthly = true))
        } else {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener({ task ->
                    if (!task.isSuccessful) {
                        viewState.postValue(ViewState.RequestError(task.exception?.message ?: ""))
                        return@addOnCompleteListener
                    }
                    val token = task.result?.token

                    // The booking is chained after the push-token post with flatMap, so it runs
                    // after whatever Result the token call emits, and only the booking's Result
                    // decides the state.
                    val disposable = kobooApiLogged.postPushToken(
                        PostTokenFirebase(token)
                    )
                        .flatMap {
                            kobooApiLogged.postLongBookableBook(data)
                        }
                        .fromIOToMain()
                        .subscribe({
                            // A Result counts as success only with no error and a non-null body.
                            // Example: an HTTP 400 has no error but a null body, so it falls to
                            // RequestError with an empty message; a dropped connection gives an
                            // IOException and NetworkError.
                            if (!it.isError && it.response()?.body() != null) {
                                viewState.postValue(
                                    ViewState.LongBookSend(
                                        response = it.response()!!.body()!!,
                                        postData = null,
                                        isPaidMonthly = false
                                    )
                                )
                            } else {
                                if (it.error() is IOException) {
                                    viewState.postValue(ViewState.NetworkError)
                                } else {
                                    viewState.postValue(ViewState.RequestError(it.error()?.message ?: ""))
                                }
                            }
                        }, {
                            // Reached only when the stream itself fails, not when the Result wraps
                            // an error.
                            viewState.postValue(ViewState.RequestError(it.message ?: ""))
                            Timber.e(it)
                        })
                    // Tying the subscription to oneTimeDisposable lets onCleared cancel it.
                    disposable.addTo(oneTimeDisposable)
                })
        }
    }

    /**
     * Submits a waiting-list entry for reservation requests only, through the API without login.
     * Last name, first name and phone must be non-blank; city is not checked. Response handling
     * matches the booking call.
     */
    fun sendWaitingListRequest(lastname: String, firstname: String, phone: String, city: String) {
        //Check form
        if (longTimeBookRequest == null || longTimeBookRequest?.isReservation == false || !checkWaitingForm(
                lastname,
                firstname,
                phone
            )
        ) {
            return
        }
        val longTimeBookRequest = longTimeBookRequest ?: return


        //Display loading
        viewState.postValue(ViewState.WaitingRequest)

        //Send waiting list request
        val shopId = longTimeBookRequest.siteId ?: ""
        val duration = longTimeBookRequest.duration?.id ?: ""
        val date = longTimeBookRequest.startDate?.toUnixTimestamp() ?: 0
        // Shop and duration go as separate call arguments; the body holds only the person, start
        // date and city.
        val waitingUser = PostWaitingUser(lastname, firstname, phone, date, city)
        val disposable =
            kobooApi.postWaitingUser(shopId, duration, waitingUser)
                .fromIOToMain()
                .subscribe({
                    if (!it.isError && it.response()?.body() != null) {
                        viewState.postValue(ViewState.WaitingReservationSend(it.response()!!.body()!!))
                    } else {
                        if (it.error() is IOException) {
                            viewState.postValue(ViewState.NetworkError)
                        } else {
                            viewState.postValue(ViewState.RequestError(it.error()?.message ?: ""))
                        }
                    }
                }, {
                    viewState.postValue(ViewState.RequestError(it.message ?: ""))
                    Timber.e(it)
                })

        disposable.addTo(oneTimeDisposable)
    }

    /**
     * Validates the form, creates the Firebase account, then continues through
     * saveUserDataToFirebase, postToken and the private sendBookRequest. A failed account creation
     * posts Firebase's message as RequestError.
     */
    fun registerAndSendBookRequest(
        authFirebase: FirebaseAuth,
        email: String,
        password: String,
        confirmPassword: String,
        lastname: String,
        firstname: String,
        phone: String,
        zip: String,
        address: String,
        city: String,
        contractChecked: Boolean,
        stripeToken: String
    ) {
        //Check form
        if (!checkForm(email, password, confirmPassword, lastname, firstname, contractChecked)) {
            return
        }

        //Display loading
        viewState.postValue(ViewState.WaitingRequest)

        //Create user
        authFirebase.createUserWithEmailAndPassword(
            email,
            password
        ).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Timber.d("SUCCESS CREATE FIREBASE")
                saveUserDataToFirebase(authFirebase, firstname, lastname, phone, zip, address, city, stripeToken)
            } else {
                val messageError = task.exception?.message ?: ""
                viewState.postValue(ViewState.RequestError(messageError))
            }
        }
    }

    fun checkWaitingForm(
        lastname: CharSequence,
        firstname: CharSequence,
        phone: CharSequence
    ): Boolean {
        // Uses isNotBlank, so a phone of only spaces fails.
        return phone.isNotBlank() && lastname.isNotBlank() && firstname.isNotBlank()
    }


    fun checkForm(
        email: CharSequence,
        pass: CharSequence,
        confPass: CharSequence,
        lastname: CharSequence,
        firstname: CharSequence,
        contractChecked: Boolean
    ): Boolean {
        // Example: with a profile loaded, an empty password and confirmation still pass as long as
        // email, names and contract are valid; without a profile both must be non-blank and equal.
        return Patterns.EMAIL_ADDRESS.matcher(email)
            .matches() && (pass.isNotBlank() && pass.toString() == confPass.toString() || user != null) && lastname.isNotBlank() && firstname.isNotBlank() && contractChecked
    }

    /**
     * Reads users/<uid> once and caches it in user. A snapshot that does not map to a User leaves
     * user unchanged and posts nothing; with no signed-in account it posts UserInfoLoaded(null) at
     * once. postToken also calls this after a successful token post.
     */
    fun getUserFromFirebaseData(authFirebase: FirebaseAuth) {
        authFirebase.currentUser?.also { firebaseUser ->
            //Get data from firebase
            val dbFirebase = FirebaseDatabase.getInstance().reference
            listener = object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    Timber.d("onCancelled $error")
                    user = null
                    viewState.postValue(ViewState.UserInfoLoaded(null))
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    Timber.d("onDataChange " + snapshot.key + " " + snapshot.value)
                    val snapshotUser = snapshot.getValue(User::class.java)
                    if (snapshotUser != null) {
                        user = snapshotUser
                        viewState.postValue(ViewState.UserInfoLoaded(snapshotUser))
                    }

                    // Removing itself after the first snapshot turns the value listener into a
                    // single read, so later database changes do not overwrite user.
                    dbFirebase.child("users")
                        .child(firebaseUser.uid)
                        .removeEventListener(this)
                }
            }

            dbFirebase.child("users")
                .child(firebaseUser.uid)
                .addValueEventListener(listener!!)
        } ?: run {
            user = null
            viewState.postValue(ViewState.UserInfoLoaded(null))
        }
    }

    //MARK: Save user data
    private fun saveUserDataToFirebase(
        authFirebase: FirebaseAuth,
        firstname: String,
        lastname: String,
        phone: String,
        zip: String,
        address: String,
        city: String,
        stripeToken: String
    ) {
        authFirebase.currentUser?.also { firebaseUser ->
            //Get data from firebase
            val dbFirebase = FirebaseDatabase.getInstance().reference
            // This listener on the database root only logs, and removes itself after the first
            // snapshot so that it neither follows the whole database nor keeps this ViewModel.
            dbFirebase.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    Timber.d("onCancelled $error")
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    Timber.d("onDataChange " + snapshot.key + " " + snapshot.value)
                    dbFirebase.removeEventListener(this)
                }
            })

            // Uses the account's email, so the profile follows the email update done earlier.
            val post = User(
                firebaseUser.email,
                lastname,
                firstname,
                phone,
                zip,
                address,
                city
            )
            // The saved profile is the user from now on, so the booking that follows postToken is
            // sent without waiting for the profile to load again.
            user = post

            // Neither write is awaited; postToken starts straight away and does not depend on
            // their outcome.
            dbFirebase.child("users")
                .child(firebaseUser.uid)
                .setValue(post)
            dbFirebase.child("roles")
                .child(firebaseUser.uid)
                .setValue(0)

            // With no signed-in account nothing is written and postToken is not reached.
            postToken(authFirebase, stripeToken)
        }
    }

    //MARK: Send push token
    private fun postToken(authFirebase: FirebaseAuth, stripeToken: String) {
        val fbUser = authFirebase.currentUser
        if (fbUser == null) {
            // Returns silently, leaving WaitingRequest as the last posted state.
            return
        }

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener({ task ->
                if (!task.isSuccessful) {
                    viewState.postValue(ViewState.RequestError(task.exception?.message ?: ""))
                    return@addOnCompleteListener
                }
                oneTimeDisposable.add(
                    kobooApiLogged.postPushToken(PostTokenFirebase(task.result?.token))
                        .fromIOToMain()
                        .subscribe({ response ->
                            when {
                                response.response()?.isSuccessful == true || response.response()
                                    ?.code() == HttpURLConnection.HTTP_CONFLICT -> {
                                    getUserFromFirebaseData(authFirebase)
                                    sendBookRequest(contractChecked = true, stripeToken = stripeToken)
                                }
                                else -> {
                                    // Signing out comes before the error is posted, so the view
                                    // sees a signed-out account when it handles the error.
                                    authFirebase.signOut()

                                    if (response.error() != null) {
                                        Timber.e(response.error())
                                    }

                                    if (response.error() is IOException) {
                                        viewState.postValue(ViewState.NetworkError)
                                    } else {
                                        val error = getError(response)
                                        viewState.postValue(ViewState.RequestError(error))
                                    }
                                }
                            }
                        }, {
                            Timber.e(it)

                            viewState.postValue(ViewState.RequestError(it.message ?: ""))
                        })
                )
            })
    }

    /**
     * Builds a message from the error body parsed as JSON into ErrorResponse, falling back to an
     * empty text if the body is missing, unparsable or has no message, and appends the HTTP code.
     */
    private fun getError(result: Result<ResponseBody>): String {
        if (result.error() != null) {
            Timber.e(result.error())
        }

        val error = try {
            val body = result.response()?.errorBody()?.string()
            if (body != null) {
                GsonBuilder().create()
                    .fromJson(body, ErrorResponse::class.java)
                    .message ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }

        // Example: an error body with message "Bad date" on a 400 gives "Bad date (400)"; with no
        // response at all the result is " ()".
        return "$error (${result.response()?.code() ?: ""})"
    }
}
