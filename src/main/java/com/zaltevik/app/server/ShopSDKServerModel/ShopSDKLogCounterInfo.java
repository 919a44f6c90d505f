/*
 * Pairs a track-log type with an integer count and a string value.
 */
package com.zaltevik.app.server.ShopSDKServerModel;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKTrackLogType;

public class ShopSDKLogCounterInfo {
	public ShopSDKTrackLogType logType;
	public int count;
	public String value;
}
