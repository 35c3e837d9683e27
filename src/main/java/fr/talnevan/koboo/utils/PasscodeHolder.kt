/*
 * Keeps a passcode both in memory and in a private preferences file, and keeps a flag saying the
 * passcode was asked for. storePasscode sets the memory copy, writes the passcode and flag, then
 * calls storeHasAskedPasscode. readPasscode refreshes the memory copy from storage.
 */
package fr.talnevan.koboo.utils

import android.content.Context

object PasscodeHolder {

    private const val KEY_PREF = "PASSCODE_PREF"
    private const val KEY_PASSCODE = "KEY_PASSCODE"
    private const val KEY_ASKED_PASSCODE = "KEY_ASKED_PASSCODE"

    var passcode: String = ""

    fun readPasscode(context: Context): String {
        val prefs = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE)
        // A missing key yields an empty string, so passcode is never null.
        passcode = prefs.getString(KEY_PASSCODE, "") ?: ""
        return passcode
    }

    fun storePasscode(context: Context, passcode: String) {
        val prefs = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE)
        PasscodeHolder.passcode = passcode
        prefs.edit()
            .putString(KEY_PASSCODE, passcode)
            .putBoolean(KEY_ASKED_PASSCODE, true)
            .apply()
        storeHasAskedPasscode(context)
    }

    fun hasAskedForPasscode(context: Context): Boolean {
        // Reads the flag from the file named after the key, which only storeHasAskedPasscode
        // writes, so it stays false until that call.
        val prefs = context.getSharedPreferences(KEY_ASKED_PASSCODE, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ASKED_PASSCODE, false)
    }

    fun storeHasAskedPasscode(context: Context) {
        val prefs = context.getSharedPreferences(KEY_ASKED_PASSCODE, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_ASKED_PASSCODE, true).apply()
    }
}
