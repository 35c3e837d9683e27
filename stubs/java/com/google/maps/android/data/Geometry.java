/* Stand-in for android-maps-utils' com.google.maps.android.data.Geometry (it goes with the Google Maps stand-in). */
package com.google.maps.android.data;

public interface Geometry<T> {
    T getGeometryObject();
}
