/*
 * Talks to a shop backend over HTTP: it builds query URLs from the stored host, version strings
 * and keys, downloads each reply on a new background thread, and turns the JSON into model objects
 * that it passes to a ShopSDKServerCallback. Most fetch methods go through createHTTPThread, which
 * posts the raw body and a ShopSDKServerMode to the Handler; the Handler switches on that mode and
 * runs the matching parser on the thread that built this object. placeOrder, cancelOrder and
 * uploadLog instead download and call the callback from their own worker threads. initWithKey must
 * run before any request, since it sets the host, app version and keys that every URL uses.
 * trackLog counts events in memory and sends them in one upload when the shop is closed.
 */
package com.zaltevik.app.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.data.BraintreeData;
import com.braintreepayments.api.data.BraintreeEnvironment;
import com.braintreepayments.api.models.CardBuilder;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKErrorType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKOrderStateType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKPaymentType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKServerMode;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKServerType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKStoreMode;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKTrackLogType;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKAddressInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCountryInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKHistoryOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPhyProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPurchaseOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKServerCallback;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo.CategoryInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance holds one session's host, keys and buyer identity; each request method reads these
 * fields at the moment it builds its URL, so changing them affects only requests started
 * afterwards.
 */
public class ShopSDKServer {
	private Context _context;
	
	/**
	 * checkErrorType compares the server's "reason" text against several of these strings, and a
	 * match must be exact, character for character.
	 */
	public static final String kErrorString_UserAlreadyExist = "email exist";
	public static final String kErrorString_NotSupportClientVersion = "doesnot support client version";
	public static final String kErrorString_NoMatchOrderID = "no match order id";
	public static final String kErrorString_NotEnoughStock = "not enough product stock";
	public static final String kErrorString_CannotCancelInThisState = "can not cancel in this state";
	
	/**
	 * Sent as the "v" parameter on nearly every request.
	 */
	private String _sdkVer;
	/**
	 * Taken from the package versionName in initWithKey, or "1.0" when that lookup fails.
	 */
	private String _appVer;
	/**
	 * Base endpoint that every backend URL starts from; each builder appends "?" and its query
	 * parameters to it.
	 */
	private String _host;
	/**
	 * The store and developer keys go out as "sk" and "dk"; handleFetchAPIKey overwrites both when
	 * the key request succeeds.
	 */
	private String _storeKey;
	private String _developerKey;
	private boolean _security;
	/**
	 * Buyer identity sent with the order-history query and with each placed order.
	 */
	private String _buyerID;
	private String _buyerUUID;
	/**
	 * Receives every result and error; the handlers call it without a null check, so it must be
	 * set for the object's whole life.
	 */
	private ShopSDKServerCallback shopSDKServerCallback;
	/**
	 * Created in postNonceToServer for each order, to collect device data that is sent along with
	 * the sale.
	 */
	private BraintreeData _mBraintreeData;
	/**
	 * Event counters keyed by event name, then by value, then count; created lazily by trackLog
	 * and set back to null by uploadLog.
	 */
	private HashMap<String, HashMap<String, Integer>> _logCounterArray;
	/**
	 * Picks the payment environment in postNonceToServer: production for the live type, sandbox
	 * for any other.
	 */
	private ShopSDKServerType _serverType;
	/**
	 * Read by downloadUrl when it opens each connection; postNonceToServer switches it to POST for
	 * its one download and back to GET afterwards.
	 */
	private String requestMethod = "GET";
	    
    /**
     * The callback given here is the only place results are delivered; it is never replaced later.
     */
    public ShopSDKServer(ShopSDKServerCallback shopSDKServerCallback) {
    	this.shopSDKServerCallback = shopSDKServerCallback;
    }
    
    
    public void setContext(Context context) {
    	this._context = context; 
    }
    
