/*
 * Stores and reads the registration id under a single key in the preferences file named by
 * OKPPSRegistrar.PREFERENCES. isEmptyRegistrationId counts both a missing id and an empty stored
 * id as absent.
 */
package fr.velnerel.pps.lib;

import android.content.Context;
import android.text.TextUtils;

/**
 * Keeps the GCM registration id in the library's preferences.
 */
final class OKPPSRegistrationHelper {

    private static final String PROPERTY_REGISTRATION_ID = "registration_id";

    private OKPPSRegistrationHelper() {
    }

    static void storeRegistrationId(Context context, String registrationId) {
        // commit writes synchronously and blocks until the preferences are saved.
        context.getSharedPreferences(OKPPSRegistrar.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REGISTRATION_ID, registrationId).commit();
    }

    static String getRegistrationId(Context context) {
        return context.getSharedPreferences(OKPPSRegistrar.PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROPERTY_REGISTRATION_ID, null);
    }

    static boolean isEmptyRegistrationId(Context context) {
        return TextUtils.isEmpty(getRegistrationId(context));
    }
}
