/*
 * Holds an order in progress: product lines with their quantities, plus delivery address, card and
 * delivery notes. It also computes item, shipping and total amounts. Adding a product whose ID is
 * already in the cart raises that line's quantity and does not notify the listener; only new lines
 * and removals do.
 */
package com.zaltevik.app.shop.model;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKAddressInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCreditCardInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPurchaseOrderInfo;

import java.util.ArrayList;
import java.util.List;

public class OrderCart {
	private List<ShopSDKOrderProductInfo>	mProductList	= new ArrayList<ShopSDKOrderProductInfo>();

	private ShopSDKAddressInfo							mAddress					= null;
	private ShopSDKCreditCardInfo						mCreditCard				= null;
	private ShopSDKPurchaseOrderInfo.DeliveryNotesInfo	mNotesInfo				= new ShopSDKPurchaseOrderInfo.DeliveryNotesInfo();

	/**
	 * Notes default to daytime delivery with empty text.
	 */
	public OrderCart() {
		mNotesInfo.deliveryTimeType = ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME;
		mNotesInfo.deliveryNotes = "";
	}
	
	private OrderCart.OnItemChangedListener mItemChangedListener;
	public interface OnItemChangedListener {
		void OnItemAdded(String physicalProductId);
		void OnItemRemoved(String physicalProductId);
	}

	public void setItemChangedListener (OrderCart.OnItemChangedListener itemChangedListener) {
		mItemChangedListener = itemChangedListener;
	}

	/**
	 * Returns the live list; changes made through it skip the listener.
	 */
	public List<ShopSDKOrderProductInfo> getProducts() {
		return mProductList;
	}

	public ShopSDKPurchaseOrderInfo.DeliveryNotesInfo getNotesInfo() {
		return mNotesInfo;
	}

	public void setNotesInfo(ShopSDKPurchaseOrderInfo.DeliveryNotesInfo noteInfo) {
		mNotesInfo = noteInfo;
	}

	public ShopSDKAddressInfo getAddress() {
		return mAddress;
	}

	public void setAddress(ShopSDKAddressInfo address) {
		mAddress = address;
	}

	public ShopSDKCreditCardInfo getCreditCard() {
		return mCreditCard;
	}

	public void setCreditCard(ShopSDKCreditCardInfo creditCard) {
		mCreditCard = creditCard;
	}

	/**
	 * A new list replaces the old one, so lists returned earlier keep their items. The listener is
	 * called once with an empty ID, and only if the cart held items.
	 */
	public void clearCart() {
		boolean cartWasEmpty = mProductList.isEmpty();
		mProductList = new ArrayList<ShopSDKOrderProductInfo>();
		if(!cartWasEmpty && mItemChangedListener != null){
			mItemChangedListener.OnItemRemoved("");
		}
	}

	/**
	 * Rejects an empty ID or a quantity of zero or less. A matching line gains the quantity, e.g.
	 * 2 plus 3 gives 5. A new line stores the given object itself.
	 */
	public boolean addProduct(ShopSDKOrderProductInfo productInfo) {

		if (productInfo.physicalProductID.equals("") || productInfo.quantity <= 0) {
			return false;
		}

		for (ShopSDKOrderProductInfo pi : mProductList) {
			if (pi.physicalProductID.equals(productInfo.physicalProductID)) {
				pi.quantity += productInfo.quantity;
				return true;
			}
		}

		mProductList.add(productInfo);
		if (mItemChangedListener != null) {
			mItemChangedListener.OnItemAdded(productInfo.physicalProductID);
		}
		return true;
	}

	/**
	 * Returns false for any position outside 0 to size-1.
	 */
	public boolean removeProduct(int position) {
		if(position < 0 || mProductList.size() <= position) {
			return false;
		}

		String phyID = mProductList.get(position).physicalProductID;
		mProductList.remove(position);
		if (mItemChangedListener != null) {
			mItemChangedListener.OnItemRemoved(phyID);
		}
		return true;
	}

	/**
	 * Shipping applies to a non-empty cart with a configuration when freeShippingAmount is
	 * negative or the items total is below it. With a threshold of 50, items at 49.99 pay
	 * shippingPrice and items at 50 pay nothing.
	 */
	public float getShippingAmount(ShopSDKConfiguration configuration) {
		float shippingAmount = 0.0f;

		if (!mProductList.isEmpty()
				&& configuration != null
				&& (configuration.freeShippingAmount < 0.0f || getItemAmount() < configuration.freeShippingAmount)) {
			shippingAmount = configuration.shippingPrice;
		}

		return shippingAmount;
	}

	/**
	 * Sums quantity times price over every line in float arithmetic.
	 */
	public float getItemAmount() {
		float amount = 0.0f;

		for (ShopSDKOrderProductInfo productInfo : mProductList) {
			amount += productInfo.quantity * productInfo.price;
		}

		return amount;
	}

	public float getTotalAmount(ShopSDKConfiguration configuration) {
		return getItemAmount() + getShippingAmount(configuration);
	}
}
