/* Stand-in for Google Places' com.google.android.libraries.places.api.model.Place (not served): a place's name, position and address parts. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class Place {
    public enum Field { ID, NAME, LAT_LNG, ADDRESS_COMPONENTS }

    private final String name;
    private final LatLng latLng;
    private final AddressComponents addressComponents;

    public Place(String name, LatLng latLng, AddressComponents addressComponents) {
        this.name = name;
        this.latLng = latLng;
        this.addressComponents = addressComponents;
    }

    /**
     * This is not in Places; it imitates Places leaving unrequested fields null, and an ID is
     * never kept.
     */
    public Place withFields(List<Field> fields) {
        return new Place(fields.contains(Field.NAME) ? name : null,
                fields.contains(Field.LAT_LNG) ? latLng : null,
                fields.contains(Field.ADDRESS_COMPONENTS) ? addressComponents : null);
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }
}
