/*
 * Opens the bike-scanning step of a rental. It reads the payment token, booking id, bike count and
 * site type from the launching intent, picks the scan fragment that matches the site type, and
 * passes every intent extra to that fragment as arguments. The activity starts with a canceled
 * result, so a caller waiting for a result sees canceled unless something later replaces it.
 */
package fr.talnevan.koboo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentScanBikesContainer
import fr.talnevan.koboo.fragment.FragmentScanBikesFF
import fr.talnevan.koboo.fragment.FragmentScanBikesLLD
import fr.talnevan.koboo.fragment.FragmentScanBikesMixte
import fr.talnevan.koboo.fragment.FragmentScanBikesNoLock
import fr.talnevan.koboo.model.SiteType

class ActivityScanBike : AbstractActivityFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        supportActionBar?.setTitle(getString(R.string.rent_title))
    }

    /**
     * Missing extras fall back to an empty token and booking id, zero bikes and the container site
     * type, so a bare intent still yields the container fragment.
     */
    override fun getDefaultFragment(): Fragment {
        //bill token stripe
        val tokenCard = intent?.getStringExtra("ARG_STRIPE_TOKEN") ?: ""
        //id réservation
        val bookId = intent?.getStringExtra("ARG_ID_BOOK") ?: ""
        //nombre de vélos
        val nbBikes = intent?.getIntExtra("ARG_NB_BIKES", 0) ?: 0
        // Type du site
        val typeSite = intent?.getIntExtra("ARG_SITE_TYPE", SiteType.TYPE_CONTAINER.id) ?: SiteType.TYPE_CONTAINER.id
        val siteType = SiteType.getFromId(typeSite)
        // Each site type gets its own fragment, and only the long-time one is built without the
        // card token. After the fragment is built, all intent extras are merged into its
        // arguments, including the voucher and site ids that no factory takes. This merge happens
        // only if the factory already set an arguments bundle.
        return when (siteType) {
            SiteType.TYPE_FREE_FLOATING -> {
                FragmentScanBikesFF.newInstance(tokenCard, bookId, nbBikes)
            }

            SiteType.TYPE_CONTAINER -> {
                FragmentScanBikesContainer.newInstance(tokenCard, bookId, nbBikes)
            }

            SiteType.TYPE_MIXTE -> {
                FragmentScanBikesMixte.newInstance(tokenCard, bookId, nbBikes)
            }

            SiteType.TYPE_NO_LOCK -> {
                FragmentScanBikesNoLock.newInstance(tokenCard, bookId, nbBikes)
            }

            SiteType.TYPE_LONG_TIME -> {
                FragmentScanBikesLLD.newInstance(bookId, nbBikes)
            }
        }.apply { intent?.extras?.let { arguments?.putAll(it) } }
    }

    override fun getShowHomeAsUp(): Boolean {
        return true
    }

    companion object {

        /**
         * The voucher and site ids reach the fragment with the other extras.
         */
        fun getIntent(context: Context, tokenCard: String, bookId: String, nbBikes: Int, typeSite: Int, voucherId: String?, idSite: String): Intent {
            val intent = Intent(context, ActivityScanBike::class.java)
            intent.putExtra("ARG_STRIPE_TOKEN", tokenCard)
            intent.putExtra("ARG_ID_BOOK", bookId)
            intent.putExtra("ARG_NB_BIKES", nbBikes)
            intent.putExtra("ARG_SITE_TYPE", typeSite)
            intent.putExtra("ARG_ID_VOUCHER", voucherId)
            intent.putExtra("ARG_ID_SITE", idSite)
            return intent
        }
    }
}
