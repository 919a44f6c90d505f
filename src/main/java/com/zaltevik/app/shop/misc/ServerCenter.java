/*
 * Acts as the app's single link to a ShopSDKServer. Screens start requests through the fetch and
 * order methods, the server answers through the ShopSDKServerCallback methods, and successful
 * answers are cached in fields that the getters return. Most answers are then announced with a
 * local broadcast whose action is NOTIFICATION and whose extras carry the ListenerEventType and a
 * success flag, so a screen registers a receiver, starts a fetch and reads the getter once its
 * event arrives. The local currency needs both the country list and the store configuration, and
 * whichever of those two answers comes second works it out. Placing an order reads the shared
 * OrderCart together with the loaded store info, so fetchStore must have succeeded first, or
 * mStoreInfo is null and placeOrder throws NullPointerException.
 */
package com.zaltevik.app.shop.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKErrorType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKOrderStateType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKServerType;
import com.zaltevik.app.server.ShopSDKServer;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCountryInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKHistoryOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPhyProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPurchaseOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKServerCallback;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo;
import com.zaltevik.app.shop.BuildConfig;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Joins the screens to the ShopSDK server, the image cache and the order cart.
 * Every server answer is told to the screens with a local broadcast.
 */
public class ServerCenter implements ShopSDKServerCallback, ImageHandler.FetchImageDelegate {

    /**
     * Action of every broadcast sent by notifyEvent; a receiver's IntentFilter must name this
     * action to hear any event.
     */
    private static final String NOTIFICATION = "com.zaltevik.app.ServerCenterNotification";
    private static final String SDK_VERSION = "1.0";

    /**
     * Sent as the "event" extra; enums are Serializable, so a receiver reads it back with
     * getSerializableExtra. The configuration, stock, update-number and sold-out answers send no
     * event.
     */
    public enum ListenerEventType {
        EVENT_FETCH_FINISH_API_KEY,
        EVENT_FETCH_FINISH_STORE,
        EVENT_FETCH_FINISH_COUNTRY,
        EVENT_FETCH_FINISH_CURRENCY,
        EVENT_FETCH_FINISH_HISTORY,
        EVENT_FETCH_FINISH_PLACE_ORDER,
        EVENT_FETCH_FINISH_CANCEL_ORDER,
        EVENT_FETCH_FINISH_DECLARATION
    }

    /**
     * Implemented by screens that show images; downloadImage hands the delegate, the url and the
     * caller's tag unchanged to ImageHandler, and both callbacks carry the url and tag back.
     */
    public interface ReceiveImageDelegate {
        void receiveImage(Bitmap image, String imageUrl, boolean isImmediately, int tag);
        void updateProgress(int progress, String imageUrl, int tag);
    }

    /**
     * onBeforePlaceOrder runs inside placeOrder just before the request is sent; onAfterPlaceOrder
     * runs on the main thread when the server answers, whether or not the order succeeded, and
     * before the broadcast; onOrderCancelled comes only from setOrderCancelled, not from the
     * server's cancel answer.
     */
    public interface OnTransactionListener {
        void onBeforePlaceOrder();
        void onAfterPlaceOrder();
        void onOrderCancelled();
    }

    private static ServerCenter sInstance;

    private Context mContext;
    private ShopSDKServer mServer;
    private ImageHandler mImageHandler;
    /**
     * Shared cart read by placeOrder; after setOrderCart swaps it, changes made through a cart
     * obtained earlier from getOrderCart no longer reach the next order.
     */
    private OrderCart mOrderCart = new OrderCart();
    /**
     * Bound to the main looper so the place and cancel answers reach listeners and receivers on
     * the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnTransactionListener mTransactionListener;

    /**
     * These cached answers stay null until their first successful fetch; a failed fetch leaves the
     * previous value in place, so data may be stale after a false result.
     */
    private ShopSDKStoreInfo mStoreInfo;
    private ShopSDKConfiguration mStoreConfiguration;
    private ShopSDKCountryInfo[] mCountryArray;
    private ShopSDKHistoryOrderInfo[] mHistoryOrder;
    private HashMap<ShopSDKDeclarationType, String> mDeclarationMap = new HashMap<ShopSDKDeclarationType, String>();
    private String mCurrencyName = "USD";
    /**
     * -1 means no rate is known. It stays -1 while the currency is USD, since no rate is asked for
     * then; a successful query for another currency replaces it with the server's rate.
     */
    private float mCurrencyExchangeRate = -1;

