package fr.talnevan.koboo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import fr.velnerel.adium.lib.PlatiniumInterstitialAd
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.server.StandInServer
import java.time.Duration

/**
 * Base of the app's tests: the stand-in server on the port that the test overlay of the URL
 * strings names, an empty store, no user signed in, and helpers that let the app's own threads run.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StandInServer

    @Before
    fun startServer() {
        // The port must match the one named in the test overlay of the URL strings.
        server = StandInServer.start(PORT)
        // Ads are fetched from the same local server.
        PlatiniumInterstitialAd.mServerUrl = "http://localhost:$PORT"
        // No user from an earlier test stays signed in.
        FirebaseAuth.getInstance().signOut()
    }

    private val launched = mutableListOf<ActivityController<*>>()

    /**
     * Destroys what the test launched, so that no screen keeps listening to the app's shared
     * events in the next test.
     */
    @After
    fun stopServer() {
        // Closing an activity that is already destroyed can throw; runCatching lets the others
        // close and the server stop.
        launched.forEach { runCatching { it.close() } }
        server.stop()
    }

    val app: ApplicationImpl
        get() = RuntimeEnvironment.getApplication() as ApplicationImpl

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds,
     * while the app's background threads work.
     */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper's clock moves 20 ms, matching the 20 ms sleep, so delayed posts come due
            // at real-time pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // Throws IllegalStateException once the time is up.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the next activity the app starts, and returns that intent.
     */
    fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity also removes the intent from the queue, so each call returns a new
        // one.
        waitUntil { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    fun <T : Activity> launch(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        // setup runs the activity up to resumed and visible; it is recorded so that it can be
        // closed after the test.
        return Robolectric.buildActivity(type, intent).setup().also { launched.add(it) }
    }

    companion object {
        const val PORT = 18808
    }
}
