/*
 * Opens the credit card list for a booking. getIntent packs the bike count, booking id, client
 * secret and Stripe token into extras. getDefaultFragment unpacks them, substituting defaults when
 * missing, and builds FragmentListCreditCards with fromMenu set to false. The activity's result
 * starts as cancelled.
 */
package fr.talnevan.koboo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import fr.talnevan.koboo.fragment.FragmentListCreditCards

class ActivityListCards : AbstractActivityFragment() {

    companion object {
        private const val ARG_NB_BIKES = "ARG_NB_BIKES"
        private const val ARG_ID_BOOK = "ARG_ID_BOOK"
        private const val ARG_ID_CLIENT_SECRET = "ARG_ID_CLIENT_SECRET"
        private const val ARG_STRIPE_TOKEN = "ARG_STRIPE_TOKEN"

        fun getIntent(context: Context, nbBikesToRent: Int, bookId: String, clientSecret: String?, stripeToken: String): Intent {
            val intent = Intent(context, ActivityListCards::class.java)
            intent.putExtra(ARG_NB_BIKES, nbBikesToRent)
            intent.putExtra(ARG_ID_BOOK, bookId)
            intent.putExtra(ARG_ID_CLIENT_SECRET, clientSecret)
            intent.putExtra(ARG_STRIPE_TOKEN, stripeToken)
            return intent
        }
    }

    /** ## Override ## */

    override fun getShowHomeAsUp(): Boolean = true

    override fun getDefaultFragment(): Fragment? {
        // A missing booking id or token becomes "", and a missing bike count becomes 0.
        val bookId = intent?.getStringExtra(ARG_ID_BOOK) ?: ""
        val nbBikesToRent = intent?.getIntExtra(ARG_NB_BIKES, 0) ?: 0
        val stripeToken = intent?.getStringExtra(ARG_STRIPE_TOKEN) ?: ""
        // The client secret is added to the fragment's arguments after newInstance; if those
        // arguments are null it is dropped, and a null secret is stored as null.
        return FragmentListCreditCards.newInstance(nbBikes = nbBikesToRent, bookId = bookId, fromMenu = false, stripeToken = stripeToken)
            .apply { arguments?.putString(ARG_ID_CLIENT_SECRET, intent?.getStringExtra(ARG_ID_CLIENT_SECRET)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callers get RESULT_CANCELED unless code reached from this screen sets another result
        // before it finishes.
        setResult(Activity.RESULT_CANCELED)
    }
}
