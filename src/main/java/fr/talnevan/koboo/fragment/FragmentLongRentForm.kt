/*
 * Shows a form for a long-term rental request that arrives as a LongTimeBookRequest argument. The
 * request's isReservation flag picks the mode: a short waiting-list form (names, phone, city) or a
 * full rental form with account fields, contract acceptance and a price reminder.
 * onActivityCreated builds the view model, observes its view state, sets up the fields, title and
 * button from the argument, then asks for the user behind authFirebase. The resulting
 * UserInfoLoaded state either prefills the form or, in rental mode, turns it into a registration
 * form. Button clicks pass the field texts to the view model, and each state it emits animates the
 * button, opens the card screen through ActivityMain, shows a dialog or reports an error.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.UnderlineSpan
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.binaryfork.spanny.Spanny
import com.github.salomonbrys.kodein.instance
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.jakewharton.rxbinding2.widget.textChanges

import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityLogin
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.dialog.DialogWaitingUserSend
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.centToEuroPrice
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.DurationUnit
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.viewmodel.LongRentRequestViewModel
import fr.velnerel.kotlintools.ext.applicationContext
import fr.velnerel.kotlintools.ext.getColorCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.snackbar
import fr.velnerel.rxtools.ext.fromIOToMain

import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.functions.Function6
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_long_rent_form.*
import timber.log.Timber

/**
 * Must be created through getInstance; without the request argument displayFragmentArgs sets up no
 * fields, title or button.
 */
