/* Stand-in for Stripe's com.stripe.android.exception.CardException (a card refused, with Stripe's error code). */
package com.stripe.android.exception;

public class CardException extends Exception {

    private final String code;
    private final String declineCode;

    public CardException(String message, String code, String declineCode) {
        super(message);
        this.code = code;
        this.declineCode = declineCode;
    }

    public String getCode() {
        return code;
    }

    public String getDeclineCode() {
        return declineCode;
    }
}
