/*
 * Shows the settings screen from R.xml.settings and manages the passcode checkbox, which is
 * enabled only while a Firebase user is signed in. Ticking or unticking the box does not change it
 * directly: the listener opens a password activity for a result, and onActivityResult changes the
 * box only when that activity returns RESULT_OK. Turning the lock off also stores an empty
 * passcode through PasscodeHolder. A Realm instance and a disposable container are opened in
 * onAttach and released in onDetach.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.github.ajalt.reprint.core.Reprint
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChangePassword
import fr.talnevan.koboo.activity.ActivityPassword
import fr.talnevan.koboo.utils.PasscodeHolder
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

class FragmentSettings : PreferenceFragmentCompat() {

    //region Variables
    private val injector = KodeinInjector()
    /**
     * Delegated to the injector, so it can only be read after onAttach has called injector.inject.
     */
    private val authFirebase: FirebaseAuth by injector.instance()

    private var isAlive = false

    private var preferencePasscode: CheckBoxPreference? = null

    private var realm: Realm? = null
    private val oneTimeSubscriptions = CompositeDisposable()

    companion object {
        // Request codes that let onActivityResult tell the unlock flow (REQUEST_PASS) from the
        // lock flow (REQUEST_CHANGE_PASS).
        private const val REQUEST_PASS = 44509
        private const val REQUEST_CHANGE_PASS = 44236
    }
    //endregion

    //region Lifecycle
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAlive = true

        injector.inject(appKodein())

        realm = Realm.getDefaultInstance()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast is nullable, but the !! accesses below require a preference with this key in
        // R.xml.settings.
        preferencePasscode = findPreference(getString(R.string.key_passcode)) as CheckBoxPreference?

        if (Reprint.hasFingerprintRegistered()) {
            // With a fingerprint enrolled, the same checkbox is relabelled as a fingerprint lock.
            preferencePasscode!!.setTitle(R.string.settings_password_finger_lock_title)
            preferencePasscode!!.setSummary(R.string.settings_password_finger_lock_summary)
        }
        //Récupération de la presence de l'utilisateur
        if (authFirebase.currentUser == null) {
            // With no signed-in user, the box stays disabled and gets no change listener.
            preferencePasscode?.isEnabled = false
        } else {
            preferencePasscode?.isEnabled = true
            // Any non-blank stored passcode shows as checked; an empty or whitespace-only value
            // shows as unchecked.
            preferencePasscode!!.isChecked = !PasscodeHolder.readPasscode(requireContext()).isBlank()
            preferencePasscode!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->


                val options = ActivityOptionsCompat.makeCustomAnimation(requireContext(), R.anim.slide_in_up, R.anim.slide_out_up)

                // true (the box was ticked) opens ActivityChangePassword; false opens
                // ActivityPassword. Both slide up from the bottom.
                if (newValue as Boolean) {
                    val intent = Intent(this@FragmentSettings.context, ActivityChangePassword::class.java)
                    startActivityForResult(intent, REQUEST_CHANGE_PASS, options.toBundle())
                }
                else {
                    val intent = Intent(this@FragmentSettings.context, ActivityPassword::class.java)
                    startActivityForResult(intent, REQUEST_PASS, options.toBundle())
                }
                // Returning false rejects the change, so the box keeps its old state until
                // onActivityResult sets it.
                false
            }
        }
    }


    override fun onDetach() {
        super.onDetach()
        realm?.close()
        realm = null
        // clear() disposes every held subscription, and the container can still be used if the
        // fragment is attached again.
        oneTimeSubscriptions.clear()
        isAlive = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CHANGE_PASS && resultCode == Activity.RESULT_OK) {
            // Cancelled or failed results match neither branch, so the box stays as it was.
            preferencePasscode!!.isChecked = true
        } else if (requestCode == REQUEST_PASS && resultCode == Activity.RESULT_OK) {
            preferencePasscode!!.isChecked = false
            // An empty string is blank, so the next onActivityCreated shows the box unchecked.
            PasscodeHolder.storePasscode(requireContext(), "")
        }
    }
    //endregion
}
