/*
 * Maps order states to the integer codes 1 through 6 and converts codes back to constants.
 */
package com.zaltevik.app.server.ShopSDKDef;

public enum ShopSDKOrderStateType {
	
	SHOPSDK_SERVER_ORDERSTATE_RECEIVED(1),
	SHOPSDK_SERVER_ORDERSTATE_INPROCESS(2),
	SHOPSDK_SERVER_ORDERSTATE_SHIPPED(3),
	SHOPSDK_SERVER_ORDERSTATE_CANCELLED(4),
	SHOPSDK_SERVER_ORDERSTATE_REFUNDED(5),
	SHOPSDK_SERVER_ORDERSTATE_REJECTED(6);

	
	/**
	 * Each constant's value is distinct and lies in 1..6, so the value and the lookup below are
	 * exact inverses.
	 */
	private int stateValue;
	
	ShopSDKOrderStateType(int stateValue){
		this.stateValue = stateValue;
	}
	
	public int getStateValue(){
		return this.stateValue;
	}
	
	/**
	 * Shares the enum's own name. Converts a code back to its constant, so 3 gives SHIPPED. Any
	 * other code, such as 0 or 7, returns null, and callers must check for null before using the
	 * result.
	 */
	public static ShopSDKOrderStateType ShopSDKOrderStateType(int type){
		
		ShopSDKOrderStateType state;
		
		switch (type) {
		case 1:
			state = SHOPSDK_SERVER_ORDERSTATE_RECEIVED;
			break;
			
		case 2:
			state = SHOPSDK_SERVER_ORDERSTATE_INPROCESS;
			break;
			
		case 3:
			state = SHOPSDK_SERVER_ORDERSTATE_SHIPPED;
			break;
			
		case 4:
			state = SHOPSDK_SERVER_ORDERSTATE_CANCELLED;
			break;
			
		case 5:
			state = SHOPSDK_SERVER_ORDERSTATE_REFUNDED;
			break;
			
		case 6:
			state = SHOPSDK_SERVER_ORDERSTATE_REJECTED;
			break;

		default:
			state = null;
			break;
		}
		
		return state;
	}

}
