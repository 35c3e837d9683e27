/* Stand-in for creditcarddesign's entry pages (not served): one field of the card, its value reported to CardFragmentAdapter's listener. */
package com.cooltechworks.creditcarddesign.pager;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.cooltechworks.creditcarddesign.R;

public class CardEntryFragment extends Fragment {
    private static final int[] INPUT_TYPES = {InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME,
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME};
    private CardFragmentAdapter adapter;
    private int index;
    EditText field;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = (CardFragmentAdapter) ((ViewPager) container).getAdapter();
        index = requireArguments().getInt("index");
        field = new EditText(requireContext());
        if (index == 0) field.setId(R.id.card_number_field);
        field.setInputType(INPUT_TYPES[index]);
        limit();
        if (adapter.values != null) field.setText(adapter.values.getString(CardFragmentAdapter.KEYS[index]));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter.listener == null) return;
                String value = s.toString();
                adapter.listener.onCardEntryEdit(index, value);
                if (value.replace(" ", "").length() == new int[]{16, 5, adapter.maxCvv, -1}[index]) {
                    adapter.listener.onCardEntryComplete(index);
                }
            }
        });
        return field;
    }

    void limit() {
        int length = new int[]{19, 5, adapter.maxCvv, 0}[index];
        field.setFilters(length > 0 ? new InputFilter[]{new InputFilter.LengthFilter(length)} : new InputFilter[0]);
    }
}
