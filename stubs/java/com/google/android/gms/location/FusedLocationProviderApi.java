/* Stand-in for play-services-location's com.google.android.gms.location.FusedLocationProviderApi (the served library needs Google Play services): hands PendingIntent requests to Android's LocationManager, and removes a client's requests. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<GoogleApiClient, PendingIntent> requests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        // GPS only, fastest interval as minimum time; priority and interval go unused, unlike the
        // fused provider.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), request.getSmallestDisplacement(), intent);
        requests.put(client, intent);
    }

    /**
     * Ignores the listener; drops the client's PendingIntent request.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        PendingIntent intent = requests.remove(client);
        if (intent != null) manager(client).removeUpdates(intent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        requests.remove(client);
        manager(client).removeUpdates(intent);
    }
}
