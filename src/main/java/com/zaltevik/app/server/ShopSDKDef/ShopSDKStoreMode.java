/*
 * Two store modes, fund and nonfund, carrying no extra data.
 */
package com.zaltevik.app.server.ShopSDKDef;

public enum ShopSDKStoreMode {
	SHOPSDK_STOREMODE_FUND,
	SHOPSDK_STOREMODE_NONFUND;
}
