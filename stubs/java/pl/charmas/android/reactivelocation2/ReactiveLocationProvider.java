/* Stand-in for android-reactive-location2's pl.charmas.android.reactivelocation2.ReactiveLocationProvider (it wraps the fused location stand-in): location updates as an Observable. */
package pl.charmas.android.reactivelocation2;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import io.reactivex.Observable;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        return Observable.create(emitter -> {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    for (Location location : result.getLocations()) emitter.onNext(location);
                }
            };
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
            emitter.setCancellable(() -> client.removeLocationUpdates(callback));
        });
    }
}
