package com.zaltevik.app.server.ShopSDKServerModel;

/**
 * One line item, shared by purchase orders and history orders.
 */
public class ShopSDKOrderProductInfo {
	
	/** The unit price being purchased must match the information obtained from the server */
	public float price;
	
	/** Buy quantity */
	public int quantity;
	
	/** The ID of the product being purchased */
	public String physicalProductID;
}
