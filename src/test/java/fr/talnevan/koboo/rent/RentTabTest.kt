/*
 * Robolectric tests that drive the rent tab of ActivityMain through whole booking flows and then
 * check what the fake `server` recorded: its books, subscriptions and waiting users. Most tests
 * sign in a fresh Firebase user and call openRent, which stores a site id, runs the splash and
 * opens ActivityMain on the rent menu item. The long-term new-user test instead registers the
 * account through the form. Activities that the app starts are read with nextStarted and answered
 * with receiveResult, so the card list, card editor, Bluetooth request and scan screen are not
 * run; the one exception is a test that launches the card list from its intent. waitUntil polls
 * until asynchronous UI changes show up.
 */
package fr.talnevan.koboo.rent

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.auth.FirebaseAuth
import com.stripe.android.Stripe
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityCardEdit
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivityListCards
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityScanBike
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikeEmpty
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikesMoreThanMax
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentSuccess
import fr.talnevan.koboo.dialog.DialogWaitingUserSend
import fr.talnevan.koboo.fragment.FragmentLongRentForm
import fr.talnevan.koboo.fragment.FragmentLongRentPaymentSucces
import fr.talnevan.koboo.fragment.FragmentRent
import fr.talnevan.koboo.fragment.FragmentSummary
import fr.talnevan.koboo.fragment.FragmentTutoBluetoothLocalisation
import fr.talnevan.koboo.fragment.FragmentTutoScan
import fr.talnevan.koboo.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.UUID

class RentTabTest : AppTest() {

