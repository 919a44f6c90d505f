package com.zaltevik.app.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo;
import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.UI.ProductDetailActivity;
import com.zaltevik.app.shop.UI.SignInActivity;
import com.zaltevik.app.shop.UI.subview.TypeSelectorView;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import shopsdk.ShopSDKStubServer;

/** Starts the stand-in server and the app the way its host does, with a fresh ServerCenter each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

    /**
     * Started fresh for every test and stopped in stopServer.
     */
    protected ShopSDKStubServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ShopSDKStubServer.start();
        mServer.pointAppHere();
        // Without the reset the singleton would carry the previous test's store, cart and rate
        // into this one.
        resetServerCenter();
        Braintree.sPaymentsEnabled = false;
    }

    /** Drops the ServerCenter singleton, as a fresh start of the app does. */
    protected static void resetServerCenter() throws Exception {
        // The private field is looked up by name, so renaming sInstance fails every test at setup.
        Field instance = ServerCenter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** The launcher activity opens the sample store; returns it once its products are shown. */
    protected HomeActivity launch() {
        HomeActivity home = startHome();
        // Both store info and order history must be loaded, since tests read either right after
        // launch.
        waitFor(() -> ServerCenter.getInstance(null).getStoreInfo() != null
                && ServerCenter.getInstance(null).getHistoryOrder() != null);
        return home;
    }

    /** The launcher activity finishes and starts the home screen, which the host then starts too. */
    protected static HomeActivity startHome() {
        return homeController().get();
    }

    /** The home screen as the host runs it, to pause, recreate or destroy it. */
    protected static ActivityController<HomeActivity> homeController() {
        // setup() runs create, start and resume; the sign-in activity must finish at once and hand
        // over to home.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        assertTrue(signIn.get().isFinishing());
        Intent next = shadowOf(signIn.get()).getNextStartedActivity();
        // Sign-in is torn down, as the host would do, before home is built from the intent it
        // started.
        signIn.pause().stop().destroy();
        return Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /** The loaded store no longer lists its straps (Leather Strap, Steel Bracelet), as after a change of its range. */
    protected static void storeDropsItsStraps() {
        ShopSDKStoreInfo store = ServerCenter.getInstance(null).getStoreInfo();
        // Keeps the first three products, which drops the two straps listed last.
        store.productInfoArray = Arrays.copyOf(store.productInfoArray, 3);
    }

    /** Empties the app's picture cache, so that pictures are downloaded again. */
    protected static void clearImageCache() {
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            // The test fails if any entry cannot be deleted, so the directory must hold only files
            // or empty directories.
            assertTrue(file.delete());
        }
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall time, failing with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advancing the main looper by 20 ms runs posted callbacks and due timers, and the
            // sleep gives background threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so the looper runs at least once even
            // when it already holds.
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending background answers and timers come in. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        // Idles the looper for half a second of real time with nothing to wait on.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** What the home screen's product list shows, a line a product. */
    protected static List<String> shownProducts(HomeActivity home) {
        List<String> lines = new ArrayList<>();
        // Child 0 of the recycler holds the rows, and each row has two product slots.
        ViewGroup rows = (ViewGroup) ((ViewGroup) home.findViewById(R.id.idHomeMiddleProductRecyclerView)).getChildAt(0);
        int[][] ids = {
            {R.id.product_thumb_1, R.id.thumb_name_1, R.id.thumb_price_1, R.id.thumb_origin_price_1, R.id.thumb_stock_1, R.id.thumb_local_price_1},
            {R.id.product_thumb_2, R.id.thumb_name_2, R.id.thumb_price_2, R.id.thumb_origin_price_2, R.id.thumb_stock_2, R.id.thumb_local_price_2}};
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int[] id : ids) {
                View thumb = rows.getChildAt(r).findViewById(id[0]);
                // A hidden slot is skipped, such as the empty second half of the last row when the
                // count is odd.
                if (thumb.getVisibility() != View.VISIBLE) {
                    continue;
                }
                StringBuilder line = new StringBuilder();
                for (int i = 1; i < id.length; i++) {
                    TextView text = thumb.findViewById(id[i]);
                    // Hidden fields, such as a missing sale price or local price, leave no empty "
                    // | " gap.
                    if (text.getVisibility() == View.VISIBLE) {
                        // i starts at 1 because id[0] is the slot itself, not a text.
                        line.append(i > 1 ? " | " : "").append(text.getText());
                    }
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    /** Taps the product of that name in the home list; returns the product page the host then opens. */
    protected static ProductDetailActivity openProduct(HomeActivity home, String name) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) home.findViewById(R.id.idHomeMiddleProductRecyclerView)).getChildAt(0);
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int[] id : new int[][] {{R.id.product_thumb_1, R.id.thumb_name_1}, {R.id.product_thumb_2, R.id.thumb_name_2}}) {
                View thumb = rows.getChildAt(r).findViewById(id[0]);
                if (((TextView) thumb.findViewById(id[1])).getText().toString().equals(name)) {
                    click(thumb);
                    // Home starts the page for a result, and Robolectric only records the intent,
                    // so the page is built from it here.
                    Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
                    return Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
                }
            }
        }
        // Reached only when no slot in the list carries that name.
        throw new AssertionError("no product " + name);
    }

    /** Picks a value in the product page's selector of that type. */
    protected static void selectType(ProductDetailActivity page, String typeName, String value) {
        ViewGroup selectors = page.findViewById(R.id.item_view_type_selectors);
        for (int i = 0; i < selectors.getChildCount(); i++) {
            TypeSelectorView selector = (TypeSelectorView) selectors.getChildAt(i);
            if (selector.getTypeName().equals(typeName)) {
                // Child 0 of a TypeSelectorView is taken to be its Spinner.
                Spinner spinner = (Spinner) selector.getChildAt(0);
                for (int k = 0; k < spinner.getCount(); k++) {
                    if (value.equals(spinner.getItemAtPosition(k))) {
                        spinner.setSelection(k);
                        // Idling delivers the spinner's selection callback before returning.
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + typeName + " " + value);
    }

    /** Hands the finished product page's result back to the home screen, as the host does. */
    protected static void returnTo(HomeActivity home, Activity page) {
        assertTrue(page.isFinishing());
        // The finished page's result code and intent are handed to home, as if the host had
        // returned them.
        shadowOf(home).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a product into the cart through its product page. */
    protected static void addToCart(HomeActivity home, String name, String... typeValues) {
        ProductDetailActivity page = openProduct(home, name);
        // typeValues come in pairs of type then value; an odd count indexes past the end.
        for (int i = 0; i < typeValues.length; i += 2) {
            selectType(page, typeValues[i], typeValues[i + 1]);
        }
        click(page.findViewById(R.id.item_view_add_cart_button));
        returnTo(home, page);
    }

    /** The category bar's names, when it shows. */
    protected static List<String> shownCategories(HomeActivity home) {
        List<String> names = new ArrayList<>();
        ViewGroup bar = home.findViewById(R.id.idHomeMiddleCategoryLayout);
        // The bar is read only while its content layout is visible, so a hidden bar gives an empty
        // list.
        if (home.findViewById(R.id.idHomeMiddleCategoryContentLayout).getVisibility() == View.VISIBLE) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                names.add(((TextView) bar.getChildAt(i)).getText().toString());
            }
        }
        return names;
    }

    protected static void click(View view) {
        // Fails unless a click listener is attached, then idles so the listener's work runs.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
