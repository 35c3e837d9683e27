/* Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (the served library needs Google Play services). */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;
    private boolean clickable;
    private Object tag;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    /**
     * This returns the options' own list, while Google Maps returns a copy.
     */
    public List<LatLng> getPoints() {
        return options.points;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
