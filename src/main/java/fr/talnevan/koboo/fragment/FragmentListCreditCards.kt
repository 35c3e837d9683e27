/*
 * Lists the customer's saved Stripe cards, lets the user add or delete cards, and either returns a
 * chosen card to the calling activity or confirms a payment with it. On start a CustomerSession is
 * created with EphemeralKeyProvideKoboo; when that provider reports success, the card list is
 * fetched and handed to initAdapter, which fills the recycler view or shows the empty stub. New
 * card data comes back from ActivityCardEdit through onActivityResult and becomes a token, then a
 * source, which is attached to the customer before the session is restarted and the list reloaded.
 * Selecting a card switches the floating button to a done action, and payment confirmation results
 * come back through onActivityResult. The flags addingCard and is3dSecure make initAdapter ignore
 * list results while a card is being added or after payment succeeded.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.StripeError
import com.stripe.android.exception.CardException
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.StripePaymentSource
import com.stripe.android.model.Token
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityCardEdit
import fr.talnevan.koboo.adapter.AdapterHF
import fr.talnevan.koboo.adapter.AdapterListCreditCards
import fr.talnevan.koboo.adapter.OnItemDeleteListener
import fr.talnevan.koboo.adapter.OnItemSelectListener
import fr.talnevan.koboo.ext.getErrorMessage
import fr.talnevan.koboo.ext.getFullErrorMessage
import fr.talnevan.koboo.stripe.EphemeralKeyProvideKoboo
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.velnerel.kotlintools.ext.getDrawableCompat
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.hide
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.snackbar
import kotlinx.android.synthetic.main.fragment_list_credits_cards.*
import timber.log.Timber
import java.net.HttpURLConnection

class FragmentListCreditCards : AbstractFragmentRenting(), OnItemSelectListener<PaymentMethod>, OnItemDeleteListener<PaymentMethod> {

    /**
     * Inflated lazily from stubEmpty the first time the list is empty and kept so later calls
     * reuse it; onDestroyView clears it so a new view hierarchy inflates its own copy.
     */
    private var emptyView: View? = null
    /**
     * Set true only when a confirmed payment finishes with outcome 1, so list results arriving
     * while the activity closes do not rebuild the adapter; every other payment result puts it
     * back to false.
     */
    private var is3dSecure = false
    /**
     * While true, onStart skips its loading text and initAdapter drops list results; see addCard
     * for where it is set and cleared.
     */
    private var addingCard = false

    /**
     * Built in onActivityCreated; addCard, fabListenerDone and the payment branch of
     * onActivityResult all need it, so they must not run before that.
     */
    internal lateinit var stripe: Stripe

    companion object {
        /**
         * Request code for ActivityCardEdit; onActivityResult sends every other request code to
         * Stripe's payment result handler.
         */
        const val ADD_CARD = 1

        /**
         * @param nbBikes Number of bikes required, for rental parameters
         * @param bookId ID of the bike we want to book
         * @param fromMenu Boolean if we are adding a creditCard from the menu, so no rental required.
         * @param stripeToken token stripe key
         */
        fun newInstance(nbBikes: Int, bookId: String, fromMenu: Boolean, stripeToken: String) = FragmentListCreditCards().apply {
            // These keys are read back from arguments by onActivityCreated, initCustomerSession
            // and isFromMenu; ARG_ID_CLIENT_SECRET, read by onActivityCreated and fabListenerDone,
            // is not set here.
            arguments = Bundle().also {
                it.putInt("ARG_NB_BIKES", nbBikes)
                it.putString("ARG_ID_BOOK", bookId)
                it.putBoolean("ARG_FROM_MENU", fromMenu)
                it.putString("ARG_STRIPE_TOKEN", stripeToken)
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The publishable key comes from the same argument that initCustomerSession passes to
        // PaymentConfiguration.
        stripe = Stripe(requireContext(), arguments?.getString("ARG_STRIPE_TOKEN") ?: "")
        // Only in menu mode is the add action installed on the button up front; in rental mode the
        // button has no click action until a card is selected or cleared.
        if (isFromMenu().not()) {
            (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.rent_title)
        } else {
            fabListenerAdd()
        }

        recyclerViewCards.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        recyclerViewCards.addItemDecoration(dividerItemDecoration)

        // The button starts with the add icon; onItemSelect and onItemClear swap it later.
        val drawable = context?.getDrawableCompat(R.drawable.add)
        floatingActionButton.setImageDrawable(drawable)
        // Without a client secret the fragment cannot confirm a payment, so the base class's
        // canCancelRent is turned off.
        if (arguments?.getString("ARG_ID_CLIENT_SECRET") == null) {
            canCancelRent = false
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_list_credits_cards
    }

    override fun onStart() {
        super.onStart()
        // The session is recreated on every start, and its provider callback triggers the card
        // list fetch.
        initCustomerSession()
        // When returning from ActivityCardEdit, addCard has already shown the loading screen, so
        // the account-loading text is not set again.
        if (!addingCard) {
            showLoadingAccount()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the session created in onStart, so nothing of this customer outlives the
        // fragment.
        CustomerSession.endCustomerSession()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        emptyView = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled or empty result from ActivityCardEdit carries no data and is ignored.
            ADD_CARD -> if (data != null) {
                handleAddCardActivityResult(data)
            }
            else -> {
                if (data != null) {
                    // Results of stripe.confirmPayment started in fabListenerDone arrive here, and
                    // the callback routes them to the success or error handler.
                    stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
                        override fun onSuccess(result: PaymentIntentResult) {
                            handlePaymentSuccess(result)
                        }

                        override fun onError(e: Exception) {
                            handlePaymentError(e)
                        }
                    })
                }
            }
        }
    }

    /**
     * Check that everything required is here, if so, add new card
     */
    private fun handleAddCardActivityResult(data: Intent) {
        val cardCvv = data.getStringExtra("card_cvv")
        val cardHolder = data.getStringExtra("card_holder_name")
        val cardExpiry = data.getStringExtra("card_expiry")
        val cardNumber = data.getStringExtra("card_number")
        // The card is added only if all four fields are present and non-blank; otherwise the
        // result is silently dropped and the list stays as it was.
        if (!cardNumber.isNullOrBlank() && !cardExpiry.isNullOrBlank() && !cardCvv.isNullOrBlank() && !cardHolder.isNullOrBlank()) {
            addCard(cardNumber, cardExpiry, cardCvv, cardHolder)
        }
    }

    private fun handlePaymentError(e: Exception) {
        // Restores the list that showLoadingAccount hid when the button was pressed, then shows
        // the exception message in a toast.
        showContent()
        is3dSecure = false
        Timber.e(e)
        Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
    }

    private fun handlePaymentSuccess(result: PaymentIntentResult) {
        // Outcome 1 finishes the activity with the last used card, outcome 2 shows the intent's
        // last payment error in an indefinite snackbar, outcome 3 only restores the list, and any
        // other value leaves the screen untouched.
        when (result.outcome) {
            1 -> {
                is3dSecure = true
                onConfirmPaymentSuccess()
            }
            2 -> {
                showContent()
                snackbar(result.intent.lastPaymentError.getFullErrorMessage(requireContext()), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.generic_ok) { }
                is3dSecure = false
            }
            3 -> {
                showContent()
                is3dSecure = false
            }
        }
    }

    // region ######################## VIEW ########################
    private fun showLoading() {
        // Shared by the two loading variants below, which only change the text before calling
        // this.
        floatingActionButton.hide()
        recyclerViewCards.hide()
        emptyView?.gone()
        loadingView.setLoading()
        loadingView.show()
    }

    private fun showDetachingCard() {
        loadingView.setLoadingText(R.string.profile_payment_deleting_card)
        showLoading()
    }

    private fun showLoadingAccount() {
        loadingView.setLoadingText(R.string.card_list_loading)
        showLoading()
    }

    /**
     * The empty view is only hidden when it already exists, so nothing is inflated here.
     */
    private fun showContent() {
        floatingActionButton.show()
        recyclerViewCards.show()
        emptyView?.gone()
        loadingView.gone()
    }

    private fun showEmptyView() {
        floatingActionButton.hide()
        recyclerViewCards.hide()
        loadingView.gone()
        // A ViewStub can inflate only once, so the inflated view is cached and its button is wired
        // a single time.
        if (emptyView == null) {
            emptyView = stubEmpty.inflate()
            // The button lives inside the inflated stub layout, which is searched through the
            // fragment's root view.
            view!!.findViewById<Button>(R.id.buttonAddCreditCard).setOnClickListener {
                startAddCardActivity()
            }
        }
        emptyView?.show()
    }

    // endregion

    /**
     * When clicking on it, without a client secret give back the selected card id, otherwise confirm the payment intent with the card
     */
    private fun fabListenerDone(item: PaymentMethod) {
        // The secret is read once when the listener is installed, and the click branches on it.
        val secret = arguments?.getString("ARG_ID_CLIENT_SECRET")
        floatingActionButton.setOnClickListener {
            showLoadingAccount()
            // Without a secret the card id is returned under both result keys and the activity
            // closes.
            if (secret == null) {
                val intent = Intent()
                intent.putExtra("ARG_CARD_ID", item.id)
                intent.putExtra("ARG_STRIPE_TOKEN", item.id)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            } else {
                /*
                paymentIntentParams created from payment source id and client secret
                 */
                val paymentIntentParams = ConfirmPaymentIntentParams.createWithSourceId(item.id!!, secret, "koboo://stripe")

                // The 3DS2 challenge screens take their style from the activity's theme.
                val stripe3ds2UiCustomization = PaymentAuthConfig.Stripe3ds2UiCustomization.Builder
                    .createWithAppTheme(requireActivity())
                    .build()

                // This global configuration is installed before confirmPayment below. The
                // confirmation result returns through onActivityResult, where onPaymentResult
                // passes it to handlePaymentSuccess or handlePaymentError.
                PaymentAuthConfig.init(
                    PaymentAuthConfig.Builder()
                        .set3ds2Config(
                            PaymentAuthConfig.Stripe3ds2Config.Builder().setTimeout(5).setUiCustomization(stripe3ds2UiCustomization).build()
                        ).build()
                )
                /*
                Confirm the payment with the paymentIntentParams and the stripe instance created in onActivityCreated
                 */
                stripe.confirmPayment(this@FragmentListCreditCards, paymentIntentParams)
            }

        }

    }

    /**
     * When payment intent succeeded, finish activity and give back the paying card (the last one
     * selected).
     */
    fun onConfirmPaymentSuccess() {
        val intent = Intent()
        // The returned id is the card stored as last used in preferences, not the item passed to
        // fabListenerDone; a missing value becomes an empty string.
        intent.putExtra("ARG_STRIPE_TOKEN", PreferenceUtils.getLastCardIDUsed(requireActivity()) ?: "")
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    private fun fabListenerAdd() {
        floatingActionButton.setOnClickListener {
            startAddCardActivity()
        }
    }

    private fun startAddCardActivity() {
        val intent = Intent(context, ActivityCardEdit::class.java)
        startActivityForResult(intent, ADD_CARD)
    }

    /**
     * Get current customer all credit cards and display them
     */
    internal fun retreiveCurrentCustomer() {
        // Called both when the session's key arrives and after adding or detaching a card, so
        // every reload passes through the loading screen.
        showLoading()

        val paymentRetrievalListener = RetreiveCurrentCustomerListener()
        CustomerSession.getInstance().also {
            it.getPaymentMethods(PaymentMethod.Type.Card, paymentRetrievalListener)
        }
    }

    private fun detachPaymentMethodFromCustomer(paymentMethod: PaymentMethod) {
        // A method without an id returns here without showing the detaching screen.
        val paymentMethodId = paymentMethod.id ?: return
        showDetachingCard()

        // On success the session is ended and recreated before reloading, so the list is fetched
        // fresh; on error only a toast is shown.
        CustomerSession.getInstance().detachPaymentMethod(
            paymentMethodId,
            object : CustomerSession.PaymentMethodRetrievalListener {
                override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
                    Toast.makeText(requireContext(), R.string.profile_payment_delete_error, Toast.LENGTH_LONG).show()
                }

                override fun onPaymentMethodRetrieved(paymentMethod: PaymentMethod) {
                    CustomerSession.endCustomerSession()
                    initCustomerSession()
                    retreiveCurrentCustomer()
                }

            }
        )
    }

    // region ########################################  Rv adapter management #####################################################

    /**
     * Show the list and the fab, or the empty view when there is no card
     * Init adapter and hf if in menu: no header; if not, display the header
     */
    private fun initAdapter(paymentMethods: ArrayList<PaymentMethod>) {
        // The list is rebuilt only while the fragment is alive and neither a confirmed payment nor
        // a card addition is under way.
        if (isAlive && is3dSecure.not() && addingCard.not()) {
            Timber.e(  "CUSTOMER RETRIEVED")
            recyclerViewCards.show()
            floatingActionButton.show()

            // For example, with two cards whose second id matches the stored last card, the
            // adapter is built and onItemSelect runs for that second card, switching the button to
            // its done action.
            if (paymentMethods.isNotEmpty()) {
                showContent()
                val adapterList = AdapterListCreditCards(requireActivity(), isFromMenu(), paymentMethods, this, this)
                val headerFooterAdapter = AdapterHF(adapterList)
                // No header when opened from the menu
                if (isFromMenu().not()) {
                    // The header is inflated against the recycler view without attaching, so it
                    // gets that parent's layout params while the adapter decides where it goes.
                    val headerView = LayoutInflater.from(context).inflate(R.layout.header_cards, recyclerViewCards, false)
                    headerFooterAdapter.addHeader(headerView)
                }
                recyclerViewCards.adapter = headerFooterAdapter

                // Select the last card used (search only on adapter list)
                paymentMethods.firstOrNull { paymentMethod ->
                    paymentMethod.id == PreferenceUtils.getLastCardIDUsed(requireActivity())
                }?.let { card ->
                    onItemSelect(card)
                }
            } else {
                // An empty list hides the list and button and shows the inflated stub, whose own
                // button starts ActivityCardEdit.
                showEmptyView()
            }
        }

    }
    // endregion

    // region ####################################### Customer calls #####################################

    /**
     * Init the customer session, launch the retreive card if successful
     */
    private fun initCustomerSession() {
        // CustomerSession reads the publishable key from PaymentConfiguration, so the key is set
        // before the session is created.
        val stripeToken = arguments?.getString("ARG_STRIPE_TOKEN") ?: ""
        PaymentConfiguration.init(requireActivity(), stripeToken)

        // Only a successful response from the provider starts the card fetch; an error is just
        // logged, and the loading screen from onStart stays.
        CustomerSession.initCustomerSession(requireContext(), EphemeralKeyProvideKoboo(
            kobooApiLogged,
            object : EphemeralKeyProvideKoboo.ProgressListener {
                override fun onStringResponseSuccess(response: String) {
                    Timber.d("RESPONSE received")
                    retreiveCurrentCustomer()
                }

                override fun onStringResponseError(error: String) {
                    Timber.e(error)
                }
            },
            oneTimeDisposable
        ))

    }


    /**
     * Attached a card to the current customer, need to add its ID, type of payment, set addingCard back to false when done
     */
    internal fun attachCardToCustomer(source: StripePaymentSource) {
        // A source without an id is passed on as an empty string.
        CustomerSession.getInstance().addCustomerSource(source.id ?: "", PaymentMethod.Type.Card.code, object : CustomerSession.SourceRetrievalListener {
            override fun onSourceRetrieved(source: Source) {
                Timber.e( "SUCCESS attachCardToCustomer")
                // The flag is cleared before the reload so that initAdapter accepts the new list.
                addingCard = false
                CustomerSession.endCustomerSession()
                initCustomerSession()
                retreiveCurrentCustomer()
            }

            override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
                Timber.e( "ERROR onSourceRetrieved $errorCode  $errorMessage")
                // On failure the list is reloaded without restarting the session, and the toast
                // shows a generic invalid-card message.
                addingCard = false
                retreiveCurrentCustomer()
                Toast.makeText(context, getString(R.string.card_generic_invalid_card_error), Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Create a token, then a source, with data from the form of activity card edit, and attach the source to the current customer.
     * Display an error toast if error
     */
    private fun addCard(cardNumber: String, cardExpiry: String, cardCvv: String, cardHolderName: String) {
        // addingCard is set before any network call so that onStart skips its loading screen and
        // initAdapter ignores list results while the new card is being created. Every end path,
        // failed token or source creation included, sets it back to false before the list reloads.
        addingCard = true
        showLoadingAccount()

        // Expiry must be "month/year"; for example "08/25" splits into "08" and "25", giving
        // expMonth 8 and expYear 25. Input without a slash or with non-numeric parts throws here.
        val cardExpiryMonth = cardExpiry.split("/")[0]
        val cardExpiryYear = cardExpiry.split("/")[1]
        val cardParams = CardParams(
            number = cardNumber,
            expMonth = cardExpiryMonth.toInt(),
            expYear = cardExpiryYear.toInt(),
            cvc = cardCvv,
            name = cardHolderName
        )

        // A source is created from the same card parameters only after token creation succeeds,
        // and the source is then attached to the customer.
        stripe.createCardToken(cardParams, callback = object : ApiResultCallback<Token> {
            override fun onSuccess(token: Token) {
                Timber.e( "SUCCESS CREATE TOKEN")
                SourceParams.createCardParams(cardParams).also { sourceParams ->
                    stripe.createSource(sourceParams, callback = object : ApiResultCallback<Source> {
                        override fun onSuccess(source: Source) {
                            attachCardToCustomer(source as StripePaymentSource)
                        }

                        override fun onError(error: Exception) {
                            addingCard = false
                            retreiveCurrentCustomer()
                            // Card errors show their own message; any other failure shows the
                            // generic invalid-card text.
                            val message = if (error is CardException) error.getErrorMessage(requireContext()) else getString(R.string.card_generic_invalid_card_error)
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            Timber.e( "ERROR create source")
                        }

                    })
                }


            }

            // Same recovery as a failed source: clear the flag, reload the list and show a toast.
            override fun onError(error: Exception) {
                addingCard = false
                retreiveCurrentCustomer()
                val message = if (error is CardException) error.getErrorMessage(requireContext()) else getString(R.string.card_generic_invalid_card_error)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                Timber.e( error)
            }

        })
    }
    // endregion

    // region ###################################### RV events management ############################
    override fun onItemSelect(card: PaymentMethod) {
        // The done listener replaces whatever the button did before, including the add action set
        // in menu mode.
        fabListenerDone(card)
        // Animated vector drawables need Lollipop, so older versions just get the static check
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setFloatingAnimatedDrawable(R.drawable.addtocheck)
        } else {
            val drawable = context?.getDrawableCompat(R.drawable.check)
            floatingActionButton.setImageDrawable(drawable)
        }
    }

    override fun onItemDeleteClick(item: PaymentMethod) {
        // Nothing is detached until the user confirms in the dialog.
        showDeleteCardConfirmationDialog(item)
    }

    override fun onItemClear() {
        // Reverses onItemSelect: the button adds a card again and animates from check back to add.
        fabListenerAdd()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setFloatingAnimatedDrawable(R.drawable.checktoadd)
        } else {
            val drawable = context?.getDrawableCompat(R.drawable.add)
            floatingActionButton.setImageDrawable(drawable)
        }
    }
    // endregion

    private fun showDeleteCardConfirmationDialog(paymentMethod: PaymentMethod) {
        // The positive button detaches the card, and the negative button only closes the dialog.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogKoboo)
            .setTitle(R.string.profile_payment_delete_card_title)
            .setMessage(R.string.profile_payment_delete_card_message)
            .setPositiveButton(R.string.generic_ok) { _, _ ->
                detachPaymentMethodFromCustomer(paymentMethod)
            }
            .setNegativeButton(R.string.generic_cancel) { _, _ -> }
            .create()
        dialog.show()
    }

    /**
     * Change the drawable of the fab to the integer drawable res and start its animation
     * AnimatedVectorDrawable from lollipop so callers need to check if compatible
     */
    private fun setFloatingAnimatedDrawable(drawable: Int) {

        (
                resources.getDrawable(drawable, context?.theme) as AnimatedVectorDrawable
                ).also {
            // The cast fails unless the resource is an animated vector; the callers pass only
            // addtocheck or checktoadd.
            floatingActionButton.setImageDrawable(it)
            it.start()
        }
    }

    /**
     * Called when back pressed, if from menu, doing nothing
     */
    override fun onBackPressed(): Boolean {
        // In menu mode false is returned without asking the base class; otherwise the base class
        // decides.
        return if (isFromMenu()) false else super.onBackPressed()

    }

    /**
     * Finish the activity when the rent is cancelled, unless opened from the menu
     */
    override fun onCancelRent() {
        // In menu mode the activity stays open.
        if (isFromMenu().not()) {
            requireActivity().finish()
        }
    }

    private fun isFromMenu(): Boolean {
        // Comparing with true also yields false when arguments are null.
        return arguments?.getBoolean("ARG_FROM_MENU") == true
    }

    // region ######################### Retreive Customer Callback ######################################

    private inner class RetreiveCurrentCustomerListener : CustomerSession.PaymentMethodRetrievalListener, CustomerSession.PaymentMethodsRetrievalListener {
        /**
         * Implements both the single and the multiple retrieval listener, so the same object can
         * be given to either kind of call.
         */
        override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) {
            Timber.d( "onPaymentMethodRetrieved multiple")
            // The list is copied into a new ArrayList because initAdapter takes that type.
            initAdapter(arrayListOf<PaymentMethod>().also { it.addAll(paymentMethods) })
        }

        override fun onPaymentMethodRetrieved(paymentMethod: PaymentMethod) {
            Timber.d( "onPaymentMethodRetrieved single")
            // A single result is wrapped in a one-element list, so initAdapter handles both cases
            // the same way.
            initAdapter(arrayListOf<PaymentMethod>(paymentMethod))
        }

        override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
            Timber.e(  stripeError.toString() + " (" + errorCode + " : " + errorMessage + ")")
            // A 404 shows the empty view; other error codes are only logged, and the screen stays
            // as it was.
            if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                showEmptyView()
            } else {
                Timber.e(  errorMessage)
            }
        }
    }
    // endregion
}
