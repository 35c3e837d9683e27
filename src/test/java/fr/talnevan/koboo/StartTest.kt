package fr.talnevan.koboo

import android.content.DialogInterface
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.utils.PreferenceUtils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {

    @Test
    fun firstRunSyncsThenChoosesASiteAndOpensHome() {
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        val choice = nextStarted()
        assertEquals(ActivityChooseRenterInfo::class.java.name, choice.component!!.className)

        val activity = launch<ActivityChooseRenterInfo>(choice).get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.isNotEmpty() == true }
        map!!.clickInfoWindow(map!!.markers.first { it.tag == "s-gare" })
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val home = nextStarted()
        assertEquals(ActivityHome::class.java.name, home.component!!.className)
        assertEquals("s-gare", PreferenceUtils.getRenterInfoID(app))
        val homeActivity = launch<ActivityHome>(home).get()
        waitUntil { homeActivity.findViewById<TextView>(R.id.textViewRenterInfo)?.text?.contains("Tours Gare") == true }

        // The store holds the server's sites and, once the sync is complete, its trails.
        waitUntil { Realm.getDefaultInstance().use { it.where(Trail::class.java).count() } > 0 }
        Realm.getDefaultInstance().use { realm ->
            assertEquals(server.sites.size.toLong(), realm.where(Site::class.java).count())
            assertTrue(realm.where(Site::class.java).equalTo("id", "s-gare").findFirst()!!.bikes!!.isNotEmpty())
        }
    }

    @Test
    fun storedSiteGoesStraightHome() {
        PreferenceUtils.storeRenterInfoID(app, "s-halles")
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
    }
}
