package fr.talnevan.koboo.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import fr.talnevan.koboo.R
import fr.talnevan.koboo.model.SiteType
import kotlinx.android.synthetic.main.dialog_happy.*

/**
 * Tells the user the rent is done; it always answers RESULT_OK.
 */
class ActivityRentSuccess : AbstractActivity() {

    override fun getLayoutId() = R.layout.dialog_happy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        // Padlock sites have just opened the padlock; the others hand the bike over
        val siteType = SiteType.getFromId(intent.getIntExtra(ARG_SITE_TYPE, SiteType.TYPE_CONTAINER.id))
        textViewHappy.text = getString(if (siteType == SiteType.TYPE_FREE_FLOATING || siteType == SiteType.TYPE_MIXTE) R.string.my_rent_padlock_unlock else R.string.rent_success)
        // Both buttons only finish; the result is already set.
        buttonValidate.setOnClickListener { finish() }
        imageViewClose.setOnClickListener { finish() }
    }

    companion object {
        private const val ARG_SITE_TYPE = "ARG_SITE_TYPE"

        fun getIntent(context: Context, siteType: SiteType): Intent =
            Intent(context, ActivityRentSuccess::class.java).putExtra(ARG_SITE_TYPE, siteType.id)
    }
}
