/*
 * Decodes a polyline-style string into a list of coordinates. Each point stores a latitude delta
 * followed by a longitude delta, and each delta is read in 5-bit chunks from consecutive
 * characters until a chunk below 0x1f ends it. The deltas accumulate into lat and lng, which are
 * scaled by 1e-6 to give degrees.
 */
package fr.talnevan.koboo.ext

import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList

fun String.decode(): List<LatLng> {
    val len = this.length
    var index = 0
    val decoded = ArrayList<LatLng>()
    var lat = 0
    var lng = 0

    while (index < len) {
        var shift = 0
        var result = 1

        loop@while (true) {
            val b = this[index++].toInt() - 63 - 1
            result += b shl shift
            shift += 5
            if (b < 0x1f) break@loop

        }
        // An odd result marks a negative delta, stored as the bitwise inverse of the value shifted
        // right.
        lat += if ((result and 1) != 0) (result shr 1).inv() else result shr 1

        shift = 0
        result = 1

        loop@while (true) {
            val b = this[index++].toInt() - 63 - 1
            result += b shl shift
            shift += 5
            if (b < 0x1f) break@loop

        }
        lng += if ((result and 1) != 0) (result shr 1).inv() else result shr 1
        decoded.add(LatLng((lat * 1e-6), (lng * 1e-6)))
    }
    return decoded
}
