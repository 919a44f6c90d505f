/*
 * Public product record whose clone() copies its three arrays so the copy can be edited
 * independently.
 */
package com.zaltevik.app.server.ShopSDKServerModel;

public class ShopSDKProductInfo {
	
	public String collectionID;

	public String name;

	public String description;
	
	/**new price*/
	public float price;
	
	/**original price*/
	public float originPrice;

	public String[] imageArray;
	
	public ShopSDKPhyProductInfo[] phyProductArray;

	public boolean isVisible;
	
	public int[] categoryIDArray;

	/**
	 * Copies the three arrays, but shares their elements, so phyProductArray entries are the same
	 * objects in both. A null array field throws NullPointerException.
	 */
	@Override
	public ShopSDKProductInfo clone() {
		ShopSDKProductInfo p = new ShopSDKProductInfo();
		p.collectionID = this.collectionID;
		p.name = this.name;
		p.description = this.description;
		p.price = this.price;
		p.originPrice = this.originPrice;
		p.imageArray = this.imageArray.clone();
		p.phyProductArray = this.phyProductArray.clone();
		p.isVisible = this.isVisible;
		p.categoryIDArray = this.categoryIDArray.clone();
		return p;
	}
}