class FragmentLongRentForm : AbstractFragmentLogged() {
    companion object {
        /**
         * Request code for the ActivityLogin screen opened from alreadyRegister; onActivityResult
         * matches on it to reload the user.
         */
        const val REQUEST_LOGIN = 2749
        private const val REQUEST_KEY = "request"
        /**
         * Stores the request as a Parcelable under REQUEST_KEY, which displayFragmentArgs reads
         * back once the activity is created.
         */
        fun getInstance(longTimeRentRequest: LongTimeBookRequest): FragmentLongRentForm {
            val fragment = FragmentLongRentForm()
            val bundle = Bundle()
            bundle.putParcelable(REQUEST_KEY, longTimeRentRequest)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in onActivityCreated; the observers and click listeners that use it are all
     * installed after that assignment.
     */
    private lateinit var viewModel: LongRentRequestViewModel

    /**
     * Stays true until displayFragmentArgs copies request.isReservation, and every display method
     * branches on it, so it must be set before any of them runs.
     */
    private var isReservation = true
    private val factory by kodeinInjector.instance<ViewModelFactory>()
    /**
     * Named "stripetoken" binding, passed to the view model on rental sends and to
     * goToBankCardList for non-monthly payments.
     */
    private val stripeToken by kodeinInjector.instance<String>("stripetoken")


    override fun getLayoutId() = R.layout.fragment_long_rent_form

    /**
     * Observation is registered before displayFragmentArgs and getUserFromFirebaseData, the calls
     * that lead to new states. The request data is handed to the view model before the user lookup
     * starts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this, factory).get(LongRentRequestViewModel::class.java)
        observeViewState()
        displayFragmentArgs()
        viewModel.getUserFromFirebaseData(authFirebase)
        // Any emission of the waiting-user dialog event, delivered on the main thread, finishes
        // the host activity; the subscription ends with oneTimeDisposable.
        Events.dialogWaitingUserEvent.obs.fromIOToMain().subscribe {
            activity?.finish()
        }.addTo(oneTimeDisposable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful login fetches the user again, giving a new UserInfoLoaded state that
        // prefills the form; a cancelled login leaves the form as it is.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            viewModel.getUserFromFirebaseData(authFirebase)
        }
    }

    /**
     * Sets the initial title for the mode; displayLoggedUserInfo may replace it once the user is
     * known.
     */
    private fun displayTitle() {
        if (isReservation) {
            title.text = SpanTextUtils.getSpanForTextAndColor(
                getString(R.string.long_time_rental_form_title_waiting_list),
                requireContext().getColorCompat(
                    R.color.koboo_primary
                )
            )
        } else {
            title.text = SpanTextUtils.getSpanForTextAndColor(
                getString(R.string.long_time_rental_form_title_reservation),
                requireContext().getColorCompat(
                    R.color.koboo_primary
                )
            )
        }
    }

    private fun displayButton() {
        // In waiting-list mode the click sends only the four contact fields. In rental mode only
        // the label is set here, and displayLoggedUserInfo installs the click listener once it
        // knows whether a user is logged in.
        if (isReservation) {
            sendRequestButton.text = getString(R.string.form_validate_reservation)
            sendRequestButton.setOnClickListener {
                viewModel.sendWaitingListRequest(
                    userLastName.text.toString(),
                    userFirstName.text.toString(),
                    userPhoneNumber.text.toString(),
                    userCityName.text.toString()
                )
            }
            // combineLatest emits only after all three text streams have emitted, and RxBinding's
            // textChanges emits the current text on subscribe, so the button state is computed at
            // once. City does not take part in the check.
            oneTimeDisposable.add(Observable.combineLatest(userLastName.textChanges(), userFirstName.textChanges(), userPhoneNumber.textChanges(), Function3 { lastname: CharSequence, firstname: CharSequence, phone: CharSequence ->
                viewModel.checkWaitingForm(lastname, firstname, phone)
            }).subscribe { valid ->
                sendRequestButton.isEnabled = valid
            })
        } else {
            sendRequestButton.text = getString(R.string.form_validate_rent)
        }
    }

    private fun displayFragmentArgs() {
        // If the argument is missing nothing below runs. initRequestData comes first so the view
        // model holds the request before any send, and isReservation is set before the methods
        // that read it.
        arguments?.getParcelable<LongTimeBookRequest>(REQUEST_KEY)?.also { request ->
            viewModel.initRequestData(request)
            isReservation = request.isReservation
            initForm()
            displayTitle()
            displayButton()
            displayContractText(request)
            displayRentMessage(request)
        }
    }

    private fun observeViewState() {
        // Bound to viewLifecycleOwner, so states stop arriving once the view is destroyed. The
        // progress animation started on WaitingRequest is reverted by every other state, either
        // here or inside the handler method.
        viewModel.viewState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LongRentRequestViewModel.ViewState.WaitingRequest -> {
                    sendRequestButton.startAnimation()
                }
                is LongRentRequestViewModel.ViewState.WaitingReservationSend -> {
                    diplayWaitingUserResponse(it.response)
                }
                is LongRentRequestViewModel.ViewState.UserInfoLoaded -> {
                    displayLoggedUserInfo(it.user)
                }
                is LongRentRequestViewModel.ViewState.LongBookSend -> {
                    onLongBookSend(it.response, it.postData, it.isPaidMonthly)
                }
                is LongRentRequestViewModel.ViewState.RequestError -> {
                    sendRequestButton.revertAnimation()
                    showError(it.message)
                }
                is LongRentRequestViewModel.ViewState.NetworkError -> {
                    sendRequestButton.revertAnimation()
                    snackbar(getString(R.string.error_network), Snackbar.LENGTH_LONG)
                }
            }
        })
    }

    /**
     * Both branches assume the host is ActivityMain. If the needed object is null only the
     * animation is reverted. For monthly payment the site comes from the posted data and the card
     * screen gets an empty book id, no client secret, a count of 1, the post's own stripe_token
     * and the post data itself. Otherwise the created book supplies its id, client_secret and
     * nb_bikes, with the injected stripeToken.
     */
    private fun onLongBookSend(
        response: ResponsePostLongBook?,
        postData: PostLongBookableBook?,
        isPaidMonthly: Boolean
    ) {
        sendRequestButton.revertAnimation()
        if (isPaidMonthly) {
            postData?.also { bookData ->
                val site = realm!!.where(Site::class.java).findAll().find { site ->
                    site.id == bookData.site_id
                }
                (activity as ActivityMain).goToBankCardList(
                    "",
                    null,
                    null,
                    1,
                    site?.id ?: "",
                    bookData.stripe_token,
                    site?.siteType,
                    bookData
                )
            }
        } else {
            response?.also { book ->
                val site = realm!!.where(Site::class.java).findAll().find { site ->
                    site.id == book.book.site_id
                }
                (activity as ActivityMain).goToBankCardList(
                    book.book.id,
                    null,
                    book.client_secret,
                    book.book.nb_bikes,
                    site?.id ?: "",
                    stripeToken,
                    site?.siteType
                )
            }
        }
    }

    /**
     * In rental mode, text between the h markers is made bold and underlined. In waiting-list mode
     * the hidden contract checkbox is simply ticked.
     */
    private fun displayContractText(bookRequest: LongTimeBookRequest) {
        if (!isReservation) {
            // Parts wrapped in &lt;h> ... &lt;/h> are shown bold and underlined
            val contractTextString = getString(R.string.form_contract_message).split("&lt;h>")

            // The span is built on the text with both markers stripped ("Read terms now"), so each
            // heading is found again by its plain text.
            val contractSpan =
                Spanny(getString(R.string.form_contract_message).replace("&lt;h>", "").replace("&lt;/h>", ""))
            // Splitting each later element on the closing marker leaves the heading text in
            // subList[0], e.g. "terms"; empty headings are skipped.
            for (i: Int in 1 until contractTextString.size) {
                val subList = contractTextString[i].split("&lt;/h>")

                if (subList[0].isNotEmpty()) {
                    contractSpan.findAndSpan(subList[0]) {
                        CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_bold))
                    }
                    contractSpan.findAndSpan(subList[0]) {
                        UnderlineSpan()
                    }
                }
            }
            contractText.text = contractSpan
            // RealmResults.asFlowable emits the current results on subscribe and again on each
            // change, and every emission looks up the request's site again. No click listener is
            // set when the site or its location_contract is missing; errors are only logged.
            realm!!.where(Site::class.java).findAll().asFlowable().subscribe({
                val url = it.find { site ->
                    site.id == bookRequest.siteId
                }?.location_contract

                url?.also { uri ->
                    contractText.setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(uri)
                        })
                    }
                }
            }, {
                Timber.e(it)
            }).addTo(oneTimeDisposable)
        } else {
            contractCheckbox.isChecked = true
        }
    }

    /**
     * In waiting-list mode the reminder is hidden. In rental mode it is filled only when both a
     * duration and a price exist, otherwise the layout's own text stays.
     */
    private fun displayRentMessage(bookRequest: LongTimeBookRequest) {
        if (isReservation) {
            reservationText.gone()
        } else {
            bookRequest.duration?.also { duration ->
                if (bookRequest.isPaiedMonthly) {
                    bookRequest.price(true)?.let { price ->
                        reservationText.text = SpanTextUtils.getSpanForTextAndColor(
                            getString(
                                R.string.form_reminder, getString(R.string.form_payment_price_multiply,
                                    duration.monthCount().toString(),
                                    getString(R.string.container_price_cents_format, price.centToEuroPrice())),
                                "${duration.count} ${requireContext().getString(
                                    DurationUnit.getStringToDisplay(
                                        duration.count,
                                        duration.type ?: ""
                                    )
                                )}"
                            ),
                            requireContext().getColorCompat(R.color.koboo_primary)
                        )
                    }
                } else {
                    bookRequest.price(false)?.also { price ->
                        reservationText.text = SpanTextUtils.getSpanForTextAndColor(
                            getString(
                                R.string.form_reminder,
                                getString(R.string.container_price_cents_format, price.centToEuroPrice()),
                                "${duration.count} ${requireContext().getString(
                                    DurationUnit.getStringToDisplay(
                                        duration.count,
                                        duration.type ?: ""
                                    )
                                )}"
                            ),
                            requireContext().getColorCompat(R.color.koboo_primary)
                        )
                    }
                }
            }
        }
    }

    /**
     * A null user changes the form only in rental mode, where it becomes a registration form; a
     * waiting-list form just stays empty. A non-null user prefills the contact fields in both
     * modes.
     */
    private fun displayLoggedUserInfo(user: User?) {
        if (user == null) {
            if (!isReservation) {
                title.text = SpanTextUtils.getSpanForTextAndColor(
                    getString(R.string.long_time_rental_form_title_register),
                    requireContext().getColorCompat(
                        R.color.koboo_primary
                    )
                )
                sendRequestButton.text = getString(R.string.form_validate_registration)
                // setOnClickListener replaces any listener set earlier, so a later UserInfoLoaded
                // state decides what the button sends.
                sendRequestButton.setOnClickListener {
                    viewModel.registerAndSendBookRequest(
                        authFirebase,
                        userMail.text.toString(),
                        userPassword.text.toString(),
                        userConfirmPassword.text.toString(),
                        userLastName.text.toString(),
                        userFirstName.text.toString(),
                        userPhoneNumber.text.toString(),
                        userZipCodeName.text.toString(),
                        userAddressName.text.toString(),
                        userCityName.text.toString(),
                        contractCheckbox.isChecked,
                        stripeToken
                    )
                }
                // The whole label is underlined, since the text searched for is the full string.
                alreadyRegister.text =
                    Spanny(getString(R.string.long_time_rental_form_already_register)).findAndSpan(
                        getString(R.string.long_time_rental_form_already_register)
                    ) {
                        UnderlineSpan()
                    }
                alreadyRegister.setOnClickListener {
                    // The result comes back to onActivityResult under REQUEST_LOGIN.
                    startActivityForResult(Intent(context, ActivityLogin::class.java), REQUEST_LOGIN)
                }

                // Enabled state follows checkForm over mail, both passwords, both names and the
                // contract checkbox; phone, zip code, address and city are not part of the check.
                oneTimeDisposable.add(
                    Observable.combineLatest(
                        userMail.textChanges(),
                        userPassword.textChanges(),
                        userConfirmPassword.textChanges(),
                        userLastName.textChanges(),
                        userFirstName.textChanges(),
                        contractCheckbox.checkedChanges(),
                        Function6 { mail: CharSequence, pass: CharSequence, confPass: CharSequence, lastname: CharSequence, firstname: CharSequence, contractValide: Boolean ->
                            viewModel.checkForm(
                                mail,
                                pass,
                                confPass,
                                lastname,
                                firstname,
                                contractValide
                            )
                        }).subscribe { valid ->
                        sendRequestButton.isEnabled = valid
                    })
            }
        } else {
            // These four fields exist in both modes; the rest are filled only for the rental form.
            userFirstName.setText(user.firstname)
            userLastName.setText(user.lastname)
            userPhoneNumber.setText(user.mobile)
            userCityName.setText(user.city)
            if (!isReservation) {
                userZipCodeName.setText(user.zipCode)
                userMail.setText(user.email)
                userAddressName.setText(user.address)
                // The account fields are hidden for a known user, and the title and label switch
                // from registration to reservation.
                userPassword.gone()
                userConfirmPassword.gone()
                needRegistration.gone()
                alreadyRegister.gone()
                title.text = SpanTextUtils.getSpanForTextAndColor(
                    getString(R.string.long_time_rental_form_title_reservation),
                    requireContext().getColorCompat(
                        R.color.koboo_primary
                    )
                )
                sendRequestButton.text = getString(R.string.form_validate_rent)
                sendRequestButton.setOnClickListener {
                    // Unlike registerAndSendBookRequest, no password fields are sent, only the
                    // contact fields, the contract choice and the stripe token.
                    viewModel.sendBookRequest(
                        authFirebase,
                        userMail.text.toString(),
                        userLastName.text.toString(),
                        userFirstName.text.toString(),
                        userPhoneNumber.text.toString(),
                        userZipCodeName.text.toString(),
                        userAddressName.text.toString(),
                        userCityName.text.toString(),
                        contractCheckbox.isChecked,
                        stripeToken
                    )
                }
                // The password fields are hidden for a logged-in user, but their text changes
                // still feed checkForm, which passes over them once the view model holds the
                // loaded user.
                oneTimeDisposable.add(
                    Observable.combineLatest(
                        userMail.textChanges(),
                        userPassword.textChanges(),
                        userConfirmPassword.textChanges(),
                        userLastName.textChanges(),
                        userFirstName.textChanges(),
                        contractCheckbox.checkedChanges(),
                        Function6 { mail: CharSequence, pass: CharSequence, confPass: CharSequence, lastname: CharSequence, firstname: CharSequence, contractValide: Boolean ->
                            viewModel.checkForm(
                                mail,
                                pass,
                                confPass,
                                lastname,
                                firstname,
                                contractValide
                            )
                        }).subscribe { valid ->
                        sendRequestButton.isEnabled = valid
                    })
            }
        }
    }

    /**
     * The dialog is added only for a non-null response. commitAllowingStateLoss lets the commit
     * run even after the fragment's state has been saved.
     */
    private fun diplayWaitingUserResponse(response: ResponseWaitingUser?) {
        sendRequestButton.revertAnimation()
        response?.also {
            childFragmentManager.beginTransaction()
                .add(DialogWaitingUserSend(), "dialog_waiting_user_send")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Fields are hidden only in waiting-list mode; the rental form keeps the layout's default
     * visibility.
     */
    private fun initForm() {
        if (isReservation) {
            userZipCodeName.gone()
            userMail.gone()
            userAddressName.gone()
            contractCheckbox.gone()
            userPassword.gone()
            userConfirmPassword.gone()
            needRegistration.gone()
            alreadyRegister.gone()
        }
    }

    private fun showError(error: String) {
        // Uses the application context, so the toast does not depend on the fragment staying
        // attached; the text reads "<generic error> : <message>".
        Toast.makeText(applicationContext, String.format("%s : %s", getString(R.string.error_generic), error), Toast.LENGTH_LONG).show()
    }

}
