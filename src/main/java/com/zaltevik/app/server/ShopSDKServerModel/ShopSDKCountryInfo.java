package com.zaltevik.app.server.ShopSDKServerModel;

/**
 * One entry of the array passed to onShopSDKAllCountry.
 */
public class ShopSDKCountryInfo {
	
	/**ID */
	public int idNumber;

	/** The name of the country in English */
	public String name;
	
	/** Currency Code (China:CNY, USA:USD) */
	public String currency;
    
	public float shippingPrice;
	
	public int shippingDay;
    
	
	public String nameISO2;
	public String nameISO3;
}
