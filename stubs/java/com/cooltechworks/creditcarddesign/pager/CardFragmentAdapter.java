/* Stand-in for creditcarddesign's com.cooltechworks.creditcarddesign.pager.CardFragmentAdapter (not served): the number, expiry, CVV and holder name pages, reporting each edit and each completed entry. */
package com.cooltechworks.creditcarddesign.pager;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CardFragmentAdapter extends FragmentStatePagerAdapter {
    public interface ICardEntryCompleteListener {
        void onCardEntryComplete(int currentIndex);

        void onCardEntryEdit(int currentIndex, String entryValue);
    }

    static final String[] KEYS = {"card_number", "card_expiry", "card_cvv", "card_holder_name"};
    private final CardEntryFragment[] pages = {new CardNumberFragment(), new CardEntryFragment(), new CardEntryFragment(), new CardEntryFragment()};
    final Bundle values;
    ICardEntryCompleteListener listener;
    int maxCvv = 3;

    public CardFragmentAdapter(FragmentManager fragmentManager, Bundle values) {
        super(fragmentManager);
        this.values = values;
        for (int i = 0; i < pages.length; i++) {
            Bundle arguments = new Bundle();
            arguments.putInt("index", i);
            pages[i].setArguments(arguments);
        }
    }

    public void setOnCardEntryCompleteListener(ICardEntryCompleteListener listener) {
        this.listener = listener;
    }

    public void focus(int position) {
        if (pages[position].field != null) pages[position].field.requestFocus();
    }

    public void setMaxCVV(int maxCvv) {
        this.maxCvv = maxCvv;
        if (pages[2].field != null) pages[2].limit();
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
