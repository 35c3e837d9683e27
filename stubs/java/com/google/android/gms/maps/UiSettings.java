/* Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the served library needs Google Play services): keeps the switches the app sets. */
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All on by default, as in Google Maps, but here a switch changes nothing on screen.
     */
    private boolean compass = true, zoomGestures = true, rotateGestures = true, scrollGestures = true, mapToolbar = true, myLocationButton = true;

    UiSettings() {
    }

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
