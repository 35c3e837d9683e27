/* Stand-in for creditcarddesign's com.cooltechworks.creditcarddesign.CardSelector (not served): the CVV length of a card number's brand. */
package com.cooltechworks.creditcarddesign;

public class CardSelector {
    private final int cvvLength;

    private CardSelector(int cvvLength) {
        this.cvvLength = cvvLength;
    }

    public static CardSelector selectCard(String cardNumber) {
        boolean amex = cardNumber != null && (cardNumber.startsWith("34") || cardNumber.startsWith("37"));
        return new CardSelector(amex ? 4 : 3);
    }

    public int getCvvLength() {
        return cvvLength;
    }
}
