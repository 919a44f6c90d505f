package com.zaltevik.app.server.ShopSDKServerModel;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKPaymentType;

public class ShopSDKPurchaseOrderInfo {
	
	/**
	 * deliver during the daytime
	 */
	public static final int DELIVERY_DAYTIME = 0x0001;
	
	/**
	 * deliver during the evening
	 */
	public static final int DELIVERY_EVENING = 0x0002;
	
	/**
	 * The constants above give the values for deliveryTimeType: 0x0001 is 1, daytime, and 0x0002
	 * is 2, evening.
	 */
	public static class DeliveryNotesInfo {
		/** The delivery time is 1. Daytime, 2. Evening. */
		public int deliveryTimeType;
		
		/**  Delivery note */
		public String deliveryNotes;
	}
	
	public float shippingPrice;
	
	/** Exchange rate */
	public float gemExchangeRate;
	
	/**Order payment type*/
	public ShopSDKPaymentType paymentMethod;
	
	/**
	 * Each item's price is the unit price, which must match the server's figure.
	 */
	public ShopSDKOrderProductInfo[] productInfoArray;
	
	public ShopSDKAddressInfo addressInfo;
	
	public DeliveryNotesInfo notesInfo;
	
	public ShopSDKCreditCardInfo creditCardInfo;
}
