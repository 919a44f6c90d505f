/*
 * Public holder of card number, CVV, and expiry month and year.
 */
package com.zaltevik.app.server.ShopSDKServerModel;

public class ShopSDKCreditCardInfo {

	public String creditCardNumber;
	public String cvv;
	public int expireMonth;
	public int expireYear;
}
