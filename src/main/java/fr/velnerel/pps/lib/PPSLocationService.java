/*
 * Handles each location intent on the IntentService's worker thread. It reads the new Location
 * from the intent, then sends it with the server URL and app id kept in the library's preferences.
 * The result of the send is only logged, and only when ConfigApp.DEBUG is set.
 */
package fr.velnerel.pps.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Receives the location updates requested by {@link OKPPSLib#startLocationUpdate()} and sends each
 * position to the push server saved with them.
 */
public class PPSLocationService extends IntentService {
    private static final String TAG = PPSLocationService.class.getSimpleName();

    public PPSLocationService() {
        super("PPSLocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without KEY_LOCATION_CHANGED, is dropped before any preferences
        // are read.
        Location location = intent == null ? null : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences(OKPPSRegistrar.PREFERENCES, Context.MODE_PRIVATE);
        // With no stored URL, ConfigApp.SERVER_PROD_URL is used; the app id defaults to null.
        boolean updated = PPSServerUtils.updateLocation(this, preferences.getString(OKPPSLib.EXTRA_SERVER_URL, ConfigApp.SERVER_PROD_URL),
                preferences.getString(OKPPSLib.EXTRA_PPS_APP_ID, null), location);
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "location sent: " + updated);
        }
    }
}
