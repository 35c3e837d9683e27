/* Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlLineString (it goes with the Google Maps stand-in). */
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;
import java.util.List;

public class KmlLineString implements Geometry<List<LatLng>> {
    private final List<LatLng> points;

    public KmlLineString(List<LatLng> points) {
        this.points = points;
    }

    @Override
    public List<LatLng> getGeometryObject() {
        return points;
    }
}
