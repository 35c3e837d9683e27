package fr.talnevan.koboo

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivitySplash
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start command: runs the app in Robolectric against the stand-in server, from the
 * splash to the site choice (first run) or Home, printing what each screen shows. Set
 * -Dapp.site=<site id> to start as a user who has already chosen a site.
 */
class AppLauncher : AppTest() {

    @Test
    fun start() {
        // Stored before the splash starts, so the splash finds a chosen site.
        System.getProperty("app.site")?.let { fr.talnevan.koboo.utils.PreferenceUtils.storeRenterInfoID(app, it) }
        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        show(activity)
        // Follows each started activity until Home. The site choice waits for a tap, so the walk
        // stops there.
        while (activity !is ActivityHome) {
            activity = launch<Activity>(nextStarted()).get()
            show(activity)
            if (activity is ActivityChooseRenterInfo) break
        }
    }

    private fun show(activity: Activity) {
        // The action bar title when there is an action bar, else the window title.
        println("== ${activity.javaClass.simpleName}: ${(activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title}")
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views print nothing, and neither do their children.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Depth-first in child order, so the lines follow the layout.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
