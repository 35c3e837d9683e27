/* Stand-in for creditcarddesign's com.cooltechworks.creditcarddesign.pager.CardNumberFragment (not served): the card number page, its field R.id.card_number_field. */
package com.cooltechworks.creditcarddesign.pager;

public class CardNumberFragment extends CardEntryFragment {
}
