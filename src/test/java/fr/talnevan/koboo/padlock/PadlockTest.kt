/*
 * Drives the app's padlock flows end to end against a simulated Bluetooth padlock. reach() wires a
 * Padlock object into Robolectric's Bluetooth shadows so that the app's GATT connection is
 * intercepted, and unlock() adds a running rent on the test server, opens My rents and taps
 * unlock. Each test then waits for the screen's dialogs or for events from listeners, and checks
 * the padlock's locked flag. The GATT callback and GATT object that reach() captures are kept in
 * fields so a test can push notification frames to the app directly. They are set only once the
 * app connects, so reach() must run first.
 */
package fr.talnevan.koboo.padlock

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.weldator.lockcore.ble.BleCallback
import com.weldator.lockcore.ble.BleService
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.bluetooth.BleListener
import fr.talnevan.koboo.bluetooth.PadlockManagerProxy
import fr.talnevan.koboo.cadenas.utils.CommandUtil
import fr.talnevan.koboo.fragment.FragmentMyRents
import fr.talnevan.koboo.model.PadlockType
import fr.talnevan.koboo.rest.KobooApi
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.padlock.Padlock
import java.util.UUID
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import fr.talnevan.koboo.activity.ActivityScanBike
import fr.talnevan.koboo.fragment.FragmentScanBikesFF
import fr.talnevan.koboo.model.SiteType

/** Issue 12: unlocking a rented bike's padlock from My rents, old and MOSE, and the old padlock's frames. */
class PadlockTest : AppTest() {

