/*
 * Runs the rent screens against the test server: scanning a bike to rent it, cancelling a scan,
 * listing rents in My rents, ending a rent with a location check, rating with a retry, and some
 * edge cases. Each test starts with a new signed-up user, location permission, and the server's
 * sites stored in Realm. book() and rent() add JSON records to the server's lists, which the app
 * reads when screens load. myRents() then opens the main screen on the My rents tab and waits for
 * a filled list. Dialogs are found by tag in a fragment's child manager, and screens by searching
 * all nested fragments.
 */
package fr.talnevan.koboo.rent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityRentSuccess
import fr.talnevan.koboo.activity.ActivityScanBike
import fr.talnevan.koboo.dialog.AbstractDialog
import fr.talnevan.koboo.fragment.FragmentMyRents
import fr.talnevan.koboo.fragment.FragmentScanBikesContainer
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.rest.KobooApi
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import fr.talnevan.koboo.fragment.FragmentScanBikesNoLock
import fr.talnevan.koboo.model.Site
import android.view.View
import fr.talnevan.koboo.activity.ActivitySos
import org.robolectric.shadows.ShadowToast

/** Issue 11, second half: cancelling a scan, my rents, the end of a rent and its zone check, rating. */
class MyRentsTest : AppTest() {

    /**
     * Set in the setup and put into every booking and rent so they belong to the signed-in user.
     */
    private lateinit var uid: String

