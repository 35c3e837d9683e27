/*
 * Checks the app's push handling. Messages given to KobooFirebaseMessagingService become
 * notifications whose id is the hashCode of their rent id, and whose actions and replies reach the
 * test server. The OKPPS library's tests cover registering this device and routing its
 * notifications to screens. Each test runs with a fresh user created in signIn and signed out in
 * signOut. Notifications are read back through the shadow NotificationManager, and rating replies
 * go through reply(), which fills a RemoteInput result as the system would. The library tests
 * install the PlayServices shadow so Play services report as available; without it, registration
 * fails.
 */
package fr.talnevan.koboo.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.RemoteInput
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.android.gms.iid.InstanceID
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityContinueRent
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.service.KobooFirebaseMessagingService
import fr.talnevan.koboo.service.NotificationReceiver
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.velnerel.pps.lib.OKPPSErrorHandler
import fr.velnerel.pps.lib.OKPPSLib
import fr.velnerel.pps.lib.OKPPSOpenIntentService
import fr.velnerel.pps.lib.OKPPSPendingIntentBuilder
import fr.talnevan.koboo.activity.ActivityHome
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

class PushTest : AppTest() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Built on first use, so the service is created only once a test pushes a message or a token.
     */
    private val service by lazy { Robolectric.buildService(KobooFirebaseMessagingService::class.java).create().get() }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    @Before
    fun signIn() {
        auth.createUserWithEmailAndPassword("u${UUID.randomUUID()}@example.org", "secret1")
    }

    @After
    fun signOut() = auth.signOut()

    /**
     * Sends a data-only message from "server" with the pairs as its data map and no notification
     * part.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage("server", mapOf(*data), null))

    /** Answers a rent's rating notification with a comment, as its reply action does. */
    private fun reply(rent: String, comment: String) {
        // The rating notification's first action carries a RemoteInput. The comment is stored
        // under its result key in a blank intent, and the action's PendingIntent is sent with that
        // intent, as tapping send does.
        val reply = notifications.getNotification(rent.hashCode()).actions[0]
        val answer = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(reply.remoteInputs[0].resultKey).build()), answer,
            Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, comment) })
        reply.actionIntent.send(app, 0, answer)
    }

    @Test
    fun aNewTokenReachesTheServerOnlyWithASignedInUser() {
        val user = auth.currentUser!!
        auth.signOut()
        // The first token arrives with nobody signed in and must be dropped.
        service.onNewToken("new")
        auth.signInWithEmailAndPassword(user.email, "secret1")
        service.onNewToken("new")
        waitUntil { server.pushTokens.isNotEmpty() }
        // single() checks that only the token sent after signing back in reached the server, tied
        // to the user's uid.
        assertEquals(user.uid, server.pushTokens.single()["user_id"].asString)
    }

    @Test
    fun aRatingFromTheEndOfRentNotificationPostsTheFeedback() {
        server.rents.add(JsonObject().apply { addProperty("id", "rent-9"); addProperty("user_id", auth.currentUser!!.uid) })
        push("type" to "endContainerRent", "rent_id" to "rent-9", "message" to "Comment était votre balade ?")
        val shown = notifications.getNotification("rent-9".hashCode())
        // The notification's id is the hashCode of the rent id, and its text is the pushed
        // message.
        assertEquals("Comment était votre balade ?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The user taps "good" in the notification, then replies with a comment.
        PendingIntent.getBroadcast(app, 4 * "rent-9".hashCode() + 3, Intent(app, NotificationReceiver::class.java), PendingIntent.FLAG_NO_CREATE)!!.send()
        // Waits for the notification to be reposted with a reply action after the rating choice.
        waitUntil { notifications.getNotification("rent-9".hashCode()).actions?.isNotEmpty() == true }
        reply("rent-9", "Super vélo")

        waitUntil { server.feedbacks.isNotEmpty() }
        val feedback = server.feedbacks.single()
        assertEquals("rent-9", feedback["rent_id"].asString)
        assertEquals("good", feedback["user_feedback_opinion"].asString)
        assertEquals("Super vélo", feedback["user_feedback"].asString)
        // After the feedback is posted, the same notification id is reused to thank the user.
        assertEquals(app.getString(R.string.payment_success_thanks),
            notifications.getNotification("rent-9".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun anEndOfLocationPushOpensContinueRentForItsRent() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // The bike and rent are stored locally so ActivityContinueRent can find the bike
                // number, 7, from the rent id.
                it.insertOrUpdate(Bike(id = "b-7", number = 7))
                it.insertOrUpdate(Rent(id = "rent-7", bike_id = "b-7"))
            }
        }
        push("type" to "endLocation", "rent_id" to "rent-7", "site_id" to "s-gare", "message" to "Votre location se termine")
        // The push stores its site id as renter info at once, before any tap.
        assertEquals("s-gare", PreferenceUtils.getRenterInfoID(app))
        notifications.getNotification("rent-7".hashCode()).contentIntent.send()
        // nextStarted gives the intent that the content intent started.
        val opened = nextStarted()
        assertEquals(ActivityContinueRent::class.java.name, opened.component!!.className)
        // The screen is launched with that intent, so it reads the rent from it and must show bike
        // number 7.
        val screen = launch<ActivityContinueRent>(opened).get()
        assertTrue(screen.findViewById<TextView>(R.id.textViewHappy).text.contains("7"))
    }

    /** The README's example of the push library, against the stand-in push server. */
    private fun pushLibrary(listener: OKPPSErrorHandler) =
        OKPPSLib.Builder(app, false, "koboo-prod", "koboo-dev", "sender-1", OKPPSLib.Builder.MODE.ASYNC, listener)
            .setServerUrl("http://localhost:${server.ppsPort}")
            .build()

    /** A device with Google Play services, which the push library needs. */
    @Implements(GoogleApiAvailability::class)
    class PlayServices {
        // Under this shadow, every availability check answers SUCCESS.
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
    }

    @Test
    @Config(shadows = [PlayServices::class])
    fun thePushLibraryRegistersThisDeviceWithThePushServer() {
        val listener = OKPPSErrorHandler()
        val lib = pushLibrary(listener)
        // register returns true when it could start. In ASYNC mode the outcome reaches the
        // listener later, so the test waits for either success or an error.
        assertTrue(lib.register())
        waitUntil { listener.hasSuccess() || listener.hasErrors() }
        assertTrue(listener.hasSuccess())
        val device = server.pushDevices.single()
        assertEquals("koboo-prod", device["app"].asString)
        // The stored token must be the one InstanceID gives for the same sender id and scope.
        assertEquals(InstanceID.getInstance(app).getToken("sender-1", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), device["token"].asString)
    }

    @Test
    @Config(shadows = [PlayServices::class])
    fun thePushLibraryTriesAgainAfterAConnectionDrops() {
        // The first connection drops; the next ones are relayed to the push server.
        val relay = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // A relay on a free loopback port. It closes the first connection at once, then pipes each
        // later one both ways to the push server, one daemon thread per direction.
        thread(isDaemon = true) {
            relay.accept().close()
            // Ends when relay.close() makes accept throw, which ends this daemon thread.
            while (true) {
                val c = relay.accept()
                val s = Socket(InetAddress.getLoopbackAddress(), server.ppsPort)
                thread(isDaemon = true) { runCatching { c.getInputStream().copyTo(s.getOutputStream()) } }
                // runCatching swallows stream errors when either side closes. Closing the client
                // after the server's reply ends lets the library see the end of the response.
                thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(c.getOutputStream()); c.close() } }
            }
        }
        val listener = OKPPSErrorHandler()
        OKPPSLib.Builder(app, false, "koboo-prod", "koboo-dev", "sender-1", OKPPSLib.Builder.MODE.ASYNC, listener)
            .setServerUrl("http://localhost:${relay.localPort}").build().register()
        waitUntil { listener.hasSuccess() || listener.hasErrors() }
        relay.close()
        assertTrue(listener.hasSuccess())
        // single() also shows that the retry registered the device only once.
        assertEquals("koboo-prod", server.pushDevices.single()["app"].asString)
    }

    @Test
    @Config(shadows = [PlayServices::class])
    fun eachPushLibraryNotificationOpensItsOwnScreen() {
        val listener = OKPPSErrorHandler()
        // The library is registered before its notifications are built.
        pushLibrary(listener).register()
        waitUntil { listener.hasSuccess() }
        // Builds a library notification's PendingIntent with _id "null" that opens the given
        // screen.
        fun notification(screen: Class<*>) = OKPPSPendingIntentBuilder(app, false, Bundle().apply { putString("_id", "null") }, "koboo-prod", "koboo-dev")
            .setActivityToStartIntent(Intent(app, screen)).buildPendingIntent()
        // A first notification for ActivityHome is built and never tapped. The tapped one must
        // still open its own screen, not the first one's.
        notification(ActivityHome::class.java)
        val tapped = notification(ActivityContinueRent::class.java)
        // Runs the library's open service with the intent saved in the tapped PendingIntent, as
        // the system would on a tap.
        Robolectric.buildService(OKPPSOpenIntentService::class.java, shadowOf(tapped).savedIntent).create().startCommand(0, 1)
        assertEquals(ActivityContinueRent::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun withoutPlayServicesThePushLibraryReportsEachCallAsAFailure() {
        // No PlayServices shadow here, so Play services do not report as available.
        val listener = OKPPSErrorHandler()
        val lib = pushLibrary(listener)
        // register fails at once and the listener already holds an error without any wait; nothing
        // reaches the server.
        assertFalse(lib.register())
        assertTrue(listener.hasErrors())
        assertTrue(server.pushDevices.isEmpty())
    }

    @Test
    fun aReplyToTheOlderOfTwoRatingNotificationsRatesItsOwnRent() {
        // Two rating notifications, rent-2 posted after rent-1, each with its own id.
        listOf("rent-1", "rent-2").forEach { rent ->
            server.rents.add(JsonObject().apply { addProperty("id", rent); addProperty("user_id", auth.currentUser!!.uid) })
            push("type" to "endContainerRent", "rent_id" to rent, "message" to "Comment était votre balade ?")
        }
        // The user taps "good" in each notification, then replies to the older one.
        listOf("rent-1", "rent-2").forEach { rent ->
            @Suppress("DEPRECATION")
            val shown = notifications.getNotification(rent.hashCode()).bigContentView.apply(app, FrameLayout(app))
            shown.findViewById<View>(R.id.button_rate_good).performClick()
            // Waits for each reply action before moving on, so both notifications offer a reply
            // when rent-1 is answered.
            waitUntil { notifications.getNotification(rent.hashCode()).actions?.isNotEmpty() == true }
        }
        reply("rent-1", "Super vélo")

        waitUntil { server.feedbacks.isNotEmpty() }
        // single() checks that replying to rent-1 rated rent-1 only, with no feedback for rent-2.
        assertEquals("rent-1", server.feedbacks.single()["rent_id"].asString)
    }
}
