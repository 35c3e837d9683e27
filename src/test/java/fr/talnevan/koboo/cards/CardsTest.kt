/*
 * Drives the card screens end to end under Robolectric. Before each test a fresh user is signed
 * in; the tests then launch activities, tap views and wait on asynchronous work through the base
 * class's launch and waitUntil helpers. A card is added by opening the form from a card list and
 * filling its four pager pages. The form's result is then handed back to the host by hand, because
 * results are not delivered between activities on their own here. Card rows are read by laying the
 * list out and collecting each row's text. One test turns on the payment switch, and it is turned
 * off after every test.
 */
package fr.talnevan.koboo.cards

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cooltechworks.creditcarddesign.pager.CardFragmentAdapter
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.stripe.android.Stripe
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityCardEdit
import fr.talnevan.koboo.activity.ActivityListCards
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.activity.ActivityScanBike
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.stripe.EphemeralKeyProvideKoboo
import fr.talnevan.koboo.utils.StripeErrorParser
import fr.talnevan.koboo.utils.PreferenceUtils
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import io.reactivex.disposables.CompositeDisposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import android.widget.FrameLayout
import android.view.ContextThemeWrapper
import com.stripe.android.model.CardBrand
import com.stripe.android.model.PaymentMethod
import fr.talnevan.koboo.adapter.AdapterListCreditCards

class CardsTest : AppTest() {

