package fr.talnevan.koboo.rent

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivityListCards
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.fragment.FragmentSummary
import fr.talnevan.koboo.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.UUID

class RentTabTest : AppTest() {

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    /** Opens the rent tab as a user who chose the site and whose app synced at the start. */
    private fun openRent(siteId: String, name: String): ActivityMain {
        PreferenceUtils.storeRenterInfoID(app, siteId)
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
        val main = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_rent)).get()
        waitUntil { main.findViewById<TextView>(R.id.textViewContainerName)?.text?.contains(name) == true }
        return main
    }

    private fun signIn() = FirebaseAuth.getInstance().createUserWithEmailAndPassword("u${UUID.randomUUID()}@test.invalid", "secret12")

    private fun <T : android.view.View> FragmentActivity.view(id: Int) = findViewById<T>(id)

    @Test
    fun rentTabChoosesBikesThenBooksThemWithAVoucher() {
        signIn()
        val main = openRent("s-gare", "Tours Gare")
        assertTrue(main.view<TextView>(R.id.textViewContainerName).text.contains("2"))
        main.view<Button>(R.id.buttonRent2).performClick()
        main.view<Button>(R.id.buttonValidate).performClick()
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.container_framelayout) is FragmentSummary }
        waitUntil { main.view<TextView>(R.id.textViewSiteName)?.text == "Tours Gare" }
        main.view<EditText>(R.id.editTextVoucher).setText("bienvenue")
        main.view<Button>(R.id.buttonVoucher).performClick()
        Thread.sleep(1000)
        waitUntil { true }
        main.view<Button>(R.id.buttonBook).performClick()
        val cards = nextStarted()
        assertEquals(ActivityListCards::class.java.name, cards.component!!.className)
        assertEquals(2, server.books.single()["nb_bikes"].asInt)
    }
}
