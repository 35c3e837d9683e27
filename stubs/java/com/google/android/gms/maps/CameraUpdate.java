/* Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the served library needs Google Play services): the camera position a move leads to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import java.util.function.Function;

public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> move;

    CameraUpdate(Function<GoogleMap, CameraPosition> move) {
        this.move = move;
    }
}
