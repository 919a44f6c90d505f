package com.zaltevik.app.server.ShopSDKServerModel;

/**
 * Values delivered through onShopSDKConfiguration. The amounts are float, so they are approximate
 * binary values and not exact money.
 */
public class ShopSDKConfiguration {

	/**float: Amount for which free shipping is provided (need to show in Shop)*/
	public float freeShippingAmount;
	
	/**float: Shipping price in the selected country*/
	public float shippingPrice;
	
	/**bool: Whether the Store is enabled*/
	public boolean isStoreEnable;
	
	/**string: Collect email for inquiries*/
	public String inquiryEmail;
	
	/**int: Country ID automatically detected according to IP address*/
	public int ipCountryID;
	
	/**bool: Whether to show the "Powered by" label*/
	public boolean isShowPowerBy;
	
	/**string: Sandbox Paypal login email*/
	public String sandboxEmail;    
}
