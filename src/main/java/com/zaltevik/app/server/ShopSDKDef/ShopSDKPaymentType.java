/*
 * Maps payment methods to codes 1 through 3 and back.
 */
package com.zaltevik.app.server.ShopSDKDef;

public enum ShopSDKPaymentType{
	SHOPSDK_SERVER_PAYMENT_CREDITCARD(1),
	SHOPSDK_SERVER_PAYMENT_GEM(2),
	SHOPSDK_SERVER_PAYMENT_PAYPAL(3);
	
	private int paymentTypeValue;
	
	ShopSDKPaymentType(int paymentTypeValue){
		this.paymentTypeValue = paymentTypeValue;
	}
	
	public int getPaymentTypeValue(){
		return paymentTypeValue;
	}
	
	/**
	 * Inverse of getPaymentTypeValue, so 2 returns GEM. Codes outside 1..3 return null rather than
	 * throwing.
	 */
	public static ShopSDKPaymentType ShopSDKPaymentType(int type){
		
		ShopSDKPaymentType paymentType;
		
		switch (type) {
		case 1:
			paymentType = SHOPSDK_SERVER_PAYMENT_CREDITCARD;
			break;
		case 2:
			paymentType = SHOPSDK_SERVER_PAYMENT_GEM;
			break;
		case 3:
			paymentType = SHOPSDK_SERVER_PAYMENT_PAYPAL;
			break;

		default:
			paymentType = null;
			break;
		}
		
		return paymentType;
	}
}
