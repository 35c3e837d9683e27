/*
 * A four-page card-entry wizard: a ViewPager backed by CardFragmentAdapter collects number,
 * expiry, CVV and holder name, and each edit is kept in this activity's string fields and mirrored
 * onto a CreditCardView preview. Starting values come from the saved state or else the launching
 * intent's extras, are applied by checkParams, and are written back in onSaveInstanceState. Next
 * moves forward only when the current and earlier pages are filled; on the last page it runs full
 * checks and returns the four values as RESULT_OK extras. A menu item starts card.io scanning,
 * whose number is typed into the first page.
 */
package fr.talnevan.koboo.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.cooltechworks.creditcarddesign.CardSelector
import com.cooltechworks.creditcarddesign.CreditCardView
import com.cooltechworks.creditcarddesign.pager.CardFragmentAdapter
import com.cooltechworks.creditcarddesign.pager.CardNumberFragment
import com.stripe.android.model.CardParams
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.stripeUtils.CardUtils
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import kotlinx.android.synthetic.main.activity_card_edit.*
import java.util.Calendar

class ActivityCardEdit : AbstractActivity() {

    private var mCardAdapter: CardFragmentAdapter? = null
    private var cardHolderName: String? = null
    private var cvv: String? = null
    private var expiry: String? = null
    private var cardNumber: String? = null
    /**
     * Previous selected page, read in onPageSelected so that leaving the CVV page (2) for page 1
     * turns the preview back to its front.
     */
    internal var mLastPageSelected = 0
    /**
     * Read from the "start_page" extra; only values 1 to 3 move the pager, since 0 is already the
     * default page.
     */
    private var mStartPage: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_card_edit
    }

    override fun getShowHomeAsUp(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setTitle(R.string.rent_title)

        findViewById<TextView>(R.id.next).setOnClickListener {
            val count = viewPager.adapter?.count ?: 0
            // On the last page this button acts as Done and runs the full validation instead of
            // paging.
            if (viewPager.currentItem == count - 1) {
                onDoneTapped()
            } else {
                showNext()
            }
        }

        findViewById<TextView>(R.id.previous).setOnClickListener {
            showPrevious()
        }

        // Saved state is preferred over the intent extras, so a recreated activity shows the
        // values typed so far rather than the initial ones.
        var extras = savedInstanceState
        if (extras == null) {
            extras = intent.extras
        }
        // Called before loadPager, so mCardAdapter is still null here and checkParams skips its
        // setMaxCVV step; the same bundle is then handed to the adapter.
        checkParams(extras)

        loadPager(extras)

        // change to nth page, if there is a set argument - extra for it
        if (mStartPage > 0 && mStartPage <= 3) {
            viewPager.currentItem = mStartPage
        }
    }

    private fun checkParams(extras: Bundle?) {
        if (extras == null) {
            return
        }

        this.cardHolderName = extras.getString("card_holder_name")
        this.cvv = extras.getString("card_cvv")
        this.expiry = extras.getString("card_expiry")
        this.cardNumber = extras.getString("card_number")
        mStartPage = extras.getInt("start_page")

        // The card type is detected from the number to find its CVV length; a longer CVV is cut,
        // e.g. "12345" with a 3-digit type becomes "123".
        val card = CardSelector.selectCard(this.cardNumber)
        val cvvLength = card.cvvLength
        this.cvv?.let {
            if (it.length >= cvvLength) {
                this.cvv = this.cvv!!.substring(0, cvvLength)
            }
        }

        findViewById<CreditCardView>(R.id.creditCardView)!!.setCVV(this.cvv)
        findViewById<CreditCardView>(R.id.creditCardView)!!.setCardHolderName(this.cardHolderName)
        findViewById<CreditCardView>(R.id.creditCardView)!!.setCardExpiry(this.expiry)
        findViewById<CreditCardView>(R.id.creditCardView)!!.setCardNumber(this.cardNumber)

        // Non-null only when called from onRestoreInstanceState, after loadPager has built the
        // adapter.
        mCardAdapter?.also { adapter ->
            adapter.setMaxCVV(cvvLength)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scan_card, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_scan_card) {
            val scanIntent = Intent(this, CardIOActivity::class.java)
            scanIntent.putExtra("io.card.payment.hideLogo", true)
            scanIntent.putExtra("io.card.payment.suppressConfirmation", true)
            scanIntent.putExtra("io.card.payment.suppressManual", true)
            scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
            // The scan result comes back to onActivityResult under the SHOW_SCAN request code.
            this.startActivityForResult(scanIntent, SHOW_SCAN)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SHOW_SCAN && data != null && data.hasExtra("io.card.payment.scanResult")) {
            val result: CreditCard = data.getParcelableExtra("io.card.payment.scanResult") ?: return
            // Spaces split the number into groups of four; each insert index counts earlier
            // spaces, so "4242424242424242" becomes "4242 4242 4242 4242".
            val builder = StringBuilder(result.cardNumber)
            builder.insert(4, " ")
            builder.insert(9, " ")
            builder.insert(14, " ")
            // The number is typed into page 0's own field rather than stored directly;
            // offscreenPageLimit of 4 keeps that page's view alive while another page is shown.
            val view = (mCardAdapter!!.getItem(0) as CardNumberFragment).view
            val field = view?.findViewById<EditText>(R.id.card_number_field)
            field?.setText(builder.toString())
        }
    }

    /**
     * Called after every page change so the button reads Done on the last page and Next elsewhere.
     */
    fun refreshNextButton() {
        val count = viewPager.adapter?.count ?: 0
        val txt = if (viewPager.currentItem == count - 1) R.string.done else R.string.next
        findViewById<TextView>(R.id.next).setText(txt)
    }

    fun loadPager(bundle: Bundle?) {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                mCardAdapter!!.focus(position)

                // Page 2 holds the CVV, which is printed on the back; since && binds tighter than
                // ||, the front returns either on moving from 2 to 1 or on reaching page 3.
                if (position == 2) {
                    findViewById<CreditCardView>(R.id.creditCardView).showBack()
                } else if (position == 1 && mLastPageSelected == 2 || position == 3) {
                    findViewById<CreditCardView>(R.id.creditCardView).showFront()
                }

                mLastPageSelected = position
                refreshNextButton()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // A limit of 4 keeps every page's fragment and view in memory instead of recreating them
        // on swipes.
        viewPager.offscreenPageLimit = 4
        mCardAdapter = CardFragmentAdapter(supportFragmentManager, bundle)
        mCardAdapter!!.setOnCardEntryCompleteListener(object : CardFragmentAdapter.ICardEntryCompleteListener {
            override fun onCardEntryComplete(currentIndex: Int) {
                // The keyboard is hidden only after the number page completes, before moving on.
                if (currentIndex == 0 && currentFocus != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                }
                showNext()
            }

            override fun onCardEntryEdit(currentIndex: Int, entryValue: String) {
                when (currentIndex) {
                    0 -> {
                        // Spaces are stripped so the stored number is digits only, and the CVV
                        // limit is updated as soon as the typed digits reveal the card type.
                        cardNumber = entryValue.replace(" ", "")
                        findViewById<CreditCardView>(R.id.creditCardView).setCardNumber(cardNumber)
                        if (mCardAdapter != null) {
                            val card = CardSelector.selectCard(cardNumber)
                            val cvvLength = card.cvvLength
                            mCardAdapter!!.setMaxCVV(cvvLength)
                        }

                    }
                    1 -> {
                        expiry = entryValue
                        findViewById<CreditCardView>(R.id.creditCardView).setCardExpiry(expiry)
                    }
                    2 -> {
                        cvv = entryValue
                        findViewById<CreditCardView>(R.id.creditCardView).setCVV(cvv)
                    }
                    3 -> {
                        cardHolderName = entryValue
                        findViewById<CreditCardView>(R.id.creditCardView).setCardHolderName(cardHolderName)
                    }
                }
            }
        })

        viewPager.adapter = mCardAdapter

        // A "card_side" of 0 opens on the CVV page; the default 1 leaves page 0. A valid
        // start_page applied afterwards in onCreate takes precedence.
        val side = intent.getIntExtra("card_side", 1)
        if (side == 0) {
            viewPager.currentItem = 2
        }
    }

    /**
     * The start page is not saved, so on recreation mStartPage reads 0 and the pager keeps its
     * restored page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // save entered values
        outState.putString("card_cvv", cvv)
        outState.putString("card_holder_name", cardHolderName)
        outState.putString("card_expiry", expiry)
        outState.putString("card_number", cardNumber)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(inState: Bundle) {
        super.onRestoreInstanceState(inState)
        // Reapplies the saved values to the preview and, since the adapter now exists, sets its
        // CVV limit too.
        checkParams(inState)
    }

    fun showPrevious() {
        val index = viewPager.currentItem
        // Back from page 0 cancels the whole entry; previous is then -1, so no page change
        // follows.
        if (index == 0) {
            setResult(RESULT_CANCELED)
            finish()
        }

        val previous = index - 1
        if (previous >= 0) {
            viewPager.currentItem = previous
        }
        refreshNextButton()
    }

    fun showNext() {
        val count = (viewPager.adapter as CardFragmentAdapter).count
        val currentIndex = viewPager.currentItem

        // Checks are cumulative: page 0 needs the number, page 1 and later the expiry, page 2 and
        // later the CVV, page 3 the name. E.g. on page 2 with a blank expiry, the expiry message
        // is shown and the pager stays put.
        if (currentIndex == 0 && cardNumber.isNullOrBlank()) {
            Toast.makeText(this, R.string.add_card_missing_number, Toast.LENGTH_LONG).show()
            return
        }

        if (currentIndex >= 1 && expiry.isNullOrBlank()) {
            Toast.makeText(this, R.string.add_card_missing_expiration, Toast.LENGTH_LONG).show()
            return
        }

        if (currentIndex >= 2 && cvv.isNullOrBlank()) {
            Toast.makeText(this, R.string.add_card_missing_cvv, Toast.LENGTH_LONG).show()
            return
        }


        if (currentIndex == 3 && cardHolderName.isNullOrBlank()) {
            Toast.makeText(this, R.string.add_card_missing_name, Toast.LENGTH_LONG).show()
            return
        }
        val next = currentIndex + 1
        if (next < count) {
            viewPager.currentItem = next
        }
        refreshNextButton()
    }

    private fun onDoneTapped() {
        // Expiry is read as "MM/YY", so "07/27" gives month 7 and year 27. A missing or non-numeric
        // part becomes 0, which the expiry check below refuses.
        val expiryParsed = expiry?.split("/") ?: listOf("00", "00")
        val expMonth = (if (0 <= expiryParsed.lastIndex) expiryParsed[0] else "00").toIntOrNull() ?: 0
        val expYear = (if (1 <= expiryParsed.lastIndex) expiryParsed[1] else "00").toIntOrNull() ?: 0

        val cardParams = CardParams(cardNumber ?: "", expMonth, expYear, cvv)

        // Number validity is left to CardUtils.isValidCardNumber.
        if (!CardUtils.isValidCardNumber(cardNumber)) {
            Toast.makeText(this, R.string.add_card_missing_number, Toast.LENGTH_LONG).show()
            return
        }

        // The two-digit year is read as 2000 + YY; a card is valid until the end of its month.
        val now = Calendar.getInstance()
        // Both sides count months from year 0; Calendar.MONTH is zero-based, hence the +1. A card
        // whose expiry month is the current one gives equal values and passes, since only a
        // smaller value is refused.
        if (expMonth !in 1..12 || (expYear + 2000) * 12 + expMonth < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            Toast.makeText(this, R.string.add_card_missing_expiration, Toast.LENGTH_LONG).show()
            return
        }

        // The CVV must be non-blank and parse as a non-negative integer, so letters or signs are
        // refused.
        if (cvv.isNullOrBlank() || (cvv?.toIntOrNull() ?: -1) < 0) {
            Toast.makeText(this, R.string.add_card_missing_cvv, Toast.LENGTH_LONG).show()
            return
        }

        if (cardHolderName.isNullOrBlank()) {
            Toast.makeText(this, R.string.add_card_missing_name, Toast.LENGTH_LONG).show()
            return
        }

        val returnIntent = Intent()
        // The extra keys match those read by checkParams, so the same bundle format travels in and
        // out.
        returnIntent.putExtra("card_cvv", cvv)
        returnIntent.putExtra("card_holder_name", cardHolderName)
        returnIntent.putExtra("card_expiry", expiry)
        returnIntent.putExtra("card_number", cardNumber)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val keyboardHidden = newConfig.hardKeyboardHidden
    }

    companion object {
        /**
         * Request code that pairs the card.io launch with its result.
         */
        const val SHOW_SCAN = 2748
    }
}
