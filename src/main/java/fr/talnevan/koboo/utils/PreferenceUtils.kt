package fr.talnevan.koboo.utils

import android.content.Context

import androidx.preference.PreferenceManager

object PreferenceUtils {

    private const val KEY_RENTER_INFO_UUID = "KEY_RENTER_INFO_UUID"
    private const val KEY_LAST_CARD_USED_UUID = "KEY_LAST_CARD_USED_UUID"
    private const val KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME"

    /**
     * Store the value of the last update time
     */
    fun storeLastUpdateTime(context: Context, time: Long) {
        // apply() writes asynchronously, so a read right after this call still sees the new value
        // in memory.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, time).apply()
    }

    /**
     * Load the value of the last update time
     */
    fun getLastUpdateTime(context: Context) =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(KEY_LAST_UPDATE_TIME, Long.MAX_VALUE)

    /**
     * Store the current renter info id
     */
    fun storeRenterInfoID(context: Context, id: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_RENTER_INFO_UUID, id).apply()
    }

    /**
     * Return the current renter info id
     */
    fun getRenterInfoID(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_RENTER_INFO_UUID, null)

    /**
     * Store the id of the last card used
     */
    fun storeLastCardIDUsed(context: Context, id: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_LAST_CARD_USED_UUID, id).apply()
    }

    /**
     * Return the id of the last card used
     */
    fun getLastCardIDUsed(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_LAST_CARD_USED_UUID, null)
}
