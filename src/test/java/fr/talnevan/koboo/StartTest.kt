/*
 * Drives the app's start from the splash screen against the test server. The tests cover the
 * first-run site choice on the map, a stored site going straight to Home, how ads end, a refused
 * location permission, and a rotation while the site dialog is open. Robolectric only records the
 * intents an activity starts, so each test waits for the next one with nextStarted and launches it
 * itself. waitUntil lets the app's background work and the main looper run until the expected
 * marker, dialog or store content appears.
 */
package fr.talnevan.koboo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.openexplore.Trail
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.velnerel.adium.lib.PlatiniumAdStatus
import fr.velnerel.adium.lib.PlatiniumInterstitialAd
import fr.velnerel.adium.lib.PlatiniumInterstitialAdDialogFragment
import fr.velnerel.adium.lib.PlatiniumInterstitialAdListener
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.DialogFragment
import com.tbruyelle.rxpermissions2.RxPermissions

class StartTest : AppTest() {

    @Test
    fun firstRunSyncsThenChoosesASiteAndOpensHome() {
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        val choice = nextStarted()
        assertEquals(ActivityChooseRenterInfo::class.java.name, choice.component!!.className)

        val activity = launch<ActivityChooseRenterInfo>(choice).get()
        // The map fragment hands over the map asynchronously, so the test waits for markers before
        // it uses the map.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.isNotEmpty() == true }
        // Markers carry the site id in their tag. Clicking the info window of s-gare opens the
        // confirmation dialog that the next lines accept.
        map!!.clickInfoWindow(map!!.markers.first { it.tag == "s-gare" })
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val home = nextStarted()
        assertEquals(ActivityHome::class.java.name, home.component!!.className)
        // Confirming the dialog stores the chosen site id before Home is started.
        assertEquals("s-gare", PreferenceUtils.getRenterInfoID(app))
        val homeActivity = launch<ActivityHome>(home).get()
        waitUntil { homeActivity.findViewById<TextView>(R.id.textViewRenterInfo)?.text?.contains("Tours Gare") == true }

        // The store holds the server's sites and, once the sync is complete, its trails.
        waitUntil { Realm.getDefaultInstance().use { it.where(Trail::class.java).count() } > 0 }
        // use closes each Realm instance opened on the test thread once the check is done.
        Realm.getDefaultInstance().use { realm ->
            assertEquals(server.sites.size.toLong(), realm.where(Site::class.java).count())
            assertTrue(realm.where(Site::class.java).equalTo("id", "s-gare").findFirst()!!.bikes!!.isNotEmpty())
        }
    }

    /** Records each end of an ad, with whether it came on the main thread. */
    private class Ends : PlatiniumInterstitialAdListener {
        /**
         * A thread-safe list, since an ad may end on a thread other than the test's.
         */
        val ends = CopyOnWriteArrayList<String>()
        override fun adDidTerminate(plaAdStatus: PlatiniumAdStatus) {
            // An entry reads like "OK true": the status, then whether the call ran on the main
            // looper.
            ends += "${plaAdStatus.status} ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        override fun adDidShow() {}
        override fun adClicked() {}
    }

    @Test
    fun anAdClosedByTheUserEndsOnce() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        var ad: PlatiniumInterstitialAdDialogFragment? = null
        // The splash shows its ad as a dialog fragment under this tag. Polling until its dialog is
        // showing ensures the close button exists.
        waitUntil {
            ad = splash.supportFragmentManager.findFragmentByTag("platinium_ad_dialog_fragment") as PlatiniumInterstitialAdDialogFragment?
            ad?.dialog?.isShowing == true
        }
        val listener = Ends()
        // The listener is set after the ad has shown, so only endings after this point are
        // recorded.
        ad!!.setListener(listener)
        ad!!.dialog!!.findViewById<View>(lib.pps.openium.fr.platiniumpushlib.R.id.platinium_ad_dialog_ImageButton_close).performClick()
        // The ad's display time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Exactly one entry is expected: closing the ad and then letting its display time run out
        // must not end it a second time.
        assertEquals(listOf("OK true"), listener.ends)
    }

    @Test
    fun aMalformedAdEndsOnceOnTheMainThread() {
        // Port 0 lets the system pick a free port, which is read back below from ads.address.port.
        val ads = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes the response chunked, and it ends when the body stream closes. The
        // body is not valid JSON because ad-1 is unquoted, so parsing the ad fails.
        ads.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("{\"id\":ad-1}".toByteArray()) } }
        ads.start()
        // Points the ad library at this server, replacing the URL that startServer set.
        PlatiniumInterstitialAd.mServerUrl = "http://127.0.0.1:${ads.address.port}"
        val listener = Ends()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // startAd gets the listener directly, so its ending is recorded from the start.
        PlatiniumInterstitialAd(splash, listener).startAd("app-1", 5)
        // The splash's own sync ends too before its server goes.
        waitUntil { listener.ends.any { it.endsWith("true") } && splash.isFinishing }
        ads.stop(0)
        // The malformed ad ends once, with JSON_ERROR, delivered on the main looper.
        assertEquals(listOf("JSON_ERROR true"), listener.ends)
    }

    @Test
    fun storedSiteGoesStraightHome() {
        // A stored site id makes the splash skip the site choice.
        PreferenceUtils.storeRenterInfoID(app, "s-halles")
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun sitesAddedAfterTheLocationIsRefusedStillGetTheirMarkers() {
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        val activity = launch<ActivityChooseRenterInfo>(nextStarted()).get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.isNotEmpty() == true }
        waitUntil { Realm.getDefaultInstance().use { it.where(Trail::class.java).count() } > 0 }
        // The user refuses the location.
        var asker: RxPermissions.Asker? = null
        // RxPermissions asks for permissions through a fragment of type Asker. The test waits for
        // it, then answers as the system dialog would on a refusal.
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<RxPermissions.Asker>().firstOrNull().also { asker = it } != null }
        // The answer is a denial of fine location, given with request code 1.
        asker!!.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))

        // The new site is written only after the refusal. A marker for it shows that the map still
        // follows the store's changes once location is refused.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(Site(id = "s-neuf", name = "Tours Nord", latitude = 47.41, longitude = 0.69)) } }
        waitUntil { map!!.markers.any { it.tag == "s-neuf" } }
    }

    @Test
    fun aSitePickedBeforeARotationIsTheOneConfirmedAfterIt() {
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        // Kept as a controller so that recreate can rebuild the activity below.
        val choice = launch<ActivityChooseRenterInfo>(nextStarted())
        var map: GoogleMap? = null
        (choice.get().supportFragmentManager.findFragmentById(R.id.frameLayoutMap) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.isNotEmpty() == true }
        map!!.clickInfoWindow(map!!.markers.first { it.tag == "s-gare" })
        // The site dialog is a fragment tagged renter_info. Its presence means the pick was made
        // before the rotation.
        waitUntil { choice.get().supportFragmentManager.findFragmentByTag("renter_info") != null }

        // recreate takes the configuration-change path, destroying the activity and rebuilding it
        // from its saved state.
        choice.recreate()
        var dialog: androidx.appcompat.app.AlertDialog? = null
        // The dialog is looked up again on the rebuilt activity, because the earlier one belonged
        // to the destroyed instance.
        waitUntil { ((choice.get().supportFragmentManager.findFragmentByTag("renter_info") as DialogFragment?)?.dialog as androidx.appcompat.app.AlertDialog?).also { dialog = it }?.isShowing == true }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
        // The stored id is that of the site picked before the rotation.
        assertEquals("s-gare", PreferenceUtils.getRenterInfoID(app))
    }
}
