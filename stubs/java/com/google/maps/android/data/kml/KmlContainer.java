/* Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlContainer (it goes with the Google Maps stand-in): a KML Document or Folder. */
package com.google.maps.android.data.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlContainer {
    final List<KmlPlacemark> placemarks = new ArrayList<>();
    final List<KmlContainer> containers = new ArrayList<>();

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }
}
