package com.zaltevik.app.server.ShopSDKServerModel;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKErrorType;

import java.util.HashMap;

/**
 * Every method hands back a result together with a ShopSDKErrorType. onShopSDKAPIKey,
 * onShopSDKCancelOrder and onShopSDKRequestSoldOutCollection carry the error alone. No method has
 * a default body, so a concrete implementation must define all twelve. Stock arrives as a
 * String-to-String map and the currency rate as a float. Any declaration type built by
 * ShopDeclarationType falls back to ABOUT for unknown text.
 */
public interface ShopSDKServerCallback {

	/**
	 * onShopSDKStore
	 * 
	 * Providing shopping information
	 * 
	 * The following information is required:
	 * 
	 * -Store's name (name)
	 * -Store currency (currencyISO)
	 * -Discount ratio (discount)
	 * -Master classification and sub-classification corresponding to the product list (categoryArray)
	 * -Product List (productInfoArray)
	 * 
	 * @param storeInfo
	 * @param errorType
	 */
	
	public void onShopSDKStore(ShopSDKStoreInfo storeInfo, ShopSDKErrorType errorType);
	
	
	/**
	 * onShopSDKUpdateNumber
	 * 
	 * Number of updates, newly updated products and other required displays in advanced integration
	 * 
	 * @param updateNumber
	 * @param errorType
	 */
	public void onShopSDKUpdateNumber(int updateNumber, ShopSDKErrorType errorType);
	
	/**
	 * onShopSDKDeclaration
	 * @param content
	 * @param declarationType
	 * @param errorType
	 */
	public void onShopSDKDeclaration(String content, ShopSDKDeclarationType declarationType , ShopSDKErrorType errorType);
	
	/**
	 * onShopSDKAllCountry
	 * 
	 * Get countries list
	 * 
	 * @param countryDetailArray
	 * @param errorType
	 */
	public void onShopSDKAllCountry(ShopSDKCountryInfo[] countryDetailArray, ShopSDKErrorType errorType);
	
	

	/**
	 * onShopSDKConfiguration
	 * 
	 * Configuration data
	 * 
	 * bool isStoreEnable Whether the Store is enabled
	 * 
	 * @param configuration
	 * @param errorType
	 */
	public void onShopSDKConfiguration(ShopSDKConfiguration configuration, ShopSDKErrorType errorType);
	


	/**
	 * onShopSDKPhyProductStock
	 * @param stockDic
	 * @param errorType
	 */
	public void onShopSDKPhyProductStock(HashMap<String, String> stockDic, ShopSDKErrorType errorType);
	
	
	/**
	 * onShopSDKAPIKey
	 * @param errorType
	 */
	public void onShopSDKAPIKey(ShopSDKErrorType errorType);
	
	
	/**
	 * onShopSDKCurrencyXCRate
	 * @param xc
	 * @param errorType
	 */
	public void onShopSDKCurrencyXCRate(float xc, ShopSDKErrorType errorType);
	
	

	/**
	 * onShopSDKOrderHistory
	 * @param orderHistoryDetailArray
	 * @param errorType
	 */
	public void onShopSDKOrderHistory(ShopSDKHistoryOrderInfo[] orderHistoryDetailArray, ShopSDKErrorType errorType);
	
	
	/**
	 * onShopSDKPlaceOrder
	 * @param orderID
	 * @param error
	 */
	public void onShopSDKPlaceOrder(String orderID, ShopSDKErrorType error);

	

	
	/**
	 * onShopSDKCancelOrder
	 * @param error
	 */
	public void onShopSDKCancelOrder(ShopSDKErrorType error);
	
	
	/**
	 * onShopSDKRequestSoldOutCollection
	 * @param error
	 */
	public void onShopSDKRequestSoldOutCollection(ShopSDKErrorType error);

	
}
