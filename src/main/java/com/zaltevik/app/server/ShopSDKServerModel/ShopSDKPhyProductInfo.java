/*
 * Holds a physical product ID, a string-to-string type map and a quantity.
 */
package com.zaltevik.app.server.ShopSDKServerModel;

import java.util.HashMap;

public class ShopSDKPhyProductInfo {
	public String physicalProductID;
	public HashMap<String, String> typeDic;
	public int quantity;
}