    @Before
    fun signInAndSync() {
        // Signs up a fresh user, grants location, then fetches the sites through the app's
        // injected KobooApi and stores them in Realm so screens find sites and bikes locally.
        // blockingFirst waits for the first emission, and the two !! fail the setup at once if the
        // response or its body is missing.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@test.fr", "secret1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sites = app.kodein.instance<KobooApi>().getSitesList().blockingFirst().response()!!.body()!!
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(sites) } }
    }

    /**
     * Collects fragments depth first, each followed by those nested in its child manager, because
     * My rents may sit inside another fragment rather than directly in the activity.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * The app's own GATT callback, captured at connection; send() calls onCharacteristicChanged on
     * it to feed frames as if the padlock sent them. Null until the connection interceptor has
     * run.
     */
    private var client: BluetoothGattCallback? = null
    private var gatt: BluetoothGatt? = null

    /** Puts the padlock in reach of the app's Bluetooth. */
    private fun reach(p: Padlock) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The adapter must be enabled before the app can scan or connect through it.
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(p.macAddress)
        // Runs when the app connects to this device. It exposes the padlock's services, allows
        // notifications on its notifier characteristic, and replaces the app's callback with the
        // one p.attach builds from the GATT and the app's callback.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val g = shadowOf(gatt)
            p.services.forEach(g::addDiscoverableService)
            g.allowCharacteristicNotification(p.notifier)
            // The app's callback is saved before it is replaced, so frames sent through client
            // reach the app rather than the padlock's callback.
            client = g.gattCallback
            this.gatt = gatt
            g.setGattCallback(p.attach(gatt, g.gattCallback))
        }
        // A MOSE padlock is reached through BleService, so binding to it is answered with a
        // service set up here. An old padlock is found by scanning instead, so a scan result for
        // the device is queued with an RSSI of -60.
        if (p.mose) {
            val service = Robolectric.setupService(BleService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BleService::class.java), service.onBind(null))
        } else {
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
        }
    }

    /** Puts the padlock in reach, rents its bike and clicks unlock in My rents; returns the screen. */
    private fun unlock(p: Padlock, bike: String): FragmentMyRents {
        // The padlock is put in reach before the screen opens, so it can be found once unlock is
        // tapped.
        reach(p)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // start_date is in seconds, ten minutes before now, and there is no end_date, so the rent
        // is listed as open.
        server.rents.add(JsonParser.parseString(
            """{"id":"rent-t","user_id":"$uid","bike_id":"$bike","start_date":${System.currentTimeMillis() / 1000 - 600},"is_long_rent":false}"""
        ).asJsonObject)
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_my_rent)).get()
        var fragment: FragmentMyRents? = null
        // Polls until a resumed My rents fragment shows at least one row. The fragment is searched
        // again on each pass because it may not exist yet when the activity starts.
        waitUntil {
            fragment = all(main.supportFragmentManager).filterIsInstance<FragmentMyRents>().firstOrNull { it.isResumed }
            fragment?.view?.findViewById<RecyclerView>(R.id.recyclerViewMyRent)?.childCount ?: 0 > 0
        }
        fragment!!.requireView().findViewById<TextView>(R.id.buttonUnlock).performClick()
        return fragment!!
    }

    /**
     * True while a dialog with that tag is attached to the screen's child fragment manager.
     */
    private fun FragmentMyRents.shows(tag: String) = childFragmentManager.findFragmentByTag(tag) != null

    @Test
    fun oldPadlockUnlocksFromMyRents() {
        // false selects the old padlock path in reach(), which queues a scan result rather than
        // binding BleService.
        val p = Padlock("AA:00:00:00:00:21", false)
        val fragment = unlock(p, "b-halles-1")
        waitUntil { fragment.shows("dialog_unlock") }
        // The success dialog alone is not enough: p.locked must also be false, so the padlock
        // really received the unlock.
        assertFalse(p.locked)
    }

    @Test
    fun mosePadlockUnlocksFromMyRents() {
        val p = Padlock("AA:00:00:00:00:31", true)
        val fragment = unlock(p, "b-ff-1")
        waitUntil { fragment.shows("dialog_unlock") }
        assertFalse(p.locked)
    }

    @Test
    fun padlockThatDoesNotAnswerShowsTheError() {
        // silent is set before reach, so the padlock never answers. The app must then show its
        // unlock error and leave it locked.
        val p = Padlock("AA:00:00:00:00:22", false).apply { silent = true }
        val fragment = unlock(p, "b-halles-2")
        waitUntil { fragment.shows("dialog_error_unlock") }
        // Checks as well that the success dialog never appeared alongside the error.
        assertTrue(p.locked && !fragment.shows("dialog_unlock"))
    }

    @Test
    fun moseReadAnswersTheCallbackItWasAskedFor() {
        val p = Padlock("AA:00:00:00:00:32", true)
        reach(p)
        // The service is driven directly here rather than through the app's binding, and init is
        // called with nulls before any other call.
        val service = Robolectric.setupService(BleService::class.java).apply { init(null, null, null) }
        val events = mutableListOf<String>()
        // Each read is requested from the callback of the step before it: battery once connected,
        // version once the battery arrives.
        service.setCallBack(object : BleCallback() {
            override fun onConnected() = service.getBatteryValue()
            // The software version is asked as soon as the battery value comes.
            override fun onBatteryValue(isSuccess: Boolean, result: Int) { events += "battery $isSuccess $result"; service.getSoftVersion() }
            override fun onSoftVersion(isSuccess: Boolean, version: String?) { events += "version $isSuccess" }
        }, "test")
        service.connectDevice(p.macAddress)
        // Waits for both events so the version answer is recorded before comparing.
        waitUntil { events.size > 1 }
        // The battery read succeeds with 80 and the version read reports failure. The exact list
        // pins each answer to the callback that asked for it.
        assertEquals(listOf("battery true 80", "version false"), events)
    }

    @Test
    fun oldPadlockDropsFramesWithABadCrcAndDecodesTheOthers() {
        val p = Padlock("AA:00:00:00:00:21", false)
        reach(p)
        val events = mutableListOf<String>()
        // Records each listener event as text so the order and content can be compared in one
        // assertion.
        PadlockManagerProxy.registerManager(object : BleListener {
            override fun handLockStatus(battery: Float, status: Int, macAddress: String, type: PadlockType) { events += "status $status $battery" }
            override fun handLockOpen(macAddress: String, type: PadlockType) { events += "open" }
            override fun handLockClose(macAddress: String, type: PadlockType) { events += "close" }
            override fun onError(error: String, type: PadlockType) { events += "error" }
        })
        PadlockManagerProxy.connectToPadlock(app, PadlockType.OLD_PADLOCK, p.macAddress)
        // The first event, the status reported on connection, also shows that client and gatt are
        // set before send() uses them.
        waitUntil { events.isNotEmpty() }
        // Sets the characteristic's value and calls the app's captured callback, as a notification
        // from the padlock would.
        fun send(frame: ByteArray) {
            p.notifier.value = frame
            client!!.onCharacteristicChanged(gatt!!, p.notifier, frame)
        }
        val open = CommandUtil.frame(0, 5, 0x21, 0)
        // A copy with byte 9 changed is sent first and must produce no event. clone() keeps open
        // intact for the second send, which must yield "open".
        send(open.clone().also { it[9]++ })
        send(open)
        waitUntil { events.size > 1 }
        // Exactly two events: the connection status, then the open from the valid frame.
        assertEquals(listOf("status 1 4.1", "open"), events)
    }

    @Test
    fun aFreeFloatingScanSendsTheBatteryThePadlockReports() {
        // A MOSE padlock is in reach while bike QR code 31 is scanned at the free-floating site.
        reach(Padlock("AA:00:00:00:00:31", true))
        val scan = launch<ActivityScanBike>(ActivityScanBike.getIntent(app, "tok_visa", "book-t", 1, SiteType.TYPE_FREE_FLOATING.id, null, "s-guinguette")).get()
        // Hands the QR code to the scan fragment as the camera would; single() fails if there are
        // no FF scan fragments or more than one.
        all(scan.supportFragmentManager).filterIsInstance<FragmentScanBikesFF>().single().handleResult(Result("31", null, null, BarcodeFormat.QR_CODE))
        val bike = server.sites.flatMap { it.getAsJsonArray("bikes") }.map { it.asJsonObject }.single { it["id"].asString == "b-ff-1" }
        // Passes once the server's copy of bike b-ff-1 holds charge_level 80, the battery this
        // padlock reports.
        waitUntil { bike["charge_level"].asInt == 80 }
    }

    @Test
    fun theSearchForAnOldPadlockOutOfReachStopsWhenItIsLetGo() {
        // No reach() here, so no scan result is queued and the padlock stays out of reach.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        PadlockManagerProxy.connectToPadlock(app, PadlockType.OLD_PADLOCK, "AA:00:00:00:00:23")
        // Asking twice for the same address must still leave one active scan.
        PadlockManagerProxy.connectToPadlock(app, PadlockType.OLD_PADLOCK, "AA:00:00:00:00:23")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(1, scanner.activeScans.size)
        // Letting the old padlock go must stop that scan.
        PadlockManagerProxy.disconnectPadlock(PadlockType.OLD_PADLOCK)
        assertEquals(0, scanner.activeScans.size)
    }
}
