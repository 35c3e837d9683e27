/* Stand-in for play-services-location's com.google.android.gms.location.FusedLocationProviderClient (the served library needs Google Play services): answers from Android's LocationManager (GPS and network providers). */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;
    private final Map<LocationCallback, List<android.location.LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return Tasks.forResult(best);
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        // Returns the last known fix, ignoring priority and token, where the library asks for a
        // fresh one.
        return getLastLocation();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<android.location.LocationListener> registered = new ArrayList<>();
        for (String provider : PROVIDERS) {
            android.location.LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            // Interval ignored (0 ms); each fix arrives alone as a one-element result.
            manager.requestLocationUpdates(provider, 0, request.getSmallestDisplacement(), listener, looper != null ? looper : Looper.getMainLooper());
            registered.add(listener);
        }
        listeners.put(callback, registered);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<android.location.LocationListener> registered = listeners.remove(callback);
        if (registered != null) for (android.location.LocationListener listener : registered) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
