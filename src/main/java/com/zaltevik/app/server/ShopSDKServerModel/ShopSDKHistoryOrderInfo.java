package com.zaltevik.app.server.ShopSDKServerModel;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKOrderStateType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKPaymentType;

import java.util.Date;

/**
 * One entry of the array passed to onShopSDKOrderHistory.
 */
public class ShopSDKHistoryOrderInfo {
	
	/** Order number */
	public String orderID;
	/** Order status */
	public ShopSDKOrderStateType state;
	
	public Date createTime;
	
	/** Delivery company and number, such as: USPS1212121212 */
	public String postID;
	
	/** Delivery company, such as: USPS */
	public String postName;
	
	public Date deliverDate;
	
	/** Payment method */
	public ShopSDKPaymentType paymentMethod;
	
	/** Payment card information, if you use credit card payment */
	public String creditCard;
	
	/** Payment card type, if using credit card payment */
	public String creditCardType;
	
	/** Delivery information */
	public ShopSDKPurchaseOrderInfo.DeliveryNotesInfo notesInfo;
	
	/** Shipping price */
	public float shippingPrice;
	
	/** Exchange rate */
	public float gemExchangeRate;
	
	/**
	 * Line items, each with its own unit price and quantity.
	 */
	public ShopSDKOrderProductInfo[] productInfoArray;
	
	public ShopSDKAddressInfo addressInfo;
	
//	发货时填写
//	退款时填写
	
	public Date shippedDate;
	/**
	 * Per the notes above, shippedDate is filled on shipping and refundDate on refund. Until set,
	 * both keep Java's default of null.
	 */
	public Date refundDate;

}