    /**
     * Runs after every test so that neither the Firebase session nor the Stripe test switch
     * carries into the next test. The switch goes back to false, under which payments are
     * declined, and the paid long-term test relies on that for its first attempt.
     */
    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        Stripe.setPaymentsSucceedForTests(false)
    }

    /** Opens the rent tab as a user who chose the site and whose app synced at the start. */
    private fun openRent(siteId: String, name: String): ActivityMain {
        // The site id has to be stored before the splash runs so that the sync and the rent tab
        // both load this site.
        PreferenceUtils.storeRenterInfoID(app, siteId)
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        // The splash ends by starting ActivityHome. The test only checks that intent and opens
        // ActivityMain on the rent item itself.
        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_rent)).get()
        // Later steps read views that are filled from the loaded site, so this waits until the
        // header shows the expected site name.
        waitUntil { main.findViewById<TextView>(R.id.textViewContainerName)?.text?.contains(name) == true }
        return main
    }

    private fun signIn() = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email(), "secret12")

    private fun email() = "u${UUID.randomUUID().toString().take(8)}@test.invalid"

    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun <T : View> FragmentActivity.view(id: Int) = findViewById<T>(id)

    /**
     * Gives the fragment currently in the main container, which the tests use to tell which step
     * of the flow is on screen.
     */
    private fun FragmentActivity.shown() = supportFragmentManager.findFragmentById(R.id.container_framelayout)

    /**
     * Gives the first child fragment of type T, such as one of the booking dialogs, or null while
     * none is shown.
     */
    private inline fun <reified T : Fragment> Fragment.dialog() = childFragmentManager.fragments.firstOrNull { it is T }

    private fun FragmentActivity.text(id: Int, text: String) = view<EditText>(id).setText(text)

    /** Chooses bikes, books them with a voucher, and returns from the card list with a card. */
    private fun summaryToCards(main: ActivityMain, nbBikes: Int, voucher: String?) {
        // Only one or two bikes can be picked here: any nbBikes other than 1 taps the two-bike
        // button.
        main.view<Button>(if (nbBikes == 1) R.id.buttonRent1 else R.id.buttonRent2).performClick()
        main.view<Button>(R.id.buttonValidate).performClick()
        waitUntil { main.shown() is FragmentSummary }
        if (voucher != null) {
            main.text(R.id.editTextVoucher, voucher)
            main.view<Button>(R.id.buttonVoucher).performClick()
            // The price before reduction becomes visible once the voucher is applied. After that,
            // the first timeline entry must show the reduced price of 1€.
            waitUntil { main.view<View>(R.id.textViewPriceBeforeReduc)?.visibility == View.VISIBLE }
            val first = main.view<ViewGroup>(R.id.linearLayoutTimeline).getChildAt(0)
            assertEquals("1€", first.findViewById<TextView>(R.id.textViewPrice).text.toString())
        }
        main.view<Button>(R.id.buttonBook).performClick()
        // Booking starts the card list. Instead of running it, the test answers RESULT_OK with a
        // Stripe token extra, as if a card had been chosen.
        val cards = nextStarted()
        assertEquals(ActivityListCards::class.java.name, cards.component!!.className)
        shadowOf(main).receiveResult(cards, Activity.RESULT_OK, Intent().putExtra("ARG_STRIPE_TOKEN", "src_1"))
    }

    @Test
    fun rentTabBooksBikesWithAVoucherThenTheCameraTutorialLeadsToTheScan() {
        signIn()
        val main = openRent("s-gare", "Tours Gare")
        // The s-gare header contains 2 and the three-bike button is hidden, so the two-bike choice
        // below is the largest one offered.
        assertTrue(main.view<TextView>(R.id.textViewContainerName).text.contains("2"))
        assertEquals(View.GONE, main.view<View>(R.id.buttonRent3).visibility)
        summaryToCards(main, 2, "bienvenue")
        // single() fails unless exactly one booking reached the server, and that booking must
        // carry the two bikes chosen.
        assertEquals(2, server.books.single()["nb_bikes"].asInt)

        waitUntil { main.shown() is FragmentTutoScan }
        main.view<Button>(R.id.buttonIUnderstand).performClick()
        // The camera permission is not granted yet, so the tutorial's button asks for it. Granting
        // it in the shadow and delivering the result by hand stands in for the user's answer.
        assertEquals(CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(CAMERA)
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scan = nextStarted()
        assertEquals(ActivityScanBike::class.java.name, scan.component!!.className)
        // The voucher typed on the summary reaches the scan screen as its id, v-bienvenue.
        assertEquals("v-bienvenue", scan.getStringExtra("ARG_ID_VOUCHER"))
    }

    @Test
    fun aPadlockSiteAsksForBluetoothBeforeTheScan() {
        signIn()
        // The camera is granted up front, so the only step left before the scan at s-halles is the
        // Bluetooth tutorial.
        shadowOf(app).grantPermissions(CAMERA)
        val main = openRent("s-halles", "Tours Halles")
        summaryToCards(main, 1, null)
        waitUntil { main.shown() is FragmentTutoBluetoothLocalisation }
        main.view<Button>(R.id.buttonIUnderstand).performClick()
        val enable = nextStarted()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)
        // The adapter is switched on before the enable result is delivered, matching the state the
        // system would leave after the user accepts.
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null)
        assertEquals(ActivityScanBike::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun anEmptySiteNotifiesTheUserAndAnotherSiteCanBeChosen() {
        signIn()
        val main = openRent("s-blois", "Blois Château")
        // Someone rents the last bike; the user refreshes.
        server.sites.first { it["id"].asString == "s-blois" }.getAsJsonArray("bikes")[0].asJsonObject.addProperty("is_available", false)
        shadowOf(main).clickMenuItem(R.id.menu_refresh)
        // The button acts once the server told whether the user is already notified.
        waitUntil { main.view<Button>(R.id.buttonNotify)?.hasOnClickListeners() == true }
        assertEquals(main.getString(R.string.container_no_bike_notify_button), main.view<Button>(R.id.buttonNotify).text.toString())
        main.view<Button>(R.id.buttonNotify).performClick()
        waitUntil { main.view<Button>(R.id.buttonNotify).text == main.getString(R.string.container_no_bike_cancel_notify_button) }
        // A single subscription keyed as user id/site id shows that the notify tap reached the
        // server for s-blois.
        assertEquals(setOf("${uid()}/s-blois"), server.subscriptions)

        var map: GoogleMap? = null
        (main.shown()!!.childFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        // Tapping the info window of the s-gare marker brings up an AlertDialog about switching
        // sites, and its positive button accepts.
        map!!.clickInfoWindow(map!!.markers.first { it.tag == "s-gare" })
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.view<TextView>(R.id.textViewContainerName).text.contains("Tours Gare") }
        assertEquals(View.VISIBLE, main.view<View>(R.id.buttonValidate).visibility)
        // Accepting the switch also stores s-gare as the chosen site, so a later start would open
        // it.
        assertEquals("s-gare", PreferenceUtils.getRenterInfoID(app))
    }

    @Test
    fun aSeasonalSiteBooksAdultAndChildBikesWithinItsOpeningHours() {
        signIn()
        val main = openRent("s-amboise", "Amboise Plage")
        val rent = main.shown() as FragmentRent
        // Converts the preset start time to minutes: for example, 10:15 gives 10 * 60 + 15 = 615.
        // The check below requires 540 to 1110 (9:00 to 18:30) and outside 751 to 839 (12:31 to
        // 13:59).
        val minutes = main.view<Button>(R.id.hourButton).text.toString().toInt() * 60 + main.view<Button>(R.id.minuteButton).text.toString().toInt()
        assertTrue(minutes in 9 * 60..18 * 60 + 30 && minutes !in 12 * 60 + 31 until 14 * 60)
        // Zero adults with an empty child field must be rejected with the empty-booking dialog.
        main.text(R.id.adultEditText, "0")
        main.view<Button>(R.id.buttonBook).performClick()
        waitUntil { rent.dialog<DialogBikeRentBookableNbBikeEmpty>() != null }
        // 4 adults plus 1 child must be rejected as more bikes than the site allows.
        main.text(R.id.adultEditText, "4")
        main.text(R.id.childEditText, "1")
        main.view<Button>(R.id.buttonBook).performClick()
        waitUntil { rent.dialog<DialogBikeRentBookableNbBikesMoreThanMax>() != null }
        // The child field still holds 1 from the previous try, so this books 1 adult and 1 child,
        // which the assertion below confirms.
        main.text(R.id.adultEditText, "1")
        main.view<Button>(R.id.buttonBook).performClick()
        waitUntil { rent.dialog<DialogBikeRentBookableRentSuccess>() != null }
        val book = server.books.single()
        assertEquals(listOf("s-amboise", 1, 1), listOf(book["site_id"].asString, book["nb_adult_bikes"].asInt, book["nb_children_bikes"].asInt))
    }

    /** Picks a start date, a duration and a bike type at the long-term site, then opens the form. */
    private fun longTermForm(duration: Int, electric: Boolean, price: String): ActivityMain {
        val main = openRent("s-avertin", "Saint-Avertin")
        main.view<Button>(R.id.selectLocationStartDateButton).performClick()
        // The date picker is found by its tag and driven directly: a day is selected, the listener
        // is notified, then the picker is dismissed.
        val picker = main.supportFragmentManager.findFragmentByTag("DatePicker") as DatePickerDialog
        // Seven days from today. The fields go into the picker as Calendar holds them, with months
        // counting from 0.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 7) }
        picker.onDayOfMonthSelected(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        picker.notifyOnDateListener()
        picker.dismiss()
        val durations = main.view<RecyclerView>(R.id.rentDurationRecycler)
        // The site offers two durations. The duration argument is the row index, and the tests
        // expect row 0 to be booked as d-1m and row 1 to be sent as d-1y.
        waitUntil { durations.childCount == 2 }
        durations.getChildAt(duration).findViewById<View>(R.id.checkBoxView).performClick()
        main.view<View>(if (electric) R.id.electricalBike else R.id.traditionalBike).performClick()
        // The test waits until Book is enabled after the date, duration and bike type are chosen.
        // The price text must then contain 40 for a one-month traditional bike, or 600 for a
        // one-year electric one.
        waitUntil { main.view<Button>(R.id.buttonBook).isEnabled }
        assertTrue(main.view<TextView>(R.id.priceTextView).text.contains(price))
        main.view<Button>(R.id.buttonBook).performClick()
        waitUntil { main.shown() is FragmentLongRentForm }
        main.text(R.id.userLastName, "Martin")
        main.text(R.id.userFirstName, "Léa")
        main.text(R.id.userPhoneNumber, "0600000000")
        main.text(R.id.userCityName, "Tours")
        return main
    }

    @Test
    fun aLongTermRentIsRequestedByANewUserThenPaid() {
        // There is no signIn here: the form registers the new user, so uid() below reads the
        // account the form created.
        val main = longTermForm(0, electric = false, price = "40")
        main.text(R.id.userMail, email())
        main.text(R.id.userPassword, "secret12")
        main.text(R.id.userConfirmPassword, "secret12")
        main.view<CheckBox>(R.id.contractCheckbox).isChecked = true
        main.view<Button>(R.id.sendRequestButton).performClick()
        // Once registered, the request goes on by itself to the card list.
        val cardsIntent = nextStarted()
        val book = server.books.single()
        // The single booking must belong to the new account, with the one-month duration and a
        // traditional bike.
        assertEquals(listOf(uid(), "d-1m", false), listOf(book["user_id"].asString, book["long_location_duration"].asJsonObject["id"].asString, book["is_electric"].asBoolean))

        val cards = launch<ActivityListCards>(cardsIntent).get()
        waitUntil { cards.view<Button>(R.id.buttonAddCreditCard)?.isShown == true }
        cards.view<Button>(R.id.buttonAddCreditCard).performClick()
        val edit = nextStarted()
        assertEquals(ActivityCardEdit::class.java.name, edit.component!!.className)
        // The card editor's result is faked with the fields of a test card, which adds a row to
        // the list.
        shadowOf(cards).receiveResult(edit, Activity.RESULT_OK, Intent().putExtra("card_number", "4242424242424242")
            .putExtra("card_expiry", "12/40").putExtra("card_cvv", "123").putExtra("card_holder_name", "Léa Martin"))
        val list = cards.view<RecyclerView>(R.id.recyclerViewCards)
        // The list waits for two rows and taps the one at index 1.
        waitUntil { list.isShown && list.childCount == 2 }
        list.getChildAt(1).performClick()
        // The bank declines the first payment: the card list stays, telling why.
        cards.view<View>(R.id.floatingActionButton).performClick()
        waitUntil { cards.view<View>(com.google.android.material.R.id.snackbar_text) != null }
        // After the declined payment, the card list has not finished and is still shown.
        assertTrue(!cards.isFinishing && list.isShown)
        Stripe.setPaymentsSucceedForTests(true)
        cards.view<View>(R.id.floatingActionButton).performClick()
        waitUntil { cards.isFinishing }
        // On success the list finishes with RESULT_OK. Its result intent is then handed back to
        // main as the answer to cardsIntent.
        val result = shadowOf(cards).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(cards).resultCode)

        shadowOf(main).receiveResult(cardsIntent, Activity.RESULT_OK, result)
        // The recap naming Saint-Avertin confirms that the payment-success screen was reached with
        // this booking.
        waitUntil { main.view<TextView>(R.id.recap)?.text?.contains("Saint-Avertin") == true }
        assertTrue(main.shown() is FragmentLongRentPaymentSucces)
        main.view<Button>(R.id.buttonEnd).performClick()
    }

    @Test
    fun aLongTermRentWithoutBikeJoinsTheWaitingList() {
        // The site's bikes are out of service.
        server.sites.first { it["id"].asString == "s-avertin" }.getAsJsonArray("bikes").forEach { it.asJsonObject.addProperty("is_activate", false) }
        val main = longTermForm(1, electric = true, price = "600")
        // With every bike out of service, the send button shows the reservation-request text.
        // Sending then adds the user to the waiting list instead of creating a booking.
        assertEquals(main.getString(R.string.form_validate_reservation), main.view<Button>(R.id.sendRequestButton).text.toString())
        main.view<Button>(R.id.sendRequestButton).performClick()
        waitUntil { (main.shown() as FragmentLongRentForm).dialog<DialogWaitingUserSend>() != null }
        val waiting = server.waitingUsers.single()
        // The waiting-list entry carries the site, the one-year duration picked at row 1 and the
        // last name typed in the form.
        assertEquals(listOf("s-avertin", "d-1y", "Martin"), listOf(waiting["site_id"].asString, waiting["long_location_duration_id"].asString, waiting["lastname"].asString))
    }
}
