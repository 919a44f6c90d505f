/*
 * Tests ShopSDKServer calls directly. newServer wraps the server callback interface in a dynamic
 * proxy that records every callback as a list of the method name followed by its arguments.
 * nextAnswer then hands these lists back oldest first, so checks follow the order in which answers
 * arrived. Sign-in is tested through ServerCenter's local broadcasts, and log uploads through what
 * the stub server recorded.
 */
package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKErrorType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKServerType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKTrackLogType;
import com.zaltevik.app.server.ShopSDKServer;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKServerCallback;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ShopSDKServer's other public calls, against the stand-in server. */
public class ShopSDKServerTest extends ShopTestCase {

    /**
     * Filled from callbacks and drained from the front by nextAnswer. JUnit creates a new instance
     * per test, so the list starts empty each time.
     */
    private final List<List<Object>> mAnswers = new ArrayList<>();

    private ShopSDKServer newServer(String storeKey, String developerKey) {
        // Every callback method gets the same handler. It returns null, which suits callbacks that
        // return nothing.
        ShopSDKServerCallback callback = (ShopSDKServerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ShopSDKServerCallback.class}, (proxy, method, args) -> {
                    List<Object> answer = new ArrayList<>(Arrays.asList(args));
                    // The method name goes first, so the error type sits at index 2 for a callback
                    // with one result argument, as in ["onShopSDKPhyProductStock", stock map,
                    // error].
                    answer.add(0, method.getName());
                    mAnswers.add(answer);
                    return null;
                });
        ShopSDKServer server = new ShopSDKServer(callback);
        // Only the store key and developer key vary between tests; the other arguments are fixed.
        server.initWithKey(RuntimeEnvironment.getApplication(), "1.0", storeKey, developerKey,
                ShopSDKServerType.SHOPSDK_SERVER_TYPE_LIVE, "", "guest-1");
        return server;
    }

    private List<Object> nextAnswer() {
        // Runs the main looper until an answer arrives, failing after the 15-second limit in
        // waitFor.
        waitFor(() -> !mAnswers.isEmpty());
        return mAnswers.remove(0);
    }

    @Test
    public void signInByAppNameEmailAndPasswordIsToldToTheScreens() {
        final List<Boolean> results = new ArrayList<>();
        // Registered before either call, so both broadcasts are caught. Each one must be the
        // API-key fetch event, and its result flag is stored in arrival order.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertEquals(ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_API_KEY, intent.getSerializableExtra("event"));
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter("com.zaltevik.app.ServerCenterNotification"));

        ServerCenter center = ServerCenter.getInstance(RuntimeEnvironment.getApplication());
        // Each call waits for its own broadcast before the next, so the expected result is [false,
        // true]: the wrong password first, then the right one.
        center.fetchAPIKey("owner@fmwatch.example", "wrong", "FMWatchShop");
        waitFor(() -> results.size() == 1);
        center.fetchAPIKey("owner@fmwatch.example", "watch&1234", "FMWatchShop");
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList(false, true), results);
    }

    @Test
    public void stockIsFetchedWithTheStoreKeysOnly() {
        // Keys that differ from the build's store keys end in a failed answer.
        newServer("other", "keys").fetchPhyProductStock("1021");
        assertEquals(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED, nextAnswer().get(2));

        // Two ids in one call give one map from id to stock as strings, for example "1031" → "0".
        newServer(BuildConfig.STORE_KEY, BuildConfig.DEVELOPER_KEY).fetchPhyProductStock("1021", "1031");
        HashMap<String, String> stock = new HashMap<>();
        stock.put("1021", "12");
        stock.put("1031", "0");
        assertEquals(Arrays.asList("onShopSDKPhyProductStock", stock, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS), nextAnswer());
    }

    @Test
    public void trackLogIsUploadedWhenTheShopCloses() throws JSONException {
        ShopSDKServer server = newServer(BuildConfig.STORE_KEY, BuildConfig.DEVELOPER_KEY);
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_OPEN_SHOP, null);
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_ENTER_PRODUCT, "101");
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_ENTER_PRODUCT, "101");
        // settle runs the looper long enough for an upload to show, yet none is expected before
        // the shop is closed.
        settle();
        assertTrue(mServer.logs().isEmpty());
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_CLOSE_SHOP, null);
        waitFor(() -> mServer.logs().size() == 1);
        // Entering product 101 twice counts 2, and events logged without a value are counted under
        // "default".
        assertEquals("{close={default=1}, enter-product={101=2}, open={default=1}}", counts(mServer.logs().get(0)));

        // Counts start over after an upload, so the second log holds only the add-cart and close
        // events.
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_ADD_PRODUCT_TO_CART, "1021");
        server.trackLog(ShopSDKTrackLogType.SHOPSDK_TRACKLOG_CLOSE_SHOP, null);
        waitFor(() -> mServer.logs().size() == 2);
        assertEquals("{add-cart={1021=1}, close={default=1}}", counts(mServer.logs().get(1)));
    }

    /** An uploaded log message as its counts per command and value, in key order. */
    private static String counts(String msg) throws JSONException {
        // JSONObject key order is not fixed, so both levels are copied into TreeMaps to give a
        // stable string, such as {add-cart={1021=1}, close={default=1}}.
        JSONObject log = new JSONObject(msg);
        TreeMap<String, TreeMap<String, Integer>> counts = new TreeMap<>();
        for (Iterator<String> cmds = log.keys(); cmds.hasNext(); ) {
            String cmd = cmds.next();
            TreeMap<String, Integer> values = new TreeMap<>();
            for (Iterator<String> keys = log.getJSONObject(cmd).keys(); keys.hasNext(); ) {
                String value = keys.next();
                // getInt throws JSONException if a count is not a number, which fails the test.
                values.put(value, log.getJSONObject(cmd).getInt(value));
            }
            counts.put(cmd, values);
        }
        return counts.toString();
    }

    @Test
    public void currencyRateIsKnownOnlyForListedCurrencies() {
        ShopSDKServer server = newServer(BuildConfig.STORE_KEY, BuildConfig.DEVELOPER_KEY);
        server.queryCurrencyXCRate("JPY");
        assertEquals(Arrays.asList("onShopSDKCurrencyXCRate", 149.8f, ShopSDKErrorType.SHOPSDK_SERVER_ERROR_SUCCESS), nextAnswer());
        // XYZ has no listed rate, so the same callback reports failure at index 2.
        server.queryCurrencyXCRate("XYZ");
        assertEquals(ShopSDKErrorType.SHOPSDK_SERVER_ERROR_FAILED, nextAnswer().get(2));
    }
}