    @Before
    fun signInAndSync() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@test.fr", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sites = app.kodein.instance<KobooApi>().getSitesList().blockingFirst().response()!!.body()!!
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(sites) } }
    }

    /**
     * Adds a booking of nbBikes bikes at site, with no rent finished. It returns the object stored
     * in server.books, so a test can read updates the server makes to it, such as nb_bikes after a
     * cancel.
     */
    private fun book(site: String, nbBikes: Int) = JsonParser.parseString(
        """{"id":"book-t","user_id":"$uid","site_id":"$site","date":1,"nb_bikes":$nbBikes,"nb_rents_finished":0,"is_long_book":false}"""
    ).asJsonObject.also { server.books.add(it) }

    private fun rent(id: String, bike: String, end: Long? = null) {
        // start_date is ten minutes before now, in seconds. With end, the rent also gets end_date
        // and rent_price 150 and is finished; without it, nothing follows is_long_rent.
        server.rents.add(JsonParser.parseString(
            """{"id":"$id","user_id":"$uid","bike_id":"$bike","start_date":${System.currentTimeMillis() / 1000 - 600},"is_long_rent":false${end?.let { ",\"end_date\":$it,\"rent_price\":150" } ?: ""}}"""
        ).asJsonObject)
    }

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * First resumed fragment of type T with a view, searched through nested managers; null while
     * none exists yet.
     */
    private inline fun <reified T : Fragment> FragmentActivity.find(): T? =
        all(supportFragmentManager).filterIsInstance<T>().firstOrNull { it.isResumed && it.view != null }

    /**
     * The cast allows null, so this returns null while no dialog with the tag exists.
     */
    private fun dialogOf(fragment: Fragment, tag: String) = fragment.childFragmentManager.findFragmentByTag(tag) as AbstractDialog?

    private fun myRents(): FragmentMyRents {
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_my_rent)).get()
        var fragment: FragmentMyRents? = null
        // Polls until a resumed My rents fragment has at least one row, keeping the last fragment
        // found.
        waitUntil { main.find<FragmentMyRents>().also { fragment = it }?.view?.findViewById<RecyclerView>(R.id.recyclerViewMyRent)?.childCount ?: 0 > 0 }
        return fragment!!
    }

    @Test
    fun scannedBikeIsRentedAtAContainerSiteAndShowsInMyRents() {
        // One bike is booked at the container site before the scan screen opens for that booking.
        book("s-gare", 1)
        val scan = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 1, SiteType.TYPE_CONTAINER.id, null, "s-gare")).get()
        // The camera hands the QR code it read to the scan screen
        scan.find<FragmentScanBikesContainer>()!!.handleResult(Result("11", null, null, BarcodeFormat.QR_CODE))
        var started: Intent? = null
        // Polls for the next activity started for a result, which must be ActivityRentSuccess.
        waitUntil { shadowOf(scan).nextStartedActivityForResult?.also { started = it.intent } != null }
        assertEquals(ActivityRentSuccess::class.java.name, started!!.component!!.className)
        // QR code 11 maps to bike b-gare-1, and exactly one rent was created.
        assertEquals(listOf("b-gare-1"), server.rents.map { it.get("bike_id").asString })
        // My rents then shows the new rent, whose first row contains bike number 11.
        val row = myRents().requireView().findViewById<RecyclerView>(R.id.recyclerViewMyRent)
        assertTrue(row.findViewById<TextView>(R.id.textViewBikeNumber).text.contains("11"))
    }

    @Test
    fun cancellingAScanGivesTheBikesBack() {
        val book = book("s-gare", 2)
        // Two bikes are booked, and the scan is cancelled before any bike is scanned.
        val scan = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 2, SiteType.TYPE_CONTAINER.id, null, "s-gare")).get()
        scan.findViewById<TextView>(R.id.textViewFinishRent).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Confirms the cancel in the dialog that finishing opened.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonValidate).performClick()
        waitUntil { scan.isFinishing }
        // The server changed the returned booking in place: nb_bikes went from 2 to 0.
        assertEquals(0, book.get("nb_bikes").asInt)
    }

    @Test
    fun endOfRentChecksTheZone() {
        book("s-gare", 1) // a dated booking keeps the books tab (which leaves for a bare my rents when there is none)
        rent("rent-t", "b-nolock-1")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fragment = myRents()
        // Clears the location dialog field, taps bring-and-pay, waits for a new dialog, then
        // reports a GPS fix with 5 m accuracy at the current time. Clearing the field first lets
        // the wait see the new dialog rather than the earlier one.
        fun endAt(latitude: Double, longitude: Double) {
            fragment.dialogGetUserLocation = null
            fragment.requireView().findViewById<Button>(R.id.buttonBringAndPayBike).performClick()
            waitUntil { fragment.dialogGetUserLocation != null }
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
            })
        }

        // Far from every site: the rent stays running and the return zone is shown
        endAt(47.0, 0.0)
        // The not-in-zone dialog appears, and the rent on the server still has no end_date.
        waitUntil { dialogOf(fragment, "dialog_not_in_zone") != null }
        assertTrue(!server.rents[0].has("end_date"))

        // Inside the no-lock site's zone: the rent ends
        endAt(47.352, 0.663)
        waitUntil { dialogOf(fragment, "dialog_end_rent_success") != null }
        // The server's rent now has an end_date.
        assertTrue(server.rents[0].has("end_date"))
    }

    @Test
    fun ratingIsSentAndRetriedAfterAFailure() {
        book("s-gare", 1)
        // The rent ended a minute ago, so it shows with a rate button.
        rent("rent-t", "b-gare-2", System.currentTimeMillis() / 1000 - 60)
        val fragment = myRents()
        // The rent is removed after the list has loaded, so the first rating is sent for a rent
        // the server does not know.
        val saved = server.rents.removeAt(0)
        fragment.requireView().findViewById<Button>(R.id.buttonRate).performClick()
        // Waits until the rating dialog has built its Dialog, so its views exist.
        waitUntil { dialogOf(fragment, "rateRent")?.dialog != null }
        val rating = dialogOf(fragment, "rateRent")!!.dialog!!
        rating.findViewById<ImageView>(R.id.imageViewGood).performClick()
        rating.findViewById<EditText>(R.id.editTextComment).setText("Super")
        rating.findViewById<Button>(R.id.buttonValidate).performClick()

        // The rent is unknown to the server: the error's retry sends the rating again
        waitUntil { dialogOf(fragment, "dialog_end_rent_error")?.dialog != null }
        // The rent is restored before retrying. The feedback must then carry the choice and
        // comment entered before the failure.
        server.rents.add(saved)
        dialogOf(fragment, "dialog_end_rent_error")!!.dialog!!.findViewById<Button>(R.id.buttonValidate).performClick()
        waitUntil { server.feedbacks.isNotEmpty() }
        assertEquals("good", server.feedbacks[0].get("user_feedback_opinion").asString)
        assertEquals("Super", server.feedbacks[0].get("user_feedback").asString)
    }

    @Test
    fun aScannedBikeIsRentedWhenItsSiteIsNotStoredOnThePhone() {
        book("s-gare", 1)
        // Deletes s-gare from Realm so the scan screen cannot find the site locally; the rent must
        // still be made for b-gare-1.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.where(Site::class.java).equalTo("id", "s-gare").findAll().deleteAllFromRealm() } }
        val scan = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 1, SiteType.TYPE_CONTAINER.id, null, "s-gare")).get()
        scan.find<FragmentScanBikesContainer>()!!.handleResult(Result("11", null, null, BarcodeFormat.QR_CODE))
        waitUntil { server.rents.isNotEmpty() }
        assertEquals(listOf("b-gare-1"), server.rents.map { it.get("bike_id").asString })
    }

    @Test
    fun aNoLockBikeCheckAnsweredWhileTheAppIsInTheBackgroundShowsTheBike() {
        // The controller is kept so the test can drive the screen's lifecycle.
        val controller = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 1, SiteType.TYPE_NO_LOCK.id, null, "s-joue"))
        val fragment = controller.get().find<FragmentScanBikesNoLock>()!!
        // The code is read as the user sends the app to the background; the server answers then.
        controller.pause().stop()
        fragment.handleResult(Result("41", null, null, BarcodeFormat.QR_CODE))
        waitUntil { fragment.childFragmentManager.findFragmentByTag("dialog_bike_available") != null }
    }

    @Test
    fun sosWithoutAnOpenRentStillSendsTheMail() {
        val sos = launch<ActivitySos>(Intent(app, ActivitySos::class.java)).get()
        // No rent exists for this user, so the send runs without one.
        sos.findViewById<View>(R.id.buttonSend).performClick()
        // No mail app here: the screen says so instead of sending.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.generic_no_application_for_action) }
    }

    @Test
    fun anOverdueLongRentShowsNoTimeLeft() {
        book("s-gare", 1)
        // Seconds. The long rent started 40 days ago, and its long_rent_end_date passed 3 days
        // ago, at 86400 seconds a day.
        val now = System.currentTimeMillis() / 1000
        server.rents.add(JsonParser.parseString(
            """{"id":"rent-l","user_id":"$uid","bike_id":"b-gare-2","start_date":${now - 40 * 86400},"is_long_rent":true,"long_rent_end_date":${now - 3 * 86400}}"""
        ).asJsonObject)
        val list = myRents().requireView().findViewById<RecyclerView>(R.id.recyclerViewMyRent)
        // Once the end date has passed, the time-left text must be empty.
        assertEquals("", list.findViewById<TextView>(R.id.textViewItemMyRentLongDuration).text.toString())
    }
}