    /**
     * Created once, with the application context so no activity is held; later calls ignore their
     * context. A null context before the first creation returns null. synchronized keeps two
     * threads from building two servers.
     */
    public static synchronized ServerCenter getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new ServerCenter(context.getApplicationContext());
        }
        return sInstance;
    }

    private ServerCenter(Context context) {
        mContext = context;

        // The buyer is a guest identified by a UUID kept in the app's preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // On the first launch nothing is stored, so a random UUID is made and written back with
        // apply, which saves in the background; later launches read the same value, so the server
        // keeps seeing the same guest.
        String buyerUUID = preferences.getString("buyer_uuid", "");
        if (buyerUUID.isEmpty()) {
            buyerUUID = UUID.randomUUID().toString();
            preferences.edit().putString("buyer_uuid", buyerUUID).apply();
        }
        String buyerID = preferences.getString("buyer_id", "");

        mServer = new ShopSDKServer(this);
        // Build-time store and developer keys plus both buyer ids; the callback target is this
        // object, so every answer returns to the onShopSDK methods below.
        mServer.initWithKey(context, SDK_VERSION, BuildConfig.STORE_KEY, BuildConfig.DEVELOPER_KEY,
                ShopSDKServerType.SHOPSDK_SERVER_TYPE_LIVE, buyerID, buyerUUID);
        mImageHandler = new ImageHandler(context, this);
    }

    //////////////////////////////
    // Requests
    //////////////////////////////

    public void fetchAPIKey(String email, String password, String store) {
        // The answer arrives in onShopSDKAPIKey and is broadcast as EVENT_FETCH_FINISH_API_KEY.
        mServer.fetchAPIKey(email, password, store);
    }

    public void resetDefaultAPIKey() {
        mServer.setAPIKey(BuildConfig.DEVELOPER_KEY, BuildConfig.STORE_KEY);
    }

    public void fetchCountry() {
        mServer.fetchAllCountry();
    }

    public void fetchStoreConfiguration() {
        // Its answer sends no broadcast: the configuration is only cached and fed to
        // updateLocalCurrency, so a screen sees its effect through EVENT_FETCH_FINISH_CURRENCY
        // when a non-USD currency results.
        mServer.fetchConfiguration();
    }

    public void fetchStore() {
        mServer.fetchStore();
    }

    public void fetchOrderHistory() {
        mServer.fetchOrderHistory();
    }

    public void fetchDeclaration(ShopSDKDeclarationType type) {
        mServer.fetchDeclaration(type);
    }

    public void requestSoldOutCollection(String email, String collectionID, String collectionName) {
        mServer.requestSoldOutCollection(email, collectionID, collectionName);
    }

    /**
     * Precondition: fetchStore has succeeded, since the gem exchange rate and payment method come
     * from mStoreInfo. The answer comes back in onShopSDKPlaceOrder; this method does not empty
     * the cart.
     */
    public void placeOrder(Activity activity) {
        ShopSDKPurchaseOrderInfo order = new ShopSDKPurchaseOrderInfo();
        // Copies the cart's current products into a new array, so adding or removing cart products
        // after this call does not change the array sent.
        order.productInfoArray = mOrderCart.getProducts().toArray(new ShopSDKOrderProductInfo[0]);
        order.addressInfo = mOrderCart.getAddress();
        order.creditCardInfo = mOrderCart.getCreditCard();
        order.notesInfo = mOrderCart.getNotesInfo();
        order.shippingPrice = mOrderCart.getShippingAmount(mStoreConfiguration);
        order.gemExchangeRate = mStoreInfo.gemExchangeRate;
        order.paymentMethod = mStoreInfo.paymentMethod;

        if (mTransactionListener != null) {
            mTransactionListener.onBeforePlaceOrder();
        }
        mServer.placeOrder(order, activity);
    }

    public void cancelOrder(String orderID) {
        mServer.cancelOrder(orderID);
    }

    /**
     * Changes only the local copy of history: every entry whose orderID matches is set to
     * cancelled, and nothing is sent to the server. The listener is told even when history is not
     * loaded or no entry matches.
     */
    public void setOrderCancelled(String orderID) {
        if (mHistoryOrder != null) {
            for (ShopSDKHistoryOrderInfo order : mHistoryOrder) {
                if (order.orderID.equals(orderID)) {
                    order.state = ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_CANCELLED;
                }
            }
        }
        if (mTransactionListener != null) {
            mTransactionListener.onOrderCancelled();
        }
    }

    public void downloadImage(ReceiveImageDelegate delegate, String url, int tag, boolean isForce) {
        mImageHandler.fetchImage(delegate, url, isForce, tag);
    }

    //////////////////////////////
    // State
    //////////////////////////////

    public void setTransactionListener(OnTransactionListener listener) {
        mTransactionListener = listener;
    }

    public OrderCart getOrderCart() {
        return mOrderCart;
    }

    public void setOrderCart(OrderCart orderCart) {
        mOrderCart = orderCart;
    }

    public ShopSDKStoreInfo getStoreInfo() {
        return mStoreInfo;
    }

    public ShopSDKConfiguration getStoreConfiguration() {
        return mStoreConfiguration;
    }

    public ShopSDKCountryInfo[] getAllCountryArray() {
        return mCountryArray;
    }

    public ShopSDKHistoryOrderInfo[] getHistoryOrder() {
        return mHistoryOrder;
    }

    public String getDeclaration(ShopSDKDeclarationType type) {
        return mDeclarationMap.get(type);
    }

    public float getCurrencyExchangeRate() {
        return mCurrencyExchangeRate;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    /**
     * Linear search returning the first product whose collectionID equals the argument, or null.
     * Requires a loaded store, because mStoreInfo is read without a null check.
     */
    public ShopSDKProductInfo getCollectionInfoByCollectionID(String collectionID) {
        for (ShopSDKProductInfo productInfo : mStoreInfo.productInfoArray) {
            if (productInfo.collectionID.equals(collectionID)) {
                return productInfo;
            }
        }
        return null;
    }

    /**
     * Returns the product that owns the physical product with this id, searching each
     * phyProductArray in order and skipping products that have none; null when nothing matches.
     * Also requires a loaded store.
     */
    public ShopSDKProductInfo getCollectionInfoByPhyID(String phyProductID) {
        for (ShopSDKProductInfo productInfo : mStoreInfo.productInfoArray) {
            if (productInfo.phyProductArray == null) {
                continue;
            }
            for (ShopSDKPhyProductInfo phyProductInfo : productInfo.phyProductArray) {
                if (phyProductInfo.physicalProductID.equals(phyProductID)) {
                    return productInfo;
                }
            }
        }
        return null;
    }

    // Products of the loaded store whose name or description holds every keyword
    public ShopSDKProductInfo[] searchProduct(String[] keywordArray) {
        // Example: keywords {"Red", "shirt"} against name "Red Shirt" and description "Cotton"
        // give text "red shirt cotton", which holds both, so the product is kept; {"red", "wool"}
        // stops at "wool" and drops it. An empty keyword array keeps every product; before the
        // store is loaded the result is empty.
        ArrayList<ShopSDKProductInfo> result = new ArrayList<ShopSDKProductInfo>();
        if (mStoreInfo == null) {
            return new ShopSDKProductInfo[0];
        }
        for (ShopSDKProductInfo productInfo : mStoreInfo.productInfoArray) {
            // The space keeps a keyword from matching across the join: name "ab" and description
            // "cd" give "ab cd", so the keyword "bc" does not match.
            String text = (productInfo.name + " " + productInfo.description).toLowerCase(Locale.getDefault());
            boolean isMatch = true;
            for (String keyword : keywordArray) {
                if (!text.contains(keyword.toLowerCase(Locale.getDefault()))) {
                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                result.add(productInfo);
            }
        }
        return result.toArray(new ShopSDKProductInfo[0]);
    }

    //////////////////////////////
    // ShopSDKServerCallback
    //////////////////////////////

    private void notifyEvent(ListenerEventType event, ShopSDKErrorType errorType) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("event", event);
        // The broadcast carries only a boolean; any error other than SUCCESS becomes false, and
        // receivers that need data read it through the getters.
        intent.putExtra("result", errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS);
        // LocalBroadcastManager delivers only to receivers in this process, queued to the main
        // thread.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    // Once the countries and the configuration are in, the configuration's country gives the local currency
    private void updateLocalCurrency() {
        // Both onShopSDKAllCountry and onShopSDKConfiguration call this, so whichever answer
        // arrives first returns here and the second one does the work.
        if (mCountryArray == null || mStoreConfiguration == null) {
            return;
        }
        for (ShopSDKCountryInfo country : mCountryArray) {
            if (country.idNumber == mStoreConfiguration.ipCountryID) {
                mCurrencyName = country.currency;
                // The currency name is stored even for USD, but only another currency asks for a
                // rate. Example: a configuration country whose currency is EUR sets EUR and
                // queries its rate, and EVENT_FETCH_FINISH_CURRENCY follows; with USD no query is
                // made and no currency event follows.
                if (!mCurrencyName.equals("USD")) {
                    mServer.queryCurrencyXCRate(mCurrencyName);
                }
                break;
            }
        }
    }

    @Override
    public void onShopSDKStore(ShopSDKStoreInfo storeInfo, ShopSDKErrorType errorType) {
        // On failure the earlier store, if any, is kept while the broadcast still reports false.
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            mStoreInfo = storeInfo;
        }
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_STORE, errorType);
    }

    @Override
    public void onShopSDKUpdateNumber(int updateNumber, ShopSDKErrorType errorType) {
    }

    @Override
    public void onShopSDKDeclaration(String content, ShopSDKDeclarationType declarationType, ShopSDKErrorType errorType) {
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            // One text per declaration type; a later successful fetch of the same type replaces
            // it.
            mDeclarationMap.put(declarationType, content);
        }
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_DECLARATION, errorType);
    }

    @Override
    public void onShopSDKAllCountry(ShopSDKCountryInfo[] countryDetailArray, ShopSDKErrorType errorType) {
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            mCountryArray = countryDetailArray;
            updateLocalCurrency();
        }
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_COUNTRY, errorType);
    }

    @Override
    public void onShopSDKConfiguration(ShopSDKConfiguration configuration, ShopSDKErrorType errorType) {
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            // Cached without a broadcast; updateLocalCurrency decides whether a currency query
            // follows.
            mStoreConfiguration = configuration;
            updateLocalCurrency();
        }
    }

    @Override
    public void onShopSDKPhyProductStock(HashMap<String, String> stockDic, ShopSDKErrorType errorType) {
        // Stock answers are only logged; nothing is cached or broadcast.
        Log.d("DEBUG_TAG", "ServerCenter physical product stock: " + stockDic);
    }

    @Override
    public void onShopSDKAPIKey(ShopSDKErrorType errorType) {
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_API_KEY, errorType);
    }

    @Override
    public void onShopSDKCurrencyXCRate(float xc, ShopSDKErrorType errorType) {
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            mCurrencyExchangeRate = xc;
        }
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_CURRENCY, errorType);
    }

    @Override
    public void onShopSDKOrderHistory(ShopSDKHistoryOrderInfo[] orderHistoryDetailArray, ShopSDKErrorType errorType) {
        if (errorType == ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS) {
            mHistoryOrder = orderHistoryDetailArray;
        }
        notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_HISTORY, errorType);
    }

    // Called on a worker thread: the screens hear of it on the main thread
    @Override
    public void onShopSDKPlaceOrder(String orderID, final ShopSDKErrorType error) {
        // error is final so the posted Runnable can read it; the listener runs before the
        // broadcast is sent.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTransactionListener != null) {
                    mTransactionListener.onAfterPlaceOrder();
                }
                notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_PLACE_ORDER, error);
            }
        });
    }

    // Called on a worker thread: the screens hear of it on the main thread
    @Override
    public void onShopSDKCancelOrder(final ShopSDKErrorType error) {
        // The cached history is not changed here; only setOrderCancelled marks an entry cancelled.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyEvent(ListenerEventType.EVENT_FETCH_FINISH_CANCEL_ORDER, error);
            }
        });
    }

    @Override
    public void onShopSDKRequestSoldOutCollection(ShopSDKErrorType error) {
        Log.d("DEBUG_TAG", "ServerCenter sold-out request: " + error);
    }

    //////////////////////////////
    // ImageHandler.FetchImageDelegate
    //////////////////////////////

    @Override
    public void oneImageFetched() {
    }
}
