/* Stand-in for play-services-location's com.google.android.gms.location.FusedLocationProviderApi (the served library needs Google Play services): hands PendingIntent requests to Android's LocationManager. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), request.getSmallestDisplacement(), intent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
    }
}
