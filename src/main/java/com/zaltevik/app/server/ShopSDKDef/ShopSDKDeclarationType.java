/*
 * Pairs each store-policy page kind with its display label, and turns a label back into its
 * constant with an exact, case-sensitive match.
 */
package com.zaltevik.app.server.ShopSDKDef;

public enum ShopSDKDeclarationType {
	
	SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT("About this Store"),
	SHOPSDK_SERVER_DECLARATION_TYPE_FAQ("FAQ"),
	SHOPSDK_SERVER_DECLARATION_TYPE_REFUND("Refunds & Exchanges"),
	SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY("Shipping & Delivery");
	
	private String declarationTypeStr;
	
	ShopSDKDeclarationType(String declarationTypeStr){
		this.declarationTypeStr = declarationTypeStr;
	}
	
	/**
	 * A null label throws NullPointerException from the string switch. Any unmatched label falls
	 * to the About constant, so "About this Store" also maps there. Thus
	 * ShopDeclarationType(t.getDeclarationTypeStr()) returns t for each constant.
	 */
	public static ShopSDKDeclarationType ShopDeclarationType(String declarationTypeStr){
		
		ShopSDKDeclarationType type;
		
		switch (declarationTypeStr) {
		
			case "FAQ":
				type = SHOPSDK_SERVER_DECLARATION_TYPE_FAQ;
				break;
				
			case "Refunds & Exchanges":
				type = SHOPSDK_SERVER_DECLARATION_TYPE_REFUND;
				break;
				
			case "Shipping & Delivery":
				type = SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY;
				break;

			default:
				type = SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT;
				break;
		}
		
		return type;
	}
	
	public String getDeclarationTypeStr(){
		return this.declarationTypeStr;
	}
}
