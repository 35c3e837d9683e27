/* Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlPolygon (it goes with the Google Maps stand-in): its outer ring. */
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;
import java.util.Collections;
import java.util.List;

public class KmlPolygon implements Geometry<List<List<LatLng>>> {
    private final List<LatLng> outer;

    public KmlPolygon(List<LatLng> outer) {
        this.outer = outer;
    }

    public List<LatLng> getOuterBoundaryCoordinates() {
        return outer;
    }

    @Override
    public List<List<LatLng>> getGeometryObject() {
        // Only the outer ring is held; inner boundaries are dropped, which android-maps-utils'
        // KmlPolygon lists after it.
        return Collections.singletonList(outer);
    }
}
