// Stand-in for the Braintree client SDK's CardBuilder (payments, not rebuilt here): the stand-in's nonce only
// uses the card number's last four digits.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String mCardNumber = "";

    public CardBuilder cardNumber(String cardNumber) {
        mCardNumber = (cardNumber == null) ? "" : cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }

    // The last four digits of the card number (fewer if it has fewer digits).
    public String getLastFour() {
        String digits = mCardNumber.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 4));
    }
}
