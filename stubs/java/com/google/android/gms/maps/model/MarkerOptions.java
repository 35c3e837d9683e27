/* Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (the served library needs Google Play services). */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Anchor and alpha are ignored here; Google Maps applies them to the drawn marker.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        return this;
    }
}