    /**
     * Must be called before any fetch, since every URL builder reads the host, versions and keys
     * set here.
     */
    public void initWithKey(Context context, String sdkVer, String storeKey, String developerKey, ShopSDKServerType server, String buyerID, String buyerUUID) 
    {
    	this._context = context;
    	_sdkVer = sdkVer;    	
    	_security = false;
    	_storeKey = storeKey;
    	_developerKey = developerKey;
    	_buyerID = buyerID;
    	_buyerUUID = buyerUUID;
    	
    	PackageInfo pInfo = null;
		// If the package lookup fails, pInfo stays null and the app version falls back to "1.0"
		// below.
		try {
			pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(pInfo != null)
			_appVer = pInfo.versionName;
    	else
    		_appVer = "1.0";
    	
    	// The host comes from the shopsdk.host system property when set, otherwise from the
    	// built-in endpoint; the server type is kept for choosing the payment environment later.
    	_serverType = server;
    	if (server == ShopSDKServerType.SHOPSDK_SERVER_TYPE_LIVE) {
        	_host = System.getProperty("shopsdk.host", "https://api.shopsdk.example/api/index.php");
    	}
    	else {
    		_host = System.getProperty("shopsdk.host", "https://api.shopsdk.example/api/index.php");
    	}
    }
    
    public String getDeveloperKey() {
    	return _developerKey;
    }
    
    public String getStoreKey() {
    	return _storeKey;
    }
    
    /**
     * Replaces both keys at once; requests already running keep the URL they were built with.
     */
    public void setAPIKey(String developerKey, String storeKey) {
    	_developerKey = developerKey;
    	_storeKey = storeKey;
    }
    
    /**
     * Requests the developer and store keys for an account; the reply is handled by
     * handleFetchAPIKey, which stores the keys and reports through onShopSDKAPIKey.
     */
    public void fetchAPIKey(String email, String password, String store)
    {
    	String url = _host;
    	url += "?q=key";
    	url += "&v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	// Email and password are URL-encoded so characters such as "@" or "&" cannot break the
    	// query; the store value is appended as given.
    	try {
    		url += "&e=" + URLEncoder.encode(email, "UTF-8");
    		url += "&p=" + URLEncoder.encode(password, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	url += "&s=" + store;
    	
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_API_KEY);

    }
    
    /**
     * Sends a request for a sold-out collection, tagged with this app's package name and visible
     * label; the reply is reported through onShopSDKRequestSoldOutCollection.
     */
    public void requestSoldOutCollection(String email, String collectionID, String collectionName)
    {
    	PackageManager packageManagers = _context.getApplicationContext().getPackageManager();
		String appName = "";
		// The app label is looked up only for the app_name parameter; if the lookup fails it stays
		// an empty string.
		try {
			appName = (String) packageManagers.getApplicationLabel(packageManagers.getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
    	try {
    		String url = _host;
    		url += "?v=" + _sdkVer;
    		url += "&av=" + _appVer;
    		url += "&q=send_request";
    		url += "&os=android";
    		url += "&dk=" + _developerKey;
    		url += "&sk=" + _storeKey;
    		url += "&bundle=" + _context.getPackageName();
    		// Of the values added here, only app_name is URL-encoded; the rest go in as given, and
    		// downloadUrl later percent-encodes characters that a URI does not allow.
    		url += "&app_name=" + URLEncoder.encode(appName,"UTF-8");
    		url += "&coll_id=" + collectionID;
    		url += "&coll_name=" + collectionName;
    		url += "&email=" + email;
    		url += "&store_id=" + _storeKey;
    		
    		createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_REQUEST_SOLDOUT_PRODUCT);
    	} catch(Exception e) {
    		
    	}
    }
    
    /**
     * Built with no Looper argument, so it is bound to the thread that constructs this object, and
     * every parser below runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {	
            
            // Each message carries "HTTPResult", null when the download failed, and
            // "kShopSDKServerMode", which selects the parser below.
            Bundle bundle = msg.getData();
            ShopSDKServerMode mode = (ShopSDKServerMode) bundle.get("kShopSDKServerMode");
            
            // Any mode not listed here falls to default, and that request gets no callback.
            switch(mode)
            {
            	case SHOPSDK_SERVER_MODE_FETCH_API_KEY:
            	{
            		handleFetchAPIKey(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_STORE:
            	{
            		handleFetchStore(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_STORE_UPDATE:
            	{
            		handleFetchStoreUpdate(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_COUNTRY:
            	{
            		handleFetchCountry(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_ORDER:
            	{
            		handleFetchOrder(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_DECLARATION_FAQ:
            	{
            		handleFetchDeclaration(bundle, ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_FAQ);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_DECLARATION_ABOUT:
            	{
            		handleFetchDeclaration(bundle, ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_DECLARATION_REFUND:
            	{
            		handleFetchDeclaration(bundle, ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_REFUND);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_DECLARATION_DELIVERY:
            	{
            		handleFetchDeclaration(bundle, ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_CONFIGURATION:
            	{
            		handleFetchConfiguration(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_FETCH_PRODUCT_STOCK:
            	{
            		handleFetchProductStock(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_QUERY_CURRENCY_RATE:
            	{
            		handleQueryCurrencyRate(bundle);
            		break;
            	}
            	case SHOPSDK_SERVER_MODE_REQUEST_SOLDOUT_PRODUCT:
            	{
            		handleRequestSoldOutCollection(bundle);
            		break;
            	}
            	default:
            		break;
            } 
        }
        
        // Reports success only when "result" is exactly "success"; a body that fails to parse or
        // lacks the field ends in the catch as FAILED.
        private void handleRequestSoldOutCollection(Bundle bundle) 
        {
        	String HTTPResult = bundle.getString("HTTPResult");
        	try {
        		JSONObject jsonObject = new JSONObject(HTTPResult);
        		if(jsonObject.getString("result").compareTo("success") == 0) {
        			shopSDKServerCallback.onShopSDKRequestSoldOutCollection(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
        		}
        		else {
        			shopSDKServerCallback.onShopSDKRequestSoldOutCollection(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
        		}
        		
        	} catch(Exception e) {
        		shopSDKServerCallback.onShopSDKRequestSoldOutCollection(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
        	}
        }
        
        // On success it stores the returned keys in this object's fields, so every later request
        // uses them; other results go through checkErrorType.
        private void handleFetchAPIKey(Bundle bundle) 
        {	
        	String HTTPResult = bundle.getString("HTTPResult");
            try {
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") == 0) {          
            		_developerKey = jsonObject.getString("developer_api_key");
            		_storeKey = jsonObject.getString("store_api_key");
            		shopSDKServerCallback.onShopSDKAPIKey(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            	}
            	else {
            		ShopSDKErrorType error = checkErrorType(jsonObject);
            		shopSDKServerCallback.onShopSDKAPIKey(error);
            	}
            }
            catch(Exception e) {
            	Log.d("DEBUG_TAG", "Exception catch:" + e.toString());
            	shopSDKServerCallback.onShopSDKAPIKey(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }
        
        // Builds the whole store in stages: config fields, a lookup of variant options, products
        // from collections, categories with their member collections, then variants grouped per
        // product. Any missing required field or number that fails to parse aborts the whole store
        // and reports FAILED with null.
        private void handleFetchStore(Bundle bundle) 
        {
        	Log.d("log", "handleFetchStore() 1");
            String HTTPResult = bundle.getString("HTTPResult");
            // A null body means the download failed, so FAILED is reported without any parsing.
            if (HTTPResult == null) {
            	shopSDKServerCallback.onShopSDKStore(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
            else                      
            {
            	ShopSDKStoreInfo storeInfo = new ShopSDKStoreInfo();
	            try {
	            	Log.d("log", "handleFetchStore() 1a1");
	            	JSONObject jsonObject = new JSONObject(HTTPResult);
	            	// A reply that is not a success is mapped through checkErrorType, and the
	            	// method returns before any store data is read.
	            	if (jsonObject.getString("result").compareTo("success") != 0) {
	            		ShopSDKErrorType error = checkErrorType(jsonObject);
	            		shopSDKServerCallback.onShopSDKStore(null, error);
	            		return;
	            	}	
	            	Log.d("log", "handleFetchStore() 1a");
	            	JSONObject config = jsonObject.getJSONObject("config");
	            	storeInfo.name = config.getString("name");
                    // A payment_method of "1" means credit card; any other value, including "2",
                    // means gems.
                    storeInfo.paymentMethod = (config.getString("payment_method").compareTo("1") == 0?ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_CREDITCARD:ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_GEM);
                    storeInfo.gemExchangeRate = Float.parseFloat(config.getString("gem_exchange_rate"));
                    storeInfo.discount = Float.parseFloat(config.getString("sale_discount"));
                    // Any non-zero hide_category_all hides the all-products category.
                    storeInfo.isHideCategoryAll = config.getInt("hide_category_all") != 0;
                    storeInfo.currencyISO = config.getString("currency").toUpperCase(Locale.US);
                    Log.d("log", "handleFetchStore() 1b");
                    // A mode of "0" gives a non-funded store and any other integer gives a funded
                    // store; text that is not an integer throws and fails the store.
                    if (Integer.parseInt(config.getString("mode")) == 0) {
                    	storeInfo.mode = ShopSDKStoreMode.SHOPSDK_STOREMODE_NONFUND;
                    }
                    else {
                    	storeInfo.mode = ShopSDKStoreMode.SHOPSDK_STOREMODE_FUND;
                    }
                    
                    Log.d("log", "handleFetchStore() 1c");
                    // Maps each option id to its raw object, such as {id, key, value, sequence},
                    // for the variant loop below. The array is optional, and a repeated id
                    // replaces the earlier entry.
                    HashMap<String, JSONObject> typeKeyValueDic = new HashMap<String, JSONObject>();
                    JSONArray jsTypeKeyValueArray = jsonObject.optJSONArray("type_key_value");
                    if (jsTypeKeyValueArray != null) {
                    	for(int i=0; i < jsTypeKeyValueArray.length(); i++) {
                            JSONObject jsTypeKeyValue = jsTypeKeyValueArray.getJSONObject(i);
                            String id = jsTypeKeyValue.getString("id");
                            typeKeyValueDic.put(id, jsTypeKeyValue);
                    	}
                    }
                    Log.d("log", "handleFetchStore() 2");
                    // "collections" is required; productArray stays index-parallel to it and is
                    // used both for category membership and for attaching variants.
                    JSONArray jsCollectionDic = jsonObject.getJSONArray("collections");
                    int collectionDicSize = jsCollectionDic.length();
                    ShopSDKProductInfo[] productArray  = new ShopSDKProductInfo[collectionDicSize];
                    for (int i = 0; i < collectionDicSize; i++) {
                    	JSONObject jsCollection = jsCollectionDic.getJSONObject(i);
                    	productArray[i] = new ShopSDKProductInfo();
                    	productArray[i].collectionID = jsCollection.getString("id");
                    	productArray[i].name = jsCollection.getString("name");                    
	                    productArray[i].description = jsCollection.getString("description");
	                    // Both price fields must be numeric strings, since Float.parseFloat throws
	                    // on anything else and fails the whole store.
	                    productArray[i].price = Float.parseFloat(jsCollection.getString("sale_price"));
	                    productArray[i].originPrice = Float.parseFloat(jsCollection.getString("discount"));
	                    
	                    // getJSONArray throws when the field is missing, so each collection needs
	                    // a category_id_list. Entries that are not integers become 0, which never
	                    // matches a category, because ids of 0 or below are skipped below.
	                    JSONArray jsCategoryIDArray = jsCollection.getJSONArray("category_id_list");
	                    if (jsCategoryIDArray != null) {
	                    	int categoryDicSize = jsCategoryIDArray.length();
	                    	productArray[i].categoryIDArray = new int[categoryDicSize];
	                    	
	                    	for (int j = 0; j < categoryDicSize; j++) {                    		
	                    		try {
	                    			productArray[i].categoryIDArray[j] = jsCategoryIDArray.getInt(j);
	                    		}
	                    		catch(Exception e) {
	                    			productArray[i].categoryIDArray[j] = 0;
	                    		}
	                    	}
	                    }
	                    else {
	                    	productArray[i].categoryIDArray = new int[0];
	                    }
	                      
	                      
	                    // image_list is one comma-separated string: "a.png,b.png" gives two
	                    // entries, and an empty string gives one empty entry, because split
	                    // returns the original text when there is no separator.
	                    String [] imageURLs = jsCollection.getString("image_list").split(",");
	                    int imageURLsSize = imageURLs.length;
	                    productArray[i].imageArray = new String[imageURLsSize];
	                    for (int j=0; j<imageURLsSize; j++) {
	                    	productArray[i].imageArray[j] = imageURLs[j];
	                    }
                    }
                    Log.d("log", "handleFetchStore() 3");
                    // Stays false unless some kept category has a positive parent id.
                    storeInfo.hasSecondaryCategory = false;
                    JSONArray jsCategory = jsonObject.optJSONArray("category");
                    if (jsCategory != null) {
	                    LinkedList<CategoryInfo> tmpCategoryList = new LinkedList<CategoryInfo>();
	                    for (int i = 0; i < jsCategory.length(); i++) {
		                    JSONObject jsObj = jsCategory.getJSONObject(i);
		                    int categoryID = jsObj.getInt("id");
		                    // Category ids of 0 or below are dropped entirely, so they never show
		                    // up in categoryArray.
		                    if (categoryID > 0) {
		                    	LinkedList<String> collectionIDList = new LinkedList<String>();
		                    	CategoryInfo ci = new CategoryInfo();
		                    	ci.categoryID = categoryID;
		                    	ci.name = jsObj.getString("name");
		                    	if (jsObj.has("parent")) {
		                    		ci.parentCategoryID = jsObj.getInt("parent");
		                    		if (ci.parentCategoryID > 0) {
		                    			storeInfo.hasSecondaryCategory = true;
		                    		}
		                    	}
		                    	else {
		                    		ci.parentCategoryID = 0;
		                    	}
		                    	// A collection joins this category if any of its category ids
		                    	// matches; the break stops after the first match, so each
		                    	// collection is listed at most once per category.
		                    	for (int j = 0; j < productArray.length; j++) {
		        	            	for (int k = 0; k < productArray[j].categoryIDArray.length; k++) {
		        	            		if (productArray[j].categoryIDArray[k] == categoryID) {
		        	            			collectionIDList.add(productArray[j].collectionID);
		        	            			break;
		        	            		}
		        	            	}
		                    	}
		                    	ci.collectionIDArray = new String[collectionIDList.size()];
		                    	ci.collectionIDArray = collectionIDList.toArray(ci.collectionIDArray);
		                    	tmpCategoryList.add(ci);
		                    }
	                    }
	                    
	                    Log.d("log", "handleFetchStore() 4");
	                    // Merge each sub-category's collections into its parent category
	                    for (CategoryInfo ci: tmpCategoryList) {
	                    	if (ci.parentCategoryID > 0 && ci.collectionIDArray.length > 0) {
	                        	for (CategoryInfo ci2: tmpCategoryList) {
	                        		if (ci2.categoryID == ci.parentCategoryID) {
	                        			// An empty parent gets a clone instead of the child's own
	                        			// array, so the two categories never share one array.
	                        			if (ci2.collectionIDArray.length == 0) {
	                        				ci2.collectionIDArray = ci.collectionIDArray.clone();
	                        			}
	                        			else {
	                        				// The parent keeps its own ids in order and gains the
	                        				// child ids it lacks: parent [A, B] with child [B, C]
	                        				// becomes [A, B, C].
	                        				LinkedList<String> collectionIDList = new LinkedList<String>();
	                        				for (String c: ci2.collectionIDArray) {
	                        					collectionIDList.add(c);
	                        				}
	                        				for (String c: ci.collectionIDArray) {
	                            				boolean exist = false;
	                            				for (String c2: ci2.collectionIDArray) {
	                            					if (c.equals(c2)) {
	                            						exist = true;
	                            						break;
	                            					}
	                            				}
	                            				if (exist == false) {
	                            					collectionIDList.add(c);
	                            				}	                            					
	                        				}
	                        				ci2.collectionIDArray = new String[collectionIDList.size()];
	                        				ci2.collectionIDArray = collectionIDList.toArray(ci2.collectionIDArray);
	                        			}                        			
	                        			// Only the first category whose id matches the parent id
	                        			// is merged into.
	                        			break;
	                        		}
	                        	}
	                    	}
	                    }
	                    
	                    storeInfo.categoryArray = new CategoryInfo[tmpCategoryList.size()];
	                    storeInfo.categoryArray = tmpCategoryList.toArray(storeInfo.categoryArray);
                    }
                    else {
	                    // With no category array, categoryArray is empty, never null.
	                    storeInfo.categoryArray = new CategoryInfo[0];
                    }
                    
                    Log.d("log", "handleFetchStore() 5");
                    // "physical" lists the buyable variants; each one names its collection_id,
                    // stock and option ids.
                    JSONArray jsTypeDic = jsonObject.getJSONArray("physical");
                    int typeDicSize = jsTypeDic.length();
                    HashMap<String, Vector<ShopSDKPhyProductInfo>> productDic = new HashMap<String, Vector<ShopSDKPhyProductInfo>>();
                    HashMap<String, Integer> typeValueSequenceMap = new HashMap<String, Integer>();
                    for (int i = 0; i < typeDicSize; i++) 
                    {
                    	ShopSDKPhyProductInfo typeInfo = new ShopSDKPhyProductInfo();
                    	JSONObject jsTypeInfo = jsTypeDic.getJSONObject(i);
                    	typeInfo.physicalProductID = jsTypeInfo.getString("id");
                    	// A funded store shows the real stock. A non-funded store shows only in
                    	// stock or not: a stock of "3" or "0" becomes 9999 and "-1" becomes -1.
                    	if (storeInfo.mode == ShopSDKStoreMode.SHOPSDK_STOREMODE_FUND) {
                    		typeInfo.quantity = Integer.parseInt(jsTypeInfo.getString("stock"));
                    	}
                    	else {
                    		typeInfo.quantity = Integer.parseInt(jsTypeInfo.getString("stock")) >= 0?9999:-1;
                    	}
                    	
                    	// type_id_list arrives as text such as "[4,7]"; brackets are stripped and
                    	// the rest is split into "4" and "7", each looked up in typeKeyValueDic.
                    	// An id missing from that map gives null, the next call then throws, and
                    	// the whole store fails.
                    	String typeIDList = jsTypeInfo.getString("type_id_list");
                    	if (typeIDList != null && typeIDList.compareTo("") != 0)
                    	{
                    		typeIDList = typeIDList.replace("[", "");
	                    	typeIDList = typeIDList.replace("]", "");
	                    	String[] typeIDArray = typeIDList.split(",");
	                    	
	                    	HashMap<String, String> typeKeyValue = new HashMap<String, String>();
	                    	for (int j = 0; j < typeIDArray.length; j++) {
	                    		JSONObject object = typeKeyValueDic.get(typeIDArray[j]);
	                    		typeKeyValue.put(object.getString("key"), object.getString("value"));
	                    		String sequenceKey = object.getString("key") + ":" + object.getString("value");
	                    		// The sequence is keyed by "key:value", for example "color:red"
	                    		// maps to 2. The map is shared across all variants, so a repeated
	                    		// pair keeps the last sequence seen.
	                    		typeValueSequenceMap.put(sequenceKey, Integer.parseInt(object.getString("sequence")));
	                    	}
	                    	typeInfo.typeDic = typeKeyValue;
                    	}
                    	else {
                    		typeInfo.typeDic = new HashMap<String, String>();
                    	}

                    	// Variants are grouped by collection_id in response order, so each
                    	// product's variant array keeps the server's order.
                    	Vector<ShopSDKPhyProductInfo> typeArray = productDic.get(jsTypeInfo.getString("collection_id"));
                    	if (typeArray != null) {
                    		typeArray.add(typeInfo);
                    	}
                    	else {
                    		Vector<ShopSDKPhyProductInfo> array = new Vector<ShopSDKPhyProductInfo>();
                    		array.add(typeInfo);
                    		productDic.put(jsTypeInfo.getString("collection_id"), array);
                    	}
                    }
                    
                    Log.d("log", "handleFetchStore() 6");
                    // Products with no variants in the map get no variant array here.
                    for (int i = 0; i < productArray.length; i++) 
                    {
                    	ShopSDKProductInfo productInfo = productArray[i];
                    	Vector<ShopSDKPhyProductInfo> typeArray = productDic.get(productInfo.collectionID);
                    	if (typeArray != null) {
                    		int typeArraySize= typeArray.size();
	                    	productInfo.phyProductArray = new ShopSDKPhyProductInfo[typeArraySize];
	                    	for (int j = 0; j < typeArraySize; j++) {
	                    		productInfo.phyProductArray[j] = typeArray.elementAt(j);
	                    		productInfo.isVisible |= typeArray.elementAt(j).quantity > 0;
	                    	}
                    	}
                    }
                    
                    storeInfo.productInfoArray = productArray;
                    storeInfo.typeValueSequenceMap = typeValueSequenceMap;
                    shopSDKServerCallback.onShopSDKStore(storeInfo, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
                    Log.d("log", "handleFetchStore() 7");
	            } 
	            catch(Exception e) {
	            	Log.d("DEBUG_TAG", "Exception catch:" + e.toString());
	            	shopSDKServerCallback.onShopSDKStore(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
	            }
	            Log.d("log", "handleFetchStore() 8");
            }	
        }
        
        // Reads config.update_number. A non-success reply is thrown so that it shares the catch
        // path, which means checkErrorType is not used and the failure always reports 0 with
        // FAILED.
        private void handleFetchStoreUpdate(Bundle bundle) {
        	String HTTPResult = bundle.getString("HTTPResult");
            try {
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		throw new Exception("The result of HTTP request is not a success.");
            	}
            	
            	JSONObject config = jsonObject.getJSONObject("config");
            	int update_number = Integer.parseInt(config.getString("update_number"));            	
            	shopSDKServerCallback.onShopSDKUpdateNumber(update_number, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKUpdateNumber(0, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }
        
        // Every country field is required and parsed strictly, so one bad entry fails the whole
        // list with a null array.
        private void handleFetchCountry(Bundle bundle) 
        {
            String HTTPResult = bundle.getString("HTTPResult");
            try {
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		ShopSDKErrorType error = checkErrorType(jsonObject);
            		shopSDKServerCallback.onShopSDKAllCountry(null, error);
            	}	
            	else {
            		JSONArray jsCountryDic = jsonObject.getJSONArray("countries");
                	int countryDicSize = jsCountryDic.length();
                	ShopSDKCountryInfo[] countryArray = new ShopSDKCountryInfo[countryDicSize];
                	for (int i = 0; i < countryDicSize; i++) {
                		JSONObject jsCountry = jsCountryDic.getJSONObject(i);
                		countryArray[i] = new ShopSDKCountryInfo();
                		
                		countryArray[i].idNumber = Integer.parseInt(jsCountry.getString("id"));
                		countryArray[i].name = jsCountry.getString("name");
                		countryArray[i].nameISO2 = jsCountry.getString("iso2");
                		countryArray[i].nameISO3 = jsCountry.getString("iso3");
                		// The currency code is read from the field named "currency_ios".
                		countryArray[i].currency = jsCountry.getString("currency_ios");
                		countryArray[i].shippingPrice = Float.parseFloat(jsCountry.getString("shipping_price"));
                		countryArray[i].shippingDay = Integer.parseInt(jsCountry.getString("shipping_day"));
                	}
                	shopSDKServerCallback.onShopSDKAllCountry(countryArray, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            	}
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKAllCountry(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }
        
        // The declaration type is passed back in every callback, so the caller can tell which page
        // the content or error belongs to.
        private void handleFetchDeclaration(Bundle bundle, ShopSDKDeclarationType type) 
        {
            String HTTPResult = bundle.getString("HTTPResult");
            try {
            	if (HTTPResult == null) {
            		throw new Exception("The HTTP result is null.");
            	}
            	
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		ShopSDKErrorType error = checkErrorType(jsonObject);
            		shopSDKServerCallback.onShopSDKDeclaration(null, type, error);
            	}	
            	else {
					// getString throws when "data" is missing, which ends in the catch as FAILED.
					String content = jsonObject.getString("data");
					if(content != null)
						shopSDKServerCallback.onShopSDKDeclaration(content, type, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
					else
						shopSDKServerCallback.onShopSDKDeclaration(null, type, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);

            	}
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKDeclaration(null, type, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }		
        }
        
        // Parses the buyer's past orders. An empty "order" array gives a zero-length array with
        // SUCCESS, while any bad field in any order fails the whole history with null.
        private void handleFetchOrder(Bundle bundle) 
        {	
            String HTTPResult = bundle.getString("HTTPResult");
            try {
            	if (HTTPResult == null) {
            		throw new Exception("The HTTP result is null.");
            	}
            	
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		ShopSDKErrorType error = checkErrorType(jsonObject);
            		shopSDKServerCallback.onShopSDKOrderHistory(null, error);
            	}	
            	else {
            		JSONArray jsOrderArray = jsonObject.getJSONArray("order");
                	int orderArraySize = jsOrderArray.length();
                	ShopSDKHistoryOrderInfo[] historyOrderArray = new ShopSDKHistoryOrderInfo[orderArraySize];
                	if (orderArraySize > 0) {
                		// One formatter is shared by all dates in the loop; it uses the device's
                		// default locale and time zone, so "2-digit month, day, 24-hour time" text
                		// is read as local time.
                		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                		for (int i = 0; i < orderArraySize; i++) {
                			historyOrderArray[i] = new ShopSDKHistoryOrderInfo();
                			JSONObject jsOrder = jsOrderArray.getJSONObject(i);
                			
                			historyOrderArray[i].orderID = jsOrder.getString("id");
                			// Values 1, 2 and 3 map to credit card, gem and PayPal; any other
                			// value leaves paymentMethod unset.
                			switch(jsOrder.getInt("payment_method")) {
                				case 1:
                					historyOrderArray[i].paymentMethod = ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_CREDITCARD;
                					break;
                				case 2:
                					historyOrderArray[i].paymentMethod = ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_GEM;
                					break;
                				case 3:
                					historyOrderArray[i].paymentMethod = ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_PAYPAL;
                					break;
                			}
                			
                			historyOrderArray[i].gemExchangeRate = Float.parseFloat(jsOrder.getString("gem_exchange_rate"));
                			historyOrderArray[i].shippingPrice = Float.parseFloat(jsOrder.getString("shipping_price"));
                			
                			if (jsOrder.getString("create_time") != null) {
                				historyOrderArray[i].createTime = dateFormat.parse(jsOrder.getString("create_time"));
                			}
                			else {
                				historyOrderArray[i].createTime = null;
                			}
                			
                			// The numeric order_state goes through the enum's lookup method; a
                			// null result means an unknown state and aborts the whole history.
                			historyOrderArray[i].state = ShopSDKOrderStateType.ShopSDKOrderStateType(Integer.parseInt(jsOrder.getString("order_state")));
                            if (historyOrderArray[i].state == null) {
                            	throw new Exception("Load invalid value of ShopSDKOrderStateType from the website.");
                            }
                            
                            historyOrderArray[i].creditCard = jsOrder.getString("card_number");        
                            historyOrderArray[i].creditCardType = jsOrder.getString("card_type");
                			
                            // org.json returns a JSON null as the text "null" from getString, so
                            // that text is what marks a missing date here and in the two fields
                            // below.
                            String deliverTimeStr = jsOrder.getString("deliver_time");
                            if (deliverTimeStr.compareTo("null") != 0) {
                                historyOrderArray[i].deliverDate = dateFormat.parse(deliverTimeStr);
                            }
                            else {
                                historyOrderArray[i].deliverDate = null;
                            }
                            
                            String shippedTimeStr = jsOrder.getString("shipped_time");
                            if (shippedTimeStr.compareTo("null") != 0) {
                                historyOrderArray[i].shippedDate = dateFormat.parse(shippedTimeStr);
                            }
                            else {
                                historyOrderArray[i].shippedDate = null;
                            }
                            
                            String refundTimeStr = jsOrder.getString("refund_time");
                            if (refundTimeStr.compareTo("null") != 0) {
                                historyOrderArray[i].refundDate = dateFormat.parse(refundTimeStr);
                            }
                            else {
                                historyOrderArray[i].refundDate = null;
                            }
                            
                            // A missing post id or post name becomes an empty string, not null, so
                            // callers can show it directly.
                            String postIDStr = jsOrder.getString("post_id");
                            if (postIDStr.compareTo("null") != 0) {
                                historyOrderArray[i].postID = postIDStr;
                            }
                            else {
                                historyOrderArray[i].postID = "";
                            }
                            
                            String postNameStr = jsOrder.getString("post_name");
                            if (postNameStr.compareTo("null") != 0) {
                                historyOrderArray[i].postName = postNameStr;
                            }
                            else {
                                historyOrderArray[i].postName = "";
                            }

                            
                            ShopSDKAddressInfo addressInfo = new ShopSDKAddressInfo();
                            addressInfo.name = jsOrder.getString("name");
                            addressInfo.country = jsOrder.getString("country");
                            addressInfo.city = jsOrder.getString("city");
                            addressInfo.state = jsOrder.getString("state");
                            addressInfo.zip = jsOrder.getString("zip");
                            addressInfo.phone = jsOrder.getString("phone");
                            addressInfo.email = jsOrder.getString("email");
                            addressInfo.street = jsOrder.getString("street");
                            historyOrderArray[i].addressInfo = addressInfo;
                            
                            ShopSDKPurchaseOrderInfo.DeliveryNotesInfo notesInfo = new ShopSDKPurchaseOrderInfo.DeliveryNotesInfo();
                            // Only a prefer_delivery value equal to DELIVERY_EVENING counts as
                            // evening; every other value falls back to daytime.
                            notesInfo.deliveryTimeType = jsOrder.getInt("prefer_delivery") == ShopSDKPurchaseOrderInfo.DELIVERY_EVENING?ShopSDKPurchaseOrderInfo.DELIVERY_EVENING:ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME;
                            notesInfo.deliveryNotes = jsOrder.getString("prefer_msg");
                            historyOrderArray[i].notesInfo = notesInfo;
                            
                            // Each ordered item keeps its variant id, quantity and unit price;
                            // quantity and price arrive as strings and must parse.
                            JSONArray jsProductDic = jsOrder.getJSONArray("products");
                            int productArraySize = jsProductDic.length();
                            ShopSDKOrderProductInfo[] productArray  = new ShopSDKOrderProductInfo[productArraySize];
                            
                            for (int j = 0; j < productArraySize; j++) {
                            	JSONObject jsProduct = jsProductDic.getJSONObject(j);
                            	productArray[j] = new ShopSDKOrderProductInfo();
                            	productArray[j].physicalProductID = jsProduct.getString("phy_product_id");
                            	productArray[j].quantity = Integer.parseInt(jsProduct.getString("quantity"));
                            	productArray[j].price = Float.parseFloat(jsProduct.getString("price"));
                            }
                            historyOrderArray[i].productInfoArray = productArray;
	                	}
                	}
                	shopSDKServerCallback.onShopSDKOrderHistory(historyOrderArray, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            	}
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKOrderHistory(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }

        // Reads the store-wide settings. Any missing field or failed parse, and any non-success
        // reply, reports null with FAILED.
        private void handleFetchConfiguration(Bundle bundle) 
        {	
            String HTTPResult = bundle.getString("HTTPResult");
            try {
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		throw new Exception("The result of HTTP request is not a success.");
            	}
            	
            	ShopSDKConfiguration configuration = new ShopSDKConfiguration();
            	configuration.ipCountryID = Integer.parseInt(jsonObject.getString("country_id"));
            	// getBoolean accepts a JSON boolean or the strings "true" and "false"; anything
            	// else throws.
            	configuration.isStoreEnable = jsonObject.getBoolean("store_status");
            	configuration.shippingPrice = Float.parseFloat(jsonObject.getString("shipping_price"));
            	configuration.freeShippingAmount = Float.parseFloat(jsonObject.getString("free_shipping_amount"));
            	configuration.inquiryEmail = jsonObject.getString("inquiry_email");
            	configuration.sandboxEmail = jsonObject.getString("sandbox_email");
            	configuration.isShowPowerBy = jsonObject.getBoolean("show_powerby");
            	
            	// A JSON null comes back as the text "null", which is swapped for the default
            	// support address.
            	if (configuration.inquiryEmail.compareTo("null") == 0 || configuration.inquiryEmail == null) {
            		configuration.inquiryEmail = "support@shopsdk.example";
            	}
            	if (configuration.sandboxEmail.compareTo("") != 0 && configuration.sandboxEmail.compareTo("null") != 0) {
            		configuration.sandboxEmail = configuration.sandboxEmail.replace(" ", "");
            	}
            	else {
            		configuration.sandboxEmail = "";
            	}
            	shopSDKServerCallback.onShopSDKConfiguration(configuration, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKConfiguration(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }
        
        // Returns a map from variant id to its stock text; a repeated id keeps the last stock
        // listed.
        private void handleFetchProductStock(Bundle bundle) 
        {
            String HTTPResult = bundle.getString("HTTPResult");
            try {
            	JSONObject jsonObject = new JSONObject(HTTPResult);
            	if (jsonObject.getString("result").compareTo("success") != 0) {
            		ShopSDKErrorType error = checkErrorType(jsonObject);
            		shopSDKServerCallback.onShopSDKPhyProductStock(null, error);
            	}	
            	else {
                	HashMap<String, String> phyIDDic = new HashMap<String, String>();
                	JSONArray jsIdArray = jsonObject.getJSONArray("phyid");
                	for (int i = 0; i < jsIdArray.length(); i++) {
                		JSONObject jsIdDic = jsIdArray.getJSONObject(i);
                		phyIDDic.put(jsIdDic.getString("id"), jsIdDic.getString("stock"));
                	}
                	shopSDKServerCallback.onShopSDKPhyProductStock(phyIDDic, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
            	}
            }
            catch(Exception e) {
            	shopSDKServerCallback.onShopSDKPhyProductStock(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
            }
        }
        
        // The rate is read from query.results.rate.Rate; a rate of "N/A" or any parse failure
        // reports 0 with FAILED.
        private void handleQueryCurrencyRate(Bundle bundle) 
        {
           	String HTTPResult = bundle.getString("HTTPResult");
           	try {
           		JSONObject jsonObject = new JSONObject(HTTPResult);
           		
           		String rateStr = jsonObject.getJSONObject("query").getJSONObject("results").getJSONObject("rate").getString("Rate");
           		if (rateStr.compareTo("N/A") == 0) {
           			throw new Exception("The currency rate is not available yet.");
           		}
           		
           		float rate =Float.parseFloat(rateStr);
           		shopSDKServerCallback.onShopSDKCurrencyXCRate(rate, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
           	}
           	catch(Exception e) {
           		shopSDKServerCallback.onShopSDKCurrencyXCRate(0, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
           	}
        }
    };
    
    /**
     * Each call starts its own thread, so replies come back in the order they finish, not the
     * order they were requested.
     */
    private void createHTTPThread(final String url, final ShopSDKServerMode mode) 
    {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
            
                String HTTPResult = null;           
            	// A failed download leaves HTTPResult null, but a message is still posted so the
            	// matching handler can report the failure.
            	try {
            		HTTPResult = downloadUrl(url);
            	}
            	catch (IOException e) {
            		Log.d("DEBUG_TAG", "HTTP request fails: " + e.toString());
            	}
            	
            	// sendMessage queues the result on the Handler's looper, which moves parsing and
            	// callbacks back onto the thread that created this object.
            	Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("HTTPResult", HTTPResult);
                bundle.putSerializable("kShopSDKServerMode",mode);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }
    
    /**
     * Returns the reply body for a 200 status and null for any other status or error caught
     * inside. Rebuilding through the multi-argument URI constructor percent-encodes characters a
     * URI does not allow, so a space in the query is sent as %20. Connecting times out after 15
     * seconds.
     */
    private String downloadUrl(String myurl) throws IOException 
    {
        InputStream is = null;
            
        try {
            URL url = new URL(myurl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                    url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef());
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(15000 );
            conn.setRequestMethod(requestMethod);
            conn.setDoInput(true);

            conn.connect();
            int response = conn.getResponseCode();
            
            // A non-200 status is thrown as an IOException, which the catch below turns into a
            // null return.
            if (response != HttpURLConnection.HTTP_OK) {
            	throw new IOException();
            }
            
            is = conn.getInputStream();
            // Returning inside the try still runs the finally, which closes the stream again after
            // convertStreamToString has closed it.
            return convertStreamToString(is);
        } catch(Exception e) {
            if (is != null) {
            	is.close(); 
            }
        }
        finally {
            if (is != null) {
            	is.close(); 
            }
        }
        // Reached only after an exception has been caught above, so every failure of this kind
        // gives null.
        return null;
    }
     
    /**
     * Joins the body line by line, adding "\n" after each line: "a\r\nb" becomes "a\nb\n". If a
     * read fails partway, the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
 
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
    }
    
    
    
    /**
     * Loads the full catalog; the reply is parsed by handleFetchStore and delivered through
     * onShopSDKStore.
     */
    public void fetchStore()
    {
    	Log.d("log", "fetchStore() ");
    	String url = _host;
    	url += "?v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	url += "&por=true";
		url += "&q=store";
		url += "&dk=" + _developerKey;
		url += "&sk=" + _storeKey;
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_STORE);
    }
    
    /**
     * Loads the order history for the buyer set in initWithKey; handleFetchOrder parses the reply.
     */
    public void fetchOrderHistory()
    {
    	String url = _host;
    	url += "?buyer=" + _buyerID;
    	url += "&buyer_uuid=" + _buyerUUID;
    	url += "&dk=" + _developerKey;
    	url += "&q=history";
    	url += "&sk=" + _storeKey;
    	url += "&v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_ORDER);
    }
    
    /**
     * The request mode is chosen to match the declaration type, so the Handler can pass that type
     * back. A type not listed here sends an empty type under the ABOUT mode.
     */
    public void fetchDeclaration(ShopSDKDeclarationType declarationType)
    {
    	String type = "";
    	ShopSDKServerMode mode = ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_DECLARATION_ABOUT;
    	switch (declarationType) {
    		case SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT:
    			mode = ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_DECLARATION_ABOUT;
    			type = "about";
    			break;
    		case SHOPSDK_SERVER_DECLARATION_TYPE_FAQ:
    			mode = ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_DECLARATION_FAQ;
    			type = "faq";
    			break;
    		case SHOPSDK_SERVER_DECLARATION_TYPE_REFUND:
    			mode = ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_DECLARATION_REFUND;
    			type = "refund";
    			break;
    		case SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY:
    			mode = ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_DECLARATION_DELIVERY;
    			type = "delivery";
    			break;
    		default:
    			break;
    	}
    	
    	String url = _host;
    	url += "?v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	url += "&q=declaration";
    	url += "&dk=" + _developerKey;
    	url += "&sk=" + _storeKey;
    	url += "&type=" + type;
    	createHTTPThread(url, mode);
    }

    /**
     * Needs no keys; only the version parameters go with this request.
     */
    public void fetchAllCountry()
    {
    	String url = _host;
    	url += "?v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	url += "&q=all_country";
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_COUNTRY);
    }
    
    public void fetchConfiguration()
    {
    	String url = _host;
    	url += "?v=" + _sdkVer;
    	url += "&av=" + _appVer;
    	url += "&q=config";
    	url += "&dk=" + _developerKey;
    	url += "&sk=" + _storeKey;
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_CONFIGURATION);
    }
    
    
    /**
     * Requests stock for several variants in one call. With no ids, it reports an empty map as
     * SUCCESS at once, on the caller's thread, without any network request.
     */
    public void fetchPhyProductStock(String ... phyProductIDArray)
    {
    	if (phyProductIDArray.length <= 0) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		shopSDKServerCallback.onShopSDKPhyProductStock(map, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
    	}
    	else 
    	{
    		String phyList = "";
    		// Ids are joined with ";": ("p1", "p2") gives "p1;p2". The separator is added only
    		// once the text is non-empty, so a leading empty id is dropped: ("", "b") gives "b".
    		for (int i = 0; i < phyProductIDArray.length; i++) {
    			String phyID = phyProductIDArray[i];
    			if(phyList.compareTo("") == 0) {
    				phyList += phyID;
    			}
    			else {
    				phyList += ";" + phyID;
    			}
    		}

    		String url = _host;
    		url += "?v=" + _sdkVer;
    		url += "&q=phy_stock";
    		url += "&dk=" + _developerKey;
    		url += "&sk=" + _storeKey;
    		url += "&phyid_list=" + phyList;

    		createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_FETCH_PRODUCT_STOCK);
    	}
    }
    
    /**
     * Asks an external exchange-rate query service for the USD-to-currencyISO rate: "EUR" forms
     * the pair "USDEUR". The service URL can be replaced through the shopsdk.xcrate.url system
     * property.
     */
    public void queryCurrencyXCRate(String currencyISO)
    {
    	String url = System.getProperty("shopsdk.xcrate.url", "http://query.yahooapis.com/v1/public/yql");
    	// The spaces and quotes in this query are left raw here; downloadUrl percent-encodes them
    	// when it rebuilds the URI.
    	url += "?q=select * from yahoo.finance.xchange where pair in (\"" + "USD" + currencyISO + "\")";
    	url += "&env=store://datatables.org/alltableswithkeys&format=json";
    	
    	createHTTPThread(url, ShopSDKServerMode.SHOPSDK_SERVER_MODE_QUERY_CURRENCY_RATE);
    }
        
    /**
     * Runs in three stages: a worker thread fetches a client token, the Braintree library is set
     * up with it, and its setup listener hands the card to handleOrder. These callbacks are called
     * from worker or library threads, not from the Handler's thread.
     */
    public void placeOrder(final ShopSDKPurchaseOrderInfo order, final Activity activity)	{ 

		String url = _host;
		url += "?v=" + _sdkVer;
		url += "&av=" + _appVer;
		url += "&q=pay_token";
		final String getTokenUrl = url;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {

				try{
					String HTTPResult = downloadUrl(getTokenUrl);
					// Any download or parse failure in this stage ends in the catch below and
					// reports FAILED.
					JSONObject jsonObject = new JSONObject(HTTPResult);
					String result = jsonObject.getString("result");
					if(result.compareTo("success") != 0)
					{
						ShopSDKErrorType error = checkErrorType(jsonObject);
						shopSDKServerCallback.onShopSDKPlaceOrder(null, error);
						return;
					}

					String clientToken = jsonObject.getString("token");

					Braintree.setup(_context, clientToken, new Braintree.BraintreeSetupFinishedListener() {
						@Override
						public void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception) {
							// A failed payment setup is reported as an unsupported client version,
							// not as a general failure.
							if (setupSuccessful) {
								handleOrder(braintree, order, activity);
							}
							else {
								shopSDKServerCallback.onShopSDKPlaceOrder(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_NOT_SUPPORT_CLIENT_VERSION);
							}
						}
					});
				}
				catch (Exception e) {
					shopSDKServerCallback.onShopSDKPlaceOrder(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
				}
			}
		};
		Thread myThread = new Thread(runnable);
		myThread.start();
    }
    
    /**
     * Tokenizes the card. The nonce listener is registered before tokenize so the result is not
     * missed, and it passes the nonce to postNonceToServer. Each call adds one more listener to
     * the given braintree instance.
     */
    private void handleOrder(final Braintree braintree, final ShopSDKPurchaseOrderInfo orderInfo, final Activity activity) 
    {
		String expirationMonth = "";
		// Months below 10 are zero-padded, so 3 becomes "03" and the expiration string is "03/"
		// followed by the year; 11 stays "11".
		if (orderInfo.creditCardInfo.expireMonth < 10)
			expirationMonth = "0" + orderInfo.creditCardInfo.expireMonth;
		else
			expirationMonth = Integer.toString(orderInfo.creditCardInfo.expireMonth);

		braintree.addListener(new Braintree.PaymentMethodNonceListener() {
		    @Override
		    public void onPaymentMethodNonce(String paymentMethodNonce) {
		    	try {
		    		postNonceToServer(orderInfo, paymentMethodNonce, activity);
		    	}
				catch(Exception e) {
					Log.d("DEBUG_TAG", "Exception: " + e.toString());
		        	shopSDKServerCallback.onShopSDKPlaceOrder(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
		    	}
		    }
		});

		CardBuilder cardBuilder = new CardBuilder()
		.cardNumber(orderInfo.creditCardInfo.creditCardNumber)
		.expirationDate(expirationMonth + "/" + Integer.toString(orderInfo.creditCardInfo.expireYear))
		.cvv(orderInfo.creditCardInfo.cvv);

		braintree.tokenize(cardBuilder);
    }

	/**
	 * Sends the sale with its nonce. It reports FAILED at once when either is null; otherwise it
	 * posts the order on a new thread and reports the order id, or the error, through
	 * onShopSDKPlaceOrder.
	 */
	private void postNonceToServer(final ShopSDKPurchaseOrderInfo sale, String nonce, Activity activity) {

		if (sale == null || nonce == null) {
			Log.d("DEBUG_TAG", "Shopping fails: sale or nonce is null");
			shopSDKServerCallback.onShopSDKPlaceOrder(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
			return;
		}
		
		String productIDList = "";
		String quantityList = "";
		String priceList = "";
		float itemPrice = 0.0f;
		ShopSDKOrderProductInfo productInfo; 
		// The three lists are built in the same order so the server can pair them by position. Ids
		// "a", "b" with quantities 1, 2 and prices 3.5, 4 give "a;b", "1;2" and "3.50;4.00", and
		// itemPrice becomes 3.5 + 4 = 7.5.
		for (int i = 0; i < sale.productInfoArray.length; i ++) {
			productInfo = sale.productInfoArray[i];
			if (i == 0) {
				productIDList = productIDList.concat(productInfo.physicalProductID);
				quantityList = quantityList.concat(Integer.toString(productInfo.quantity));
				priceList = priceList.concat(String.format(Locale.getDefault(), "%.2f", productInfo.price));
				itemPrice = productInfo.price;
			}
			else {
				productIDList = productIDList.concat(";" + productInfo.physicalProductID);
				quantityList = quantityList.concat(";" + productInfo.quantity);
				priceList = priceList.concat( ";" + String.format(Locale.getDefault(), "%.2f", productInfo.price));
				itemPrice += productInfo.price;
			}
		}
		
		// The payment environment follows the server type from initWithKey; the device data
		// collected here is sent as device_data.
		_mBraintreeData = new BraintreeData(activity, (_serverType == ShopSDKServerType.SHOPSDK_SERVER_TYPE_LIVE)?BraintreeEnvironment.PRODUCTION:BraintreeEnvironment.SANDBOX);
		final String deviceData = _mBraintreeData.collectDeviceData();
		
		String hardware = "android";
		String placeOrderURL = _host;
		PackageManager packageManagers = _context.getApplicationContext().getPackageManager();
		String appName = "";
		try {
			appName = (String) packageManagers.getApplicationLabel(packageManagers.getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// Only the address text fields, the delivery notes and the app name are URL-encoded; the
		// other values are appended as they are.
		try {
			placeOrderURL += "?v=" + _sdkVer;
			placeOrderURL += "&av=" + _appVer;
			
			
			placeOrderURL += "&q=pay_sale";
			placeOrderURL += "&dk=" +  _developerKey;
			placeOrderURL += "&sk=" +  _storeKey;
			placeOrderURL += "&phyid_list=" + productIDList;
			placeOrderURL += "&quantity_list=" + quantityList;
			placeOrderURL += "&price_list=" + priceList;
			placeOrderURL += "&nonce=" + nonce;
			placeOrderURL += "&payment_method=" + sale.paymentMethod.getPaymentTypeValue();
			placeOrderURL += "&device_data=" + deviceData;
			placeOrderURL += "&credit_number=" + sale.creditCardInfo.creditCardNumber;
			placeOrderURL += "&expire_year=" + sale.creditCardInfo.expireYear;
			placeOrderURL += "&expire_month=" + sale.creditCardInfo.expireMonth;
			placeOrderURL += "&cvv=" + sale.creditCardInfo.cvv;
			placeOrderURL += "&country=" + sale.addressInfo.country;
			placeOrderURL += "&city=" + URLEncoder.encode(sale.addressInfo.city,"UTF-8");
			placeOrderURL += "&zip=" + URLEncoder.encode(sale.addressInfo.zip,"UTF-8");
			placeOrderURL += "&state=" + URLEncoder.encode(sale.addressInfo.state,"UTF-8");
			placeOrderURL += "&street=" + URLEncoder.encode(sale.addressInfo.street, "UTF-8");
			placeOrderURL += "&name=" + URLEncoder.encode(sale.addressInfo.name, "UTF-8");
			placeOrderURL += "&phone=" + URLEncoder.encode(sale.addressInfo.phone, "UTF-8");
			placeOrderURL += "&email=" + sale.addressInfo.email;
			
			placeOrderURL += "&buyer_id=" + _buyerID;
			placeOrderURL += "&guest=" + _buyerUUID;
			
			placeOrderURL += "&items_price=" + String.format(Locale.getDefault(), "%.2f", itemPrice);
			placeOrderURL += "&shipping_price=" + String.format(Locale.getDefault(), "%.2f", sale.shippingPrice);
			placeOrderURL += "&ex_rate=" + String.format(Locale.getDefault(), "%.2f", sale.gemExchangeRate);
			placeOrderURL += "&os_v=" + android.os.Build.VERSION.RELEASE;
			placeOrderURL += "&device_type=" + hardware;
		
			// The device's ANDROID_ID setting is sent as the "ifa" parameter.
			placeOrderURL += "&ifa=" + Settings.Secure.getString(_context.getContentResolver(),Settings.Secure.ANDROID_ID);
			placeOrderURL += "&os=android";
			placeOrderURL += "&bundle=" + _context.getPackageName();			
			placeOrderURL += "&prefer_delivery=" + sale.notesInfo.deliveryTimeType;
			placeOrderURL += "&prefer_msg=" + URLEncoder.encode(sale.notesInfo.deliveryNotes, "UTF-8");
			placeOrderURL += "&app_name=" + URLEncoder.encode(appName,"UTF-8");
			
		} catch(Exception e) {
			
		}
		
		// Spaces and double quotes are escaped before the URL reaches downloadUrl.
		placeOrderURL = placeOrderURL.replaceAll(" ", "%20");
		placeOrderURL = placeOrderURL.replaceAll("\"", "%22");
		
		final String url = placeOrderURL;
		Runnable runnable = new Runnable() {
		public void run() {
				try {
					// downloadUrl reads requestMethod when it opens the connection, so this one
					// request is sent as POST and the field is then set back to GET.
					requestMethod = "POST";
					String HTTPResult = downloadUrl(url);
					requestMethod = "GET";
					
					JSONObject jsonObject = new JSONObject(HTTPResult);
					if (jsonObject.getString("result").compareTo("success") != 0) {
						ShopSDKErrorType error = checkErrorType(jsonObject);
						shopSDKServerCallback.onShopSDKPlaceOrder(null, error);
					}	
					else {
						// On success the server's order_id is passed to the caller as the new
						// order's id.
						String orderID = jsonObject.getString("order_id");
						shopSDKServerCallback.onShopSDKPlaceOrder(orderID, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
					}

				}
				catch (Exception e) {
					Log.d("DEBUG_TAG", "Exception catched here! Exception: " + e.toString());
					shopSDKServerCallback.onShopSDKPlaceOrder(null, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
				}
			}
		};
		Thread myThread = new Thread(runnable);
		myThread.start();
	}
	 
	/**
	 * Cancels an order on its own thread; the result comes back through onShopSDKCancelOrder on
	 * that worker thread, not through the Handler.
	 */
	public void cancelOrder(String orderID) 
	{
		String url = _host;
		url += "?v=" + _sdkVer;
		url += "&q=cancel_order";
		url += "&dk=" + _developerKey;
		url += "&sk=" + _storeKey;
		url += "&order_id=" + orderID;

		final String cancelOrderUrl = url;
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					String HTTPResult = downloadUrl(cancelOrderUrl);
					JSONObject jsonObject = new JSONObject(HTTPResult);
					if (jsonObject.getString("result").compareTo("success") == 0) {
						shopSDKServerCallback.onShopSDKCancelOrder(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
					}	
					else {
						ShopSDKErrorType error = checkErrorType(jsonObject);
						shopSDKServerCallback.onShopSDKCancelOrder(error);
					}

				}
				catch (Exception e) {
					Log.d("DEBUG_TAG", "Exception catched here: " + e.toString());
					shopSDKServerCallback.onShopSDKCancelOrder(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED);
				}
			}
		};
		Thread myThread = new Thread(runnable);
		myThread.start();
	}
    
	/**
	 * Turns the "reason" text into an error type by exact match. An unknown reason, or no reason
	 * field at all, gives FAILED.
	 */
	private ShopSDKErrorType checkErrorType(JSONObject dic) 
	{
		ShopSDKErrorType ret = ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED;
		try 
		{
			String str = dic.getString("reason");
			if(str.compareTo(kErrorString_NotSupportClientVersion) == 0) {
				ret = ShopSDKErrorType.SHOPSDK_SERVER_ERROR_NOT_SUPPORT_CLIENT_VERSION;
			}
			else if(str.compareTo(kErrorString_NoMatchOrderID) == 0)	{
				ret = ShopSDKErrorType.SHOPSDK_SERVER_ERROR_NO_MATCH_ORDER_ID;
			}
			else if(str.compareTo(kErrorString_NotEnoughStock) == 0) {
				ret = ShopSDKErrorType.SHOPSDK_SERVER_ERROR_NO_ENOUGH_PRODUCT_STOCK;
			}
			else if(str.compareTo(kErrorString_CannotCancelInThisState) == 0) {
				ret = ShopSDKErrorType.SHOPSDK_SERVER_ERROR_CANNOT_CANCEL_ORDER_IN_THIS_STATE;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Counts events in memory by event name and value. Two add-cart calls with value "42" give
	 * {"add-cart": {"42": 2}}. A null or empty value is counted as "default", and closing the shop
	 * counts the close itself and then uploads the counts.
	 */
	public void trackLog(ShopSDKTrackLogType log, String value) 
	{
		if (_logCounterArray == null) 
		{
			_logCounterArray = new HashMap<String, HashMap<String, Integer>>();
		}
		
		String cmd = null;
		// A log type not listed here leaves cmd null, and those events are counted under a null
		// key.
		switch (log) 
		{
	    	case SHOPSDK_TRACKLOG_OPEN_SHOP:
	    		cmd = "open";
	    		break;
	    	case SHOPSDK_TRACKLOG_CLOSE_SHOP:
	    		cmd = "close";
	    		break;
	    	case SHOPSDK_TRACKLOG_ENTER_PRODUCT:
	    		cmd = "enter-product";
	    		break;
	    	case SHOPSDK_TRACKLOG_LEAVE_PRODUCT:
	    		cmd = "leave-product";
	    		break;
	    	case SHOPSDK_TRACKLOG_ADD_PRODUCT_TO_CART:
	    		cmd = "add-cart";
	    		break;
	    	case SHOPSDK_TRACKLOG_REMOVE_PRODUCT_TO_CART:
	    		cmd = "remove-cart";
	    		break;
	    	case SHOPSDK_TRACKLOG_ENTER_ADDRESS_VIEW:
	    		cmd = "enter-address";
	    		break;
	    	case SHOPSDK_TRACKLOG_ENTER_PAYMENT_VIEW:
	    		cmd = "enter-payment";
	    		break;
    		default:
    			break;
		}
		
		if (value == null || value.compareTo("") == 0) {
			value = "default";
		}
		
		HashMap<String, Integer> infoDic = _logCounterArray.get(cmd);
		if (infoDic == null)
		{
			infoDic = new HashMap<String, Integer>();
			infoDic.put(value, 1);
		}
		else 
		{
			if (infoDic.get(value) == null) {
				infoDic.put(value, 1);
			}
			else 
			{
				int countNumber = infoDic.get(value).intValue();
				infoDic.put(value, countNumber + 1);
			}
		}
		// The put is needed when infoDic was just created; for an existing map it stores the same
		// object again.
		_logCounterArray.put(cmd, infoDic);
		
		if (log == ShopSDKTrackLogType.SHOPSDK_TRACKLOG_CLOSE_SHOP) {
			uploadLog();		
		}
	}
	
    /**
     * Turns the counters into JSON text, then clears the field so events tracked during the upload
     * start a new map. The upload runs on its own thread and its reply is ignored.
     */
    private void uploadLog() 
    {
    	final String log = new JSONObject(_logCounterArray).toString();
    	_logCounterArray = null;
        Runnable runnable = new Runnable() {
        	
            @Override
            public void run() {            		
            	try {
            		String url = _host;
            		url += "?v=" + _sdkVer;
            		url += "&av=" + _appVer;
                	url += "&q=log";
                	// The JSON text is appended raw; characters a URI does not allow, such as
                	// quotes and braces, are percent-encoded when downloadUrl rebuilds the URI.
                	url += "&msg=" + log;
                	url += "&dk=" + _developerKey;
                	url += "&sk=" + _storeKey;
                	
                	downloadUrl(url);
	        	}
	        	catch (Exception e) {
	        		Log.d("DEBUG_TAG", "uploadLog catch exception!");
	        	}
            }
        };
        Thread myThread = new Thread(runnable);
        myThread.start();
    }
}
