package com.zaltevik.app.server.ShopSDKServerModel;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKPaymentType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKStoreMode;

import java.util.HashMap;

/**
 * Result passed to onShopSDKStore, holding categories, products, currency and discount together.
 */
public class ShopSDKStoreInfo {

	/** Store name */
	public String name;
	
	/** Description on current store mode */
	public ShopSDKStoreMode mode;
	
	/** Available payment methods */
	public ShopSDKPaymentType paymentMethod;
	
	/** by analyze MD info**/
	public boolean hasSecondaryCategory;
	
	/** by analyze MD info**/
	public boolean isHideCategoryAll;
	
	/** Primary Category information */
	public static class CategoryInfo {
		
		/** The index of this category */
		public int categoryID;
		
		/** The name of this category */
		public String name;
		
		/** The id of parent category.  */
		public int parentCategoryID;
		
		/**The id array of collection belong this category*/
		public String[] collectionIDArray;
	}
	

	/**
	 * Categories link to a parent through parentCategoryID and to products through
	 * collectionIDArray. Those strings are of the same kind as ShopSDKProductInfo.collectionID.
	 */
	public CategoryInfo[] categoryArray;
	
	public ShopSDKProductInfo[] productInfoArray;
	
	/** default:USD*/
	public String currencyISO;
	
	/**  when currency is changed, gemExchangeRate is changed at the same time*/
	public float gemExchangeRate;
	
	/** discount=1 represent 1 dolor*/
	public float discount;

	// Map格式：<colorTypeString, order> 
	public HashMap<String, Integer> typeValueSequenceMap;
}
