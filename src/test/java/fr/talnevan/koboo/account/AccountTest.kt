/*
 * Exercises the account flows against the test server and Firebase. The tests cover registering,
 * logging in with a wrong then a right password, logging out, the passcode lock, a web page opened
 * from the menu, and flows cut short by leaving a screen or losing the server. Screens are
 * launched by hand from the intents the app records. Activities started for result get their
 * answer through receiveResult. Each test uses a fresh random email, and signOut after each test
 * leaves no user for the next one.
 */
package fr.talnevan.koboo.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import fr.talnevan.koboo.AppTest
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChangePassword
import fr.talnevan.koboo.activity.ActivityHome
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityPassword
import fr.talnevan.koboo.activity.ActivitySplash
import fr.talnevan.koboo.activity.ActivityWeb
import fr.talnevan.koboo.model.Rent
import fr.talnevan.koboo.model.User
import fr.talnevan.koboo.utils.PasscodeHolder
import fr.talnevan.koboo.utils.PreferenceUtils
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

class AccountTest : AppTest() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * JUnit builds a new instance for each test, so every test gets its own account address.
     */
    private val email = "u${UUID.randomUUID()}@example.org"

    @After
    fun signOut() = auth.signOut()

    /**
     * Reads the instance-id task's result directly. This token is what the entries in
     * server.pushTokens are compared to.
     */
    private fun token() = FirebaseInstanceId.getInstance().instanceId.result!!.token

    /**
     * Opens ActivityMain on its menu item, using the same intent builder the app uses.
     */
    private fun menu() = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_menu)).get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Opens the profile from the menu; without a user it asks to log in or register. */
    private fun profile(main: ActivityMain): Intent {
        main.click(R.id.textViewProfile)
        waitUntil { main.findViewById<View>(R.id.textViewLog) != null }
        // The login screen is started for result. When a user is already signed in, none is
        // started and an empty Intent comes back.
        return shadowOf(main).nextStartedActivityForResult?.intent ?: Intent()
    }

    private fun account() {
        // Creates the account, then signs out, so the test starts with no user but with an account
        // that can log in.
        auth.createUserWithEmailAndPassword(email, "secret1")
        auth.signOut()
    }

    @Test
    fun registerThenSeeTheUserOnTheProfile() {
        val main = menu()
        val choice = profile(main)
        assertEquals(ActivityLoginOrRegister::class.java.name, choice.component!!.className)
        val login = launch<ActivityLoginOrRegister>(choice).get()
        login.click(R.id.buttonRegister)
        // The first click only switches to the registration form, which adds the confirmation
        // field; the second click, after typing, registers.
        waitUntil { login.findViewById<View>(R.id.editTextConfirmPassword) != null }
        login.type(R.id.editTextEmail, email)
        login.type(R.id.editTextPassword, "secret1")
        login.type(R.id.editTextConfirmPassword, "secret1")
        login.type(R.id.editTextLastname, "Martin")
        login.type(R.id.editTextFirstname, "Léa")
        login.type(R.id.editTextAddress, "3 rue Nationale")
        login.type(R.id.editTextCity, "Tours")
        login.click(R.id.buttonRegister)

        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val uid = auth.currentUser!!.uid
        // Registration also sends this device's push token to the server under the new user's id.
        assertTrue(server.pushTokens.any { it["user_id"].asString == uid && it["token"].asString == token() })

        // Hands the OK result back to the menu, which then shows the profile of the signed-in
        // user.
        shadowOf(main).receiveResult(choice, Activity.RESULT_OK, null)
        waitUntil { main.findViewById<TextView>(R.id.textViewUserName).text == "Léa Martin" }
        main.click(R.id.textViewMyInformation)
        // My information fills its fields from the data saved at registration.
        waitUntil { main.findViewById<EditText?>(R.id.editTextCity)?.text?.toString() == "Tours" }
        assertEquals("3 rue Nationale", main.findViewById<EditText>(R.id.editTextAddress).text.toString())
    }

    private fun signInWithAWrongPassword(): ActivityLoginOrRegister {
        account()
        val login = launch<ActivityLoginOrRegister>(Intent(app, ActivityLoginOrRegister::class.java)).get()
        // The first click shows the login form; the second, after typing, signs in.
        login.click(R.id.buttonLogin)
        waitUntil { login.findViewById<View>(R.id.textViewForgottenPassword) != null }
        login.type(R.id.editTextEmail, email)
        login.type(R.id.editTextPassword, "wrong-1")
        login.click(R.id.buttonLogin)
        return login
    }

    @Test
    fun logInShowsAWrongPasswordThenSucceeds() {
        val login = signInWithAWrongPassword()
        // The failure shows as a toast and keeps the screen open, and no push token is sent.
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("wrong") == true }
        assertFalse(login.isFinishing)
        assertTrue(server.pushTokens.isEmpty())

        login.type(R.id.editTextPassword, "secret1")
        login.click(R.id.buttonLogin)
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(email, auth.currentUser!!.email)
        // Only the successful sign-in sent a token; the failed one added none.
        assertEquals(1, server.pushTokens.size)
    }

    @Test
    fun logOutDeletesThePushTokenAndTheStoredRents() {
        account()
        auth.signInWithEmailAndPassword(email, "secret1")
        // The push record is added by hand, since this sign-in goes around the login screen that
        // would send it.
        server.pushTokens.add(JsonObject().apply { addProperty("user_id", auth.currentUser!!.uid); addProperty("token", token()) })
        // A stored rent lets the test check that logging out empties the rents in Realm.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.insertOrUpdate(Rent(id = "r1")) } }

        val main = menu()
        profile(main)
        main.click(R.id.textViewLog)
        waitUntil { auth.currentUser == null }
        assertTrue(server.pushTokens.isEmpty())
        assertEquals(0L, Realm.getDefaultInstance().use { it.where(Rent::class.java).count() })
    }

    @Test
    fun passcodeTurnedOnThenOffWithTheRightCode() {
        account()
        auth.signInWithEmailAndPassword(email, "secret1")
        val main = menu()
        main.click(R.id.textViewSettings)
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.container_framelayout) is PreferenceFragmentCompat }
        val settings = main.supportFragmentManager.findFragmentById(R.id.container_framelayout) as PreferenceFragmentCompat
        val passcode = settings.findPreference<CheckBoxPreference>(main.getString(R.string.key_passcode))!!

        // Clicking the box starts ActivityChangePassword for result instead of toggling the box at
        // once.
        passcode.performClick()
        val change = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ActivityChangePassword::class.java.name, change.component!!.className)
        val setter = launch<ActivityChangePassword>(change).get()
        // The code is entered twice, and the screen finishes after the second, matching entry.
        setter.digits("1234")
        setter.digits("1234")
        assertTrue(setter.isFinishing)
        // The box turns checked only once the result of the set screen comes back.
        shadowOf(main).receiveResult(change, shadowOf(setter).resultCode, null)
        assertTrue(passcode.isChecked)
        assertEquals("1234", PasscodeHolder.readPasscode(app))

        passcode.performClick()
        // Unchecking asks for the current code on ActivityPassword. The wrong code 9999 keeps the
        // lock open, and 1234 closes it.
        unlock(main, shadowOf(main).nextStartedActivityForResult.intent, "9999", "1234")
        assertFalse(passcode.isChecked)
        // Turning the passcode off stores an empty code.
        assertEquals("", PasscodeHolder.readPasscode(app))
    }

    @Test
    fun aPasscodeSetIsAskedWhenTheAppOpens() {
        // A stored site keeps the splash away from the site choice, so after the lock it goes to
        // Home.
        PreferenceUtils.storeRenterInfoID(app, "s-halles")
        PasscodeHolder.storePasscode(app, "2468")
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // With a passcode stored, the lock screen is the first activity the splash starts.
        unlock(splash, nextStarted(), "1357", "2468")
        assertEquals(ActivityHome::class.java.name, nextStarted().component!!.className)
    }

    /** Answers the lock screen that [host] started: a wrong code keeps it, the right one closes it. */
    private fun unlock(host: Activity, check: Intent, wrong: String, right: String) {
        assertEquals(ActivityPassword::class.java.name, check.component!!.className)
        val lock = launch<ActivityPassword>(check).get()
        lock.digits(wrong)
        assertFalse(lock.isFinishing)
        lock.digits(right)
        assertTrue(lock.isFinishing)
        shadowOf(host).receiveResult(check, shadowOf(lock).resultCode, null)
    }

    /** Types a code on the lock screen's digit pad. */
    private fun Activity.digits(code: String) {
        // Collects every Button in the pad's view tree, depth first.
        fun keys(v: View): List<Button> = if (v is ViewGroup) (0 until v.childCount).flatMap { keys(v.getChildAt(it)) } else listOfNotNull(v as? Button)
        val pad = keys(findViewById(R.id.blurLockView))
        // Each character clicks the first button whose text is that digit. A character with no
        // such button makes first throw NoSuchElementException.
        code.forEach { d -> pad.first { it.text == d.toString() }.performClick() }
    }

    @Test
    fun menuOpensAWebPage() {
        val main = menu()
        main.click(R.id.textViewPrices)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(ActivityWeb::class.java.name, web.component!!.className)
        val page = launch<ActivityWeb>(web).get()
        // The web screen loads the prices URL string and takes the menu label as its title.
        assertEquals(app.getString(R.string.webview_url_tarifs), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(app.getString(R.string.menu_prices), page.supportActionBar!!.title)
    }

    @Test
    fun aSignInThatFailsAfterTheUserLeftTheLoginIsIgnored() {
        // signInWithAWrongPassword returns right after the click, so the sign-in is still running
        // when back is pressed below.
        val login = signInWithAWrongPassword()
        // Back to the choice before the answer comes.
        login.onBackPressed()
        // Back returns from the login form to the register-or-login choice. The late failure must
        // neither finish the screen nor move it off that choice.
        waitUntil { login.findViewById<View?>(R.id.buttonRegister) != null }
        assertFalse(login.isFinishing)
    }

    @Test
    fun cancellingTheLoginFromTheProfileAsksForItOnce() {
        // Kept as a controller so the test can drive the menu's lifecycle below.
        val controller = launch<ActivityMain>(ActivityMain.getIntent(app, R.id.menu_menu))
        val main = controller.get()
        val choice = profile(main)
        assertEquals(ActivityLoginOrRegister::class.java.name, choice.component!!.className)
        // The login screen covers the app, and the user backs out of it.
        controller.pause().stop().restart()
        // The menu is first stopped and restarted, as if the login screen had covered it. The
        // cancel result then arrives before it resumes.
        shadowOf(main).receiveResult(choice, Activity.RESULT_CANCELED, null)
        controller.resume()
        // The profile is left, so its log button is gone.
        waitUntil { main.findViewById<View?>(R.id.textViewLog) == null }
        // No second login screen is started after the cancel.
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun aFailedLogOutUncoversTheProfile() {
        account()
        auth.signInWithEmailAndPassword(email, "secret1")
        val main = menu()
        profile(main)
        // With the server stopped, the log-out request cannot reach it.
        server.stop()
        main.click(R.id.textViewLog)
        // The loading cover hides once the failure is handled, and the user stays signed in.
        waitUntil { !main.findViewById<View>(R.id.viewLoading).isShown }
        assertEquals(email, auth.currentUser!!.email)
    }

    /** A signed-in user with a saved profile, on the My information screen. */
    private fun myInformation(): ActivityMain {
        account()
        auth.signInWithEmailAndPassword(email, "secret1")
        // Saves the profile under the user's id in the database, where the profile and My
        // information screens read it back.
        FirebaseDatabase.getInstance().reference.child("users").child(auth.currentUser!!.uid)
            .setValue(User(email, "Martin", "Léa", "0601020304", "37000", "3 rue Nationale", "Tours"))
        val main = menu()
        profile(main)
        // The name appears only once the saved profile has loaded, so My information opens on
        // filled data.
        waitUntil { main.findViewById<TextView>(R.id.textViewUserName).text == "Léa Martin" }
        main.click(R.id.textViewMyInformation)
        waitUntil { main.findViewById<EditText?>(R.id.editTextCity)?.text?.toString() == "Tours" }
        return main
    }

    @Test
    fun leavingMyInformationWhileItSavesGoesBackToTheProfile() {
        val main = myInformation()
        // Starts the save, then leaves the screen before it answers.
        main.click(R.id.buttonValidate)
        // Back to the profile before the save answers.
        main.onBackPressed()
        // The profile shows again with the saved name, even though the save was still running when
        // the screen was left.
        waitUntil { main.findViewById<TextView?>(R.id.textViewUserName)?.text == "Léa Martin" }
    }
}