    /**
     * One auth instance serves both the sign-in before each test and the sign-out after it.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun signIn() {
        // A random UUID in the address gives each test its own account instead of one shared
        // across tests.
        auth.createUserWithEmailAndPassword("u${UUID.randomUUID()}@example.org", "secret1")
    }

    @After
    fun signOut() {
        auth.signOut()
        // The pay test turns this switch on, and resetting it here means the next test starts with
        // payments failing again.
        Stripe.setPaymentsSucceedForTests(false)
    }

    /**
     * Opens the main screen on its menu tab, then goes to Profile, then to My payment methods. The
     * second link is waited for because it only appears once the profile tap has been handled. The
     * returned activity hosts the card list.
     */
    private fun cardsOfProfile(): ActivityMain {
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_menu)).get()
        main.findViewById<View>(R.id.textViewProfile).performClick()
        waitUntil { main.findViewById<View>(R.id.textViewMyPaymentMethods) != null }
        main.findViewById<View>(R.id.textViewMyPaymentMethods).performClick()
        return main
    }

    /** Types the card on the four pages of the card form and taps done. */
    private fun fill(edit: ActivityCardEdit, vararg values: String) {
        val pager = edit.findViewById<ViewPager>(R.id.viewPager)
        // Page i receives values[i] in the order number, expiry, code, holder name. Each page's
        // root view is its text field.
        values.forEachIndexed { i, v -> ((pager.adapter as CardFragmentAdapter).getItem(i).view as EditText).setText(v) }
        // The pager is moved to the last page, index 3, first, because tapping next there submits
        // the form instead of advancing.
        pager.currentItem = 3
        edit.findViewById<View>(R.id.next).performClick()
    }

    /** Adds a card from the card list's empty view, as a user does. */
    private fun addCard(host: Activity) {
        waitUntil { host.findViewById<View>(R.id.buttonAddCreditCard)?.isShown == true }
        host.findViewById<View>(R.id.buttonAddCreditCard).performClick()
        // Reading the next started intent also removes it from the shadow's queue, so each call
        // sees a newer launch.
        val form = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ActivityCardEdit::class.java.name, form.component!!.className)
        val edit = launch<ActivityCardEdit>(form).get()
        fill(edit, "4242 4242 4242 4242", "12/40", "123", "Léa Martin")
        // A valid card makes the form finish with its result at once.
        assertTrue(edit.isFinishing)
        // The host gets the form's result by hand and then saves the card. The wait ends when a
        // row showing 4242 appears.
        shadowOf(host).receiveResult(form, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitUntil { cards(host).any { it.contains("4242") } }
    }

    /**
     * Returns the text of each attached card row. It returns an empty list when the list is
     * missing or hidden, as it is while the empty view shows.
     */
    private fun cards(host: Activity): List<String> {
        val list = host.findViewById<RecyclerView>(R.id.recyclerViewCards) ?: return emptyList()
        if (!list.isShown) return emptyList()
        // A spec of 0 means an unspecified measure. The fixed layout after it attaches the rows so
        // that getChildAt can see them.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.textViewCard)?.text?.toString() }
    }

    @Test
    fun addAValidCardAndSeeItListed() {
        val main = cardsOfProfile()
        addCard(main)
        // Exactly one row shows the card was not listed twice.
        assertEquals(1, cards(main).size)
    }

    @Test
    fun cardFormRefusesABadNumberAndAnExpiredDate() {
        val edit = launch<ActivityCardEdit>(Intent(app, ActivityCardEdit::class.java)).get()
        // Changing only the last digit of the number is enough for the form to refuse it with the
        // missing-number toast.
        fill(edit, "4242 4242 4242 4241", "12/40", "123", "Léa Martin")
        assertEquals(app.getString(R.string.add_card_missing_number), ShadowToast.getTextOfLatestToast())
        // 01/20 is in the past, so the expiry is refused.
        fill(edit, "4242 4242 4242 4242", "01/20", "123", "Léa Martin")
        assertEquals(app.getString(R.string.add_card_missing_expiration), ShadowToast.getTextOfLatestToast())
        // Clearing the toasts means the next assertion proves a new toast was shown, not the one
        // left over from the past date.
        ShadowToast.reset()
        // Month 13 is refused with the same toast as a past date.
        fill(edit, "4242 4242 4242 4242", "13/40", "123", "Léa Martin")
        assertEquals(app.getString(R.string.add_card_missing_expiration), ShadowToast.getTextOfLatestToast())
        // After three refusals the form is still open, so none of them returned a result.
        assertFalse(edit.isFinishing)
    }

    @Test
    fun theScanMenuStartsTheCardScanner() {
        val edit = launch<ActivityCardEdit>(Intent(app, ActivityCardEdit::class.java)).get()
        shadowOf(edit).clickMenuItem(R.id.menu_scan_card)
        val scan = shadowOf(edit).nextStartedActivityForResult.intent
        // The scanner intent must resolve to an activity the app declares.
        assertNotNull(app.packageManager.resolveActivity(scan, 0))
        // No camera here: the scanner opens and closes at once.
        assertTrue(Robolectric.buildActivity(CardIOActivity::class.java, scan).setup().get().isFinishing)
        val card = CreditCard("4000056655665556", 11, 2031, "321", null, null)
        // The scan result comes back to the form under the card scanner's result extra.
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card))
        val number = (edit.findViewById<ViewPager>(R.id.viewPager).adapter as CardFragmentAdapter).getItem(0).view as EditText
        // The sixteen scanned digits appear in the number page grouped in fours.
        assertEquals("4000 0566 5566 5556", number.text.toString())
    }

    @Test
    fun deleteACard() {
        val main = cardsOfProfile()
        addCard(main)
        val row = main.findViewById<RecyclerView>(R.id.recyclerViewCards).getChildAt(0)
        // Confirming the dialog deletes the card. The list then hides and the empty view's add
        // button shows again.
        row.findViewById<View>(R.id.deleteCardImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.findViewById<View>(R.id.buttonAddCreditCard)?.isShown == true }
        assertEquals(emptyList<String>(), cards(main))
    }

    @Test
    fun payAtABookingIsRefusedUnpaidThenGoesOnToTheScan() {
        // The renter site id and the camera grant prepare the booking path. The splash then starts
        // its next screen, which nextStarted takes off the queue.
        PreferenceUtils.storeRenterInfoID(app, "s-gare")
        shadowOf(app).grantPermissions(CAMERA)
        // The splash syncs the sites before Home.
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        nextStarted()
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_rent)).get()
        waitUntil { main.findViewById<View>(R.id.buttonValidate)?.isShown == true }
        main.findViewById<View>(R.id.buttonValidate).performClick()
        waitUntil { main.findViewById<View>(R.id.buttonBook) != null }
        main.findViewById<View>(R.id.buttonBook).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val pay = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ActivityListCards::class.java.name, pay.component!!.className)
        // The booking reached the server once before any payment was asked for.
        assertEquals(1, server.books.size)

        val list = launch<ActivityListCards>(pay).get()
        // The card is added from the payment list itself, which acts as its own host.
        addCard(list)
        val row = list.findViewById<RecyclerView>(R.id.recyclerViewCards).getChildAt(1)
        row.performClick()
        val fab = list.findViewById<View>(R.id.floatingActionButton)
        fab.performClick()
        // The payment switch is still off here, so the first attempt ends on the generic
        // retry-then-contact-bank snackbar and the list stays open.
        waitUntil { snackbar(list.window.decorView)?.contains(app.getString(R.string.stripe_error_generic_error_occured_retry_then_contact_bank)) == true }
        assertFalse(list.isFinishing)

        // With the switch on, the same tap succeeds and the list finishes with the chosen card's
        // token.
        Stripe.setPaymentsSucceedForTests(true)
        fab.performClick()
        waitUntil { list.isFinishing }
        val card = shadowOf(list).resultIntent.getStringExtra("ARG_STRIPE_TOKEN")!!
        assertTrue(card.startsWith("src_"))
        // Handing the payment result to the main screen starts the bike scan, which carries the
        // same token forward.
        shadowOf(main).receiveResult(pay, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        val scan = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ActivityScanBike::class.java.name, scan.component!!.className)
        assertEquals(card, scan.getStringExtra("ARG_STRIPE_TOKEN"))
    }

    /**
     * Searches the view tree depth first. It returns the text of the first snackbar text view it
     * finds, or null when none is shown.
     */
    private fun snackbar(v: View): String? = when {
        v.id == com.google.android.material.R.id.snackbar_text -> (v as TextView).text.toString()
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { snackbar(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aCardThatStripeRefusesGivesTheListBack() {
        val main = cardsOfProfile()
        waitUntil { main.findViewById<View>(R.id.buttonAddCreditCard)?.isShown == true }
        main.findViewById<View>(R.id.buttonAddCreditCard).performClick()
        val form = shadowOf(main).nextStartedActivityForResult.intent
        val edit = launch<ActivityCardEdit>(form).get()
        // A two-digit code passes the form; Stripe refuses it.
        fill(edit, "4242 4242 4242 4242", "12/40", "12", "Léa Martin")
        // The form accepts the card and finishes. The host sends the card on, gets Stripe's
        // refusal, shows the code error toast and goes back to the empty list with its add button.
        shadowOf(main).receiveResult(form, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.card_cvc_error) }
        waitUntil { main.findViewById<View>(R.id.buttonAddCreditCard)?.isShown == true }
    }

    @Test
    fun anEphemeralKeyThatCannotBeFetchedReportsTheError() {
        // With the server stopped the key request cannot succeed, so only the error callback can
        // end the wait.
        server.stop()
        var error: String? = null
        val listener = object : EphemeralKeyProvideKoboo.ProgressListener {
            override fun onStringResponseSuccess(string: String) {}
            override fun onStringResponseError(string: String) {
                error = string
            }
        }
        EphemeralKeyProvideKoboo(app.appKodein().instance<KobooApiLogged>(), listener, CompositeDisposable())
            .createEphemeralKey("2020-03-02") { }
        waitUntil { error != null }
    }

    @Test
    fun aStripeErrorBodyGivesTheCardMessage() {
        val body = """{"error":{"type":"card_error","code":"expired_card","message":"Your card has expired."}}"""
        // The card_error with code expired_card maps to the app's own expired-card string, not
        // Stripe's English message.
        assertEquals(app.getString(R.string.card_expired_error), StripeErrorParser.parseError(app, body))
    }

    @Test
    fun cardFormRefusesAnExpiryWithoutItsYear() {
        val edit = launch<ActivityCardEdit>(Intent(app, ActivityCardEdit::class.java)).get()
        // A month with a slash but no year is refused with the same expiration toast as a bad
        // date.
        fill(edit, "4242 4242 4242 4242", "12/", "123", "Léa Martin")
        assertEquals(app.getString(R.string.add_card_missing_expiration), ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
    }

    @Test
    fun aCardRowReusedForAnotherCardShowsItUnselected() {
        // pm_1 is stored as the last card used, so the row bound to position 0 starts selected.
        PreferenceUtils.storeLastCardIDUsed(app, "pm_1")
        val cards = arrayListOf(PaymentMethod("pm_1", PaymentMethod.Card(CardBrand.Visa, "4242")), PaymentMethod("pm_2", PaymentMethod.Card(CardBrand.Visa, "5556")))
        val adapter = AdapterListCreditCards(app, false, cards)
        // A themed FrameLayout is enough of a parent to inflate the row outside any list.
        val row = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.AppTheme)), AdapterListCreditCards.TYPE_CARD)
        adapter.onBindViewHolder(row, 0)
        assertTrue(row.itemView.isSelected)
        // Scrolled off, the row now shows the other card; a tap selects it.
        adapter.onBindViewHolder(row, 1)
        // Rebinding the reused holder to pm_2 must clear the selection left by the previous card.
        assertFalse(row.itemView.isSelected)
        row.itemView.performClick()
        assertTrue(row.itemView.isSelected)
    }
}
