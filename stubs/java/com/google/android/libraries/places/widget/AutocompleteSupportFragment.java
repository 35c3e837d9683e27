/* Stand-in for Google Places' com.google.android.libraries.places.widget.AutocompleteSupportFragment (not served): a search field; selectPlace is where a run picks a place, handed to the listener with the requested fields. */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.util.Arrays;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private List<Place.Field> placeFields = Arrays.asList(Place.Field.values());
    private PlaceSelectionListener listener;
    private CharSequence text;
    private EditText field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a plain EditText; the Places widget opens a search screen on tap and needs
        // Places initialised first.
        field = new EditText(requireContext());
        field.setText(text);
        return field;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        field = null;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (field != null) field.setText(text);
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * This is not in Places: it stands in for the user picking a result.
     */
    public void selectPlace(Place place) {
        setText(place.getName());
        if (listener != null) listener.onPlaceSelected(place.withFields(placeFields));
    }
}
