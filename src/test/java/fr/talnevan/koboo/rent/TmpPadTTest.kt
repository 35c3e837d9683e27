package fr.talnevan.koboo.rent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityRentSuccess
import fr.talnevan.koboo.activity.ActivityScanBike
import fr.talnevan.koboo.dialog.AbstractDialog
import fr.talnevan.koboo.fragment.FragmentMyRents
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

/** Issue 11, second half: cancelling a scan, my rents, the end of a rent and its zone check, rating. */
class TmpPadTTest : AppTest() {

    private lateinit var uid: String

    @Before
    fun signInAndSync() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@test.fr", "secret1")
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sites = app.kodein.instance<KobooApi>().getSitesList().blockingFirst().response()!!.body()!!
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(sites) } }
    }

    private fun book(site: String, nbBikes: Int) = JsonParser.parseString(
        """{"id":"book-t","user_id":"$uid","site_id":"$site","date":1,"nb_bikes":$nbBikes,"nb_rents_finished":0,"is_long_book":false}"""
    ).asJsonObject.also { server.books.add(it) }

    private fun rent(id: String, bike: String, end: Long? = null) {
        server.rents.add(JsonParser.parseString(
            """{"id":"$id","user_id":"$uid","bike_id":"$bike","start_date":${System.currentTimeMillis() / 1000 - 600},"is_long_rent":false${end?.let { ",\"end_date\":$it,\"rent_price\":150" } ?: ""}}"""
        ).asJsonObject)
    }

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private inline fun <reified T : Fragment> FragmentActivity.find(): T? =
        all(supportFragmentManager).filterIsInstance<T>().firstOrNull { it.isResumed && it.view != null }

    private fun dialogOf(fragment: Fragment, tag: String) = fragment.childFragmentManager.findFragmentByTag(tag) as AbstractDialog?

    private fun myRents(): FragmentMyRents {
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_my_rent)).get()
        var fragment: FragmentMyRents? = null
        waitUntil { main.find<FragmentMyRents>().also { fragment = it }?.view?.findViewById<RecyclerView>(R.id.recyclerViewMyRent)?.childCount ?: 0 > 0 }
        return fragment!!
    }

    @Test
    fun typedNumberRentsAtAContainerSiteAndShowsInMyRents() {
        book("s-gare", 1)
        val scan = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 1, SiteType.TYPE_CONTAINER.id, null, "s-gare")).get()
        scan.findViewById<TextView>(R.id.textViewTypeBikeNumber).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("11")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        try { waitUntil { shadowOf(scan).nextStartedActivityForResult?.also { started = it.intent } != null } } catch (e: IllegalStateException) {
            println("DBG timeout rents=" + server.rents + " frags " + all(scan.supportFragmentManager).map { it.javaClass.simpleName + ":" + it.tag } + " app " + shadowOf(app).nextStartedActivity); throw e }
        assertEquals(ActivityRentSuccess::class.java.name, started!!.component!!.className)
        assertEquals(listOf("b-gare-1"), server.rents.map { it.get("bike_id").asString })
        val row = myRents().requireView().findViewById<RecyclerView>(R.id.recyclerViewMyRent)
        assertTrue(row.findViewById<TextView>(R.id.textViewBikeNumber).text.contains("11"))
    }

}
