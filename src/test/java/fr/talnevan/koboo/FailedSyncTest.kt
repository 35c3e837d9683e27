package fr.talnevan.koboo

import android.view.View
import android.widget.TextView
import fr.talnevan.koboo.activity.ActivitySplash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.experimental.categories.Category
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A failed sync ends the app's shared sync event for the whole process, so this test runs in a JVM
 * of its own (the pom's `failed-sync` execution, which runs this category).
 */
@Category(FailedSyncTest::class)
class FailedSyncTest : AppTest() {

    @Test
    fun withTheServersDownTheSplashShowsTheNetworkMessageAndStays() {
        // Stopped before the splash starts, so its first request already fails.
        server.stop()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        val message = splash.findViewById<TextView>(R.id.textViewNoNetwork)
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_network_please_try_again), message.text.toString())
        // The ad's delay and the rest of the sync pass; no screen follows the splash.
        val end = System.currentTimeMillis() + 2000
        // The main looper keeps running for 2 s, so a delayed start would have been queued by
        // then.
        waitUntil { System.currentTimeMillis() > end }
        // Null: no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
