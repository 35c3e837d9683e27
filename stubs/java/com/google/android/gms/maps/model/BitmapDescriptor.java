/* Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (the served library needs Google Play services): names the drawable a marker shows. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
