/* Stand-in for play-services-location's com.google.android.gms.location.LocationCallback (the served library needs Google Play services). */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
