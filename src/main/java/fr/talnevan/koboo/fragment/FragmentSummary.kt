/*
 * Shows the summary of a rent of some bikes at one site. The bike count and site id come from the
 * fragment's arguments, and the site itself is looked up in Realm by that id. The voucher and book
 * buttons first go through logged, which either runs the action at once or keeps it in callback
 * and opens the login screen. A voucher applied with success is kept in voucher and drawn into
 * slotsView. A successful booking hands the book id, that voucher's id, the client secret and the
 * site's type to ActivityMain for the card list. Each request shows a loading dialog, and both
 * outcomes dismiss it.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.view.View
import com.github.salomonbrys.kodein.instance
import com.google.gson.GsonBuilder
import fr.talnevan.koboo.ARG_ID_SITE
import fr.talnevan.koboo.ARG_NB_BIKES
import fr.talnevan.koboo.ERROR_EMBARGO
import fr.talnevan.koboo.ERROR_VOUCHER
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.dialog.DialogErrorBook
import fr.talnevan.koboo.dialog.DialogErrorEmbargo
import fr.talnevan.koboo.dialog.DialogErrorVoucher
import fr.talnevan.koboo.dialog.DialogLoading
import fr.talnevan.koboo.dialog.DialogLoadingVoucher
import fr.talnevan.koboo.dialog.DialogRate
import fr.talnevan.koboo.ext.getError
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.Voucher
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.model.EmbargoErrorResponse
import fr.talnevan.koboo.rest.model.PostBook
import fr.talnevan.koboo.rest.model.ResponsePostBook
import kotlinx.android.synthetic.main.fragment_summary.*
import retrofit2.adapter.rxjava2.Result

/**
 * Summary of a rent of nbBikes bikes at a site: prices, voucher, then the booking that leads to the
 * card list.
 */
class FragmentSummary : AbstractFragmentLogged() {

    companion object {
        /**
         * The bike count and site id live only in the arguments Bundle, which the framework keeps
         * when it recreates the fragment, so newInstance is the way to set both.
         */
        fun newInstance(nbBikes: Int, uuidSite: String) = FragmentSummary().apply {
            arguments = Bundle().apply {
                putInt(ARG_NB_BIKES, nbBikes)
                putString(ARG_ID_SITE, uuidSite)
            }
        }
    }

    private val stripeToken by kodeinInjector.instance<String>("stripetoken")

    private var voucher: Voucher? = null

    /**
     * Falls back to one bike only when arguments is null. A bundle without the key gives getInt's
     * default of 0.
     */
    private val nbBikes get() = arguments?.getInt(ARG_NB_BIKES) ?: 1

    /**
     * Empty when arguments is null; the Realm lookup and both requests then use that empty id.
     */
    private val siteId get() = arguments?.getString(ARG_ID_SITE) ?: ""

    /**
     * Queried again on each read, so it follows the Realm's current content. It is null when realm
     * is null or no Site has this id, which is why every use goes through a safe call.
     */
    private val site get() = realm?.where(Site::class.java)?.equalTo("id", siteId)?.findFirst()

    override fun getLayoutId() = R.layout.fragment_summary

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textViewSiteName.text = site?.name
        // voucher stays null here until putVoucher succeeds; that method then repeats this call
        // with the applied voucher.
        slotsView.initWithSlots(site?.slots, nbBikes, -1, voucher)
        buttonPrices.setOnClickListener { DialogRate().show(childFragmentManager, "rate") }
        buttonVoucher.setOnClickListener { logged { putVoucher(editTextVoucher.text.toString().trim()) } }
        buttonBook.setOnClickListener { logged { book() } }
    }

    /**
     * Runs the action now if the user is signed in, else after the login screen succeeds.
     */
    private fun logged(action: () -> Unit) {
        if (authFirebase.currentUser != null) {
            action()
        } else {
            // A later tap replaces the stored action, so only the most recent one waits for the
            // login.
            callback = action
            startLoginScreen()
        }
    }

    /**
     * The typed code is looked up among the site's vouchers; an unknown code goes as is, and the
     * server's refusal is shown.
     */
    private fun putVoucher(code: String) {
        val loading = DialogLoadingVoucher()
        loading.show(childFragmentManager, "loading_voucher")
        // The site's vouchers are fetched first and the put is chained on them with flatMap, so a
        // single callback sees the final outcome. The match ignores case: typing promo10 finds a
        // voucher coded PROMO10 and sends its id. With no match, or no body, the typed code itself
        // is sent as the id.
        startQueryLogged(kobooApiLogged.getVoucher(siteId).flatMap { vouchers ->
            val id = vouchers.response()?.body()?.firstOrNull { it.code.equals(code, true) }?.id ?: code
            kobooApiLogged.putVoucher(siteId, id)
        }, object : NetworkRequestCallback<Voucher> {
            override fun onSuccess(t: Voucher) {
                loading.dismiss()
                // Kept for book(), which passes its id on to the card list after a successful
                // booking.
                voucher = t
                slotsView.initWithSlots(site?.slots, nbBikes, -1, t)
            }

            override fun onError(result: Result<Voucher>) {
                loading.dismiss()
                DialogErrorVoucher().apply {
                    arguments = Bundle().apply { putString(ERROR_VOUCHER, result.getError()) }
                }.show(childFragmentManager, "error_voucher")
            }
        })
    }

    private fun book() {
        val loading = DialogLoading()
        loading.show(childFragmentManager, "loading_book")
        // The booking request carries only the site id and bike count. The voucher is not sent
        // with it; its id is handed on only after success.
        startQueryLogged(kobooApiLogged.postBook(PostBook(siteId, nbBikes)), object : NetworkRequestCallback<ResponsePostBook> {
            override fun onSuccess(t: ResponsePostBook) {
                // The bike count passed on is the one the server returned in t.book.nb_bikes, not
                // nbBikes.
                loading.dismiss()
                (activity as ActivityMain).goToBankCardList(
                    t.book.id, voucher?.id, t.client_secret, t.book.nb_bikes, siteId, stripeToken, site?.siteType
                )
            }

            override fun onError(result: Result<ResponsePostBook>) {
                loading.dismiss()
                // An embargo answer carries the seconds left before the user may rent again.
                val embargo = try {
                    // A missing error body makes Gson's fromJson return null. Malformed JSON
                    // throws and is caught below. Both cases leave embargo null and fall back to
                    // the generic booking error.
                    GsonBuilder().create().fromJson(result.response()?.errorBody()?.string(), EmbargoErrorResponse::class.java)
                        ?.message?.embargo_left_time
                } catch (e: Exception) {
                    null
                }
                (if (embargo != null) DialogErrorEmbargo().apply {
                    arguments = Bundle().apply { putLong(ERROR_EMBARGO, embargo) }
                } else DialogErrorBook()).show(childFragmentManager, "error_book")
            }
        })
    }
}
