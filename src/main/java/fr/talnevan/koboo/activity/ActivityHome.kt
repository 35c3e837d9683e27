/*
 * Home screen that hosts FragmentHome and prompts for app updates from Google Play at most about
 * once a day. onCreate configures the AppUpdater dialog before onStart runs, and onStart either
 * starts it when at least a day separates now from the stored check time or stops it. Both dialog
 * buttons stop the updater.
 */
package fr.talnevan.koboo.activity

import android.os.Bundle
import android.text.format.DateUtils

import androidx.fragment.app.Fragment

import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

import fr.talnevan.koboo.R
import fr.talnevan.koboo.fragment.FragmentHome
import fr.talnevan.koboo.utils.PreferenceUtils

import kotlin.math.abs

class ActivityHome : AbstractActivityFragment() {
    private var appUpdater: AppUpdater? = null

    override fun getDefaultFragment(): Fragment? = FragmentHome()

    override fun onStart() {
        super.onStart()

        // abs also triggers a check when the stored time is in the future, e.g. after a clock change.
        if (abs(PreferenceUtils.getLastUpdateTime(this) - System.currentTimeMillis()) >= DateUtils.DAY_IN_MILLIS) {
            // The time is stored before start, so the next day's window counts from this attempt
            // even if no update is shown.
            PreferenceUtils.storeLastUpdateTime(this, System.currentTimeMillis())
            appUpdater?.start()
        } else {
            appUpdater?.stop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = getString(R.string.home_title)

        appUpdater = AppUpdater(this)
            .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
            .setDisplay(Display.DIALOG)
            .setButtonDoNotShowAgain("")
            .setButtonDismissClickListener { _, _ ->
                appUpdater?.stop()
            }
            .setButtonUpdateClickListener { _, _ ->
                appUpdater?.stop()
            }
            .setCancelable(false)
            .setTitleOnUpdateAvailable(R.string.generic_update_available)

    }
}
