/* Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlPlacemark (it goes with the Google Maps stand-in). */
package com.google.maps.android.data.kml;

import com.google.maps.android.data.Geometry;

public class KmlPlacemark {
    private final Geometry<?> geometry;

    public KmlPlacemark(Geometry<?> geometry) {
        this.geometry = geometry;
    }

    public Geometry<?> getGeometry() {
        return geometry;
    }
}
