/*
 * Public mutable contact and postal address record; string fields start null, idNumber zero.
 */
package com.zaltevik.app.server.ShopSDKServerModel;

public class ShopSDKAddressInfo {
	
	public int idNumber;
	
    public String name;    
    
    public String phone;
    
    public String email;
    
    public String country;
    
    public String state;
    
    public String city;
    
    public String zip;
    
    public String street;
}
