/*
 * Runs the shop's main screen: a product list, a category bar or spinner, a search bar that can
 * replace the normal action bar, a cart drawer on the end side and a menu and order-history drawer
 * on the start side. onCreate applies the saved language, builds the views, registers a local
 * broadcast receiver and then asks ServerCenter for country, configuration and store data. Each
 * finished fetch arrives as a broadcast, and the store event leads to reloadStore, which fills the
 * list adapter and builds the category controls. While a store load or search is running,
 * mIsLoading and a locked tab bar block drawer toggles and the back button.
 */
package com.zaltevik.app.shop.UI;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.UI.subview.LeftSideMenuFragment;
import com.zaltevik.app.shop.UI.subview.MiddleSideMenuFragment;
import com.zaltevik.app.shop.UI.subview.ProcessingView;
import com.zaltevik.app.shop.UI.subview.ProductListViewAdapter;
import com.zaltevik.app.shop.UI.subview.RightSideMenuFragment;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Most view fields are found in onCreate, but mCategorySpinner, mLogoImageView and
 * mCartImageButton only exist after setupActionBar(false) inflates the normal bar, so that call
 * must come before anything in reloadStore or updateCartNumber runs.
 */
public class HomeActivity extends AppCompatActivity {

    private SearchView mProductSearchView;
    private RecyclerView mRecyclerView;
    private HorizontalScrollView mCategoryScrollView;
    private DrawerLayout mDrawerLayout;
    private ProductListViewAdapter mRecyclerViewAdapter;
    private RightSideMenuFragment mRightMenuFragment;
    private LeftSideMenuFragment mLeftMenuFragment;
    private MiddleSideMenuFragment mMiddleSideFragment;
    private ProgressBar mProgressBar;
    private LinearLayout mCategoryLayout;
    private LinearLayout mCategoryContentLayout;
    private ImageButton mCartImageButton;
    /**
     * True while a category tap waits on its 300 ms timer in showCategory; further taps are
     * ignored until the timer finishes, and setupCategoryBar clears it when it rebuilds the bar.
     */
    private boolean mIsCategoryScrolling;
    /**
     * Set while the first store load or a product search is in flight; showLeftMenu, showRightMenu
     * and onBackPressed do nothing while it is true.
     */
    private boolean mIsLoading;
    private TextView mCartNumberTextView;
    private TextView mSearchNoMatchTextView;
    private View mSearchActionBarView;
    private View mNormalActionBarView;
    private Spinner mCategorySpinner;
    /**
     * The label highlighted last; its tag is read when the showCategory timer finishes, and it
     * lets later taps restyle just two labels instead of all of them.
     */
    private TextView mPreCategoryTextView;
    /**
     * Kept in a field so reloadStore can attach the same listener to the cart again after a store
     * reload.
     */
    private OrderCart.OnItemChangedListener mItemChangeListener;
    private ImageView mLogoImageView;
    /**
     * Created on the first order and reused for later ones; showProcessingView adds and removes
     * this one instance.
     */
    private ProcessingView mProcessingView;

    /**
     * Dispatches on the "event" extra of ServerCenter broadcasts. A missing "result" extra reads
     * as false, so such an intent takes the failure path of its event.
     */
    private BroadcastReceiver mFetchMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d("DEBUG_TAG", "HomeActivity Broadcast Received");
            ServerCenter.ListenerEventType event = (ServerCenter.ListenerEventType)intent.getSerializableExtra("event");
            boolean isSuccess = intent.getBooleanExtra("result", false);

            if(!isSuccess)
                Log.d("DEBUG_TAG", "HomeActivity server fetch failed. event: " + event);

            // The country event is the only branch that starts another request, the configuration
            // fetch, and it does so only while the exchange rate is still negative.
            if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_COUNTRY) {

                // If the currency exchange rate is not known yet, fetch the store configuration.
                if(ServerCenter.getInstance(context).getCurrencyExchangeRate() < 0){
                    ServerCenter.getInstance(context).fetchStoreConfiguration();
                }
            }
            else if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_STORE){
                // On success the list and categories are rebuilt from the stored info; on failure
                // the user gets a dialog and the list stays as it was.
                if(isSuccess){
                    reloadStore();
                }
                else{
                    showFailedDialog();
                }

                // Runs for both outcomes, so a failed store load still hides the spinner and
                // unlocks the drawers, back button and tab bar.
                mProgressBar.setVisibility(View.INVISIBLE);
                mIsLoading = false;
                mMiddleSideFragment.setTabBarClickable(true);
            }
            else if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_CURRENCY){
                // The rate is applied only when store info already exists. With USD the adapter is
                // not called, so its prices stay as they are.
                if(isSuccess){
                    ShopSDKStoreInfo info = ServerCenter.getInstance(context).getStoreInfo();
                    if(info != null){
                        float rate = ServerCenter.getInstance(context).getCurrencyExchangeRate();
                        String currencyName = ServerCenter.getInstance(context).getCurrencyName();
                        if(!currencyName.equals("USD"))
                            mRecyclerViewAdapter.updateLocalCurrencyRate(rate, currencyName);
                    }
                }
            }
            else if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_PLACE_ORDER){
                // The cart drawer is closed only when the start drawer is not open. Clearing the
                // cart and fetching history lets the later HISTORY event refresh the order list.
                if(isSuccess){
                    if(!mDrawerLayout.isDrawerOpen(Gravity.START)){
                        if(mDrawerLayout.isDrawerOpen(Gravity.END))
                            mDrawerLayout.closeDrawer(Gravity.END);
                    }

                    // Clear all items in cart
                    ServerCenter.getInstance(context).getOrderCart().clearCart();
                    ServerCenter.getInstance(context).fetchOrderHistory();
                }

                // Shown for both outcomes; the dialog picks its own text from the flag.
                showPlaceOrderResultDialog(isSuccess);

            }
            else if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_HISTORY){
                // A refreshed history updates the order list in the start drawer and the ship-to
                // name in the cart drawer.
                if(isSuccess){
                    mLeftMenuFragment.updateHistoryOrderItem();
                    mRightMenuFragment.updateShipToName();
                }
            }
            else if(event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_CANCEL_ORDER){
                if(isSuccess){
                    mLeftMenuFragment.updateHistoryOrderItem();
                }
            }
        }

    };

    /**
     * setPreferLanguage runs before super.onCreate and setContentView, so the resources used to
     * inflate this screen already carry the chosen locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPreferLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Inflates the normal action bar now, which creates the spinner, logo and cart button that
        // the receiver and cart listener use later.
        setupActionBar(false);

        FragmentManager fm = getFragmentManager();

        mDrawerLayout = (DrawerLayout)findViewById(R.id.idHomeDrawerLayout);
        mCategoryScrollView = (HorizontalScrollView)findViewById(R.id.idHomeMiddleCategoryScrollView);
        mCategoryScrollView.setVerticalScrollBarEnabled(false);
        mCategoryScrollView.setHorizontalScrollBarEnabled(false);
        mRecyclerViewAdapter = new ProductListViewAdapter(this);
        mRecyclerView = (RecyclerView)findViewById(R.id.idHomeMiddleProductRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerView.setVerticalScrollBarEnabled(true);

        // Any change of scroll state, including the start of a drag, hides the soft keyboard.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                closeAllKeyboard();
            }
        });

        mCategoryLayout = (LinearLayout)findViewById(R.id.idHomeMiddleCategoryLayout);
        mCategoryContentLayout = (LinearLayout) findViewById(R.id.idHomeMiddleCategoryContentLayout);

        mProgressBar = (ProgressBar)findViewById(R.id.idHomeLoadingProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchNoMatchTextView = (TextView)findViewById(R.id.idHomeSearchResultTextView);
        mSearchNoMatchTextView.setVisibility(View.INVISIBLE);

        mRecyclerViewAdapter.setProductSelectedListener(new ProductListViewAdapter.OnProductSelected() {
            @Override
            public void OnProductSelected(String collectionID) {
                showProductDetail(collectionID);
            }
        });

        // The three menu fragments are looked up by id from the inflated layout;
        // mMiddleSideFragment must exist here because its listener is set and its tab bar locked
        // below.
        mRightMenuFragment = (RightSideMenuFragment)fm.findFragmentById(R.id.idRightFragment);
        mLeftMenuFragment = (LeftSideMenuFragment)fm.findFragmentById(R.id.idLeftFragment);
        mMiddleSideFragment = (MiddleSideMenuFragment)fm.findFragmentById(R.id.idMiddleFragment);

        mMiddleSideFragment.setEventListener(new MiddleSideMenuFragment.OnEventListener() {
            @Override
            public void onStoreNeedReload() {
                // Rebuilds the list from the current store info and refreshes the cart badge,
                // because the cart may differ after a store change.
                reloadStore();
                updateCartNumber();
            }

            @Override
            public void onBeforeFetchStore() {

                mProgressBar.setVisibility(View.VISIBLE);
            }

            // Leaves search mode and empties the list and category bar before the fragment loads
            // another store, so old products don't show in the meantime.
            @Override
            public void onBeforeChangeStore() {

                if(mProductSearchView != null){
                    mProductSearchView.clearFocus();
                }

                setupActionBar(false);
                mCategoryContentLayout.setVisibility(View.GONE);
                mRecyclerViewAdapter.clear();
                mSearchNoMatchTextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onShowSearchPage(boolean isImportStore) {
                // setupActionBar(true) must come first because it creates mProductSearchView the
                // first time. For an import store the hint is search_hint, a space,
                // tab_bar_import, a space and search_hint_store.
                setupActionBar(true);
                mCategoryContentLayout.setVisibility(View.GONE);
                mRecyclerViewAdapter.clear();

                String storeTypeText = " " + getString(isImportStore ? R.string.tab_bar_import : R.string.tab_bar_local) + " ";
                String storeName = getString(R.string.search_hint_store);
                String hint = getString(R.string.search_hint) + storeTypeText + storeName;

                mProductSearchView.setQueryHint(hint);
                mProductSearchView.setQuery("", false);
                // An empty query and a non-iconified view leave the search field open and blank
                // each time this page is shown.
                mProductSearchView.setIconifiedByDefault(false);
            }
        });

        // Registered before the fetches start so no completion broadcast is missed; onDestroy
        // removes the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFetchMessageReceiver,
                new IntentFilter("com.zaltevik.app.ServerCenterNotification"));

        // Three requests are started; only the store event ends the loading state set below, while
        // the country and currency events update data on their own.
        ServerCenter.getInstance(this).fetchCountry();
        ServerCenter.getInstance(this).fetchStoreConfiguration();
        ServerCenter.getInstance(this).fetchStore();

        Button rightCancelButton = (Button)findViewById(R.id.idRightMenuFragmentCancelButton);
        rightCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRightMenu();
            }
        });

        mCartNumberTextView = (TextView)findViewById(R.id.idHomeCartNumberTextView);

        // Change cart number on home bar
        mItemChangeListener = new OrderCart.OnItemChangedListener() {
            @Override
            public void OnItemRemoved(String phyProductID) {
                updateCartNumber();
            }

            @Override
            public void OnItemAdded(String phyProductID) {
                updateCartNumber();
            }
        };

        ServerCenter.getInstance(this).getOrderCart().setItemChangedListener(mItemChangeListener);

        // While an order is being placed, a processing overlay covers the screen; a cancelled
        // order refreshes the history list at once.
        ServerCenter.getInstance(this).setTransactionListener(new ServerCenter.OnTransactionListener() {
            @Override
            public void onBeforePlaceOrder() {
                showProcessingView(true);
            }

            @Override
            public void onAfterPlaceOrder() {
                showProcessingView(false);
            }

            @Override
            public void onOrderCancelled() {
                mLeftMenuFragment.updateHistoryOrderItem();
            }
        });

        // Loading begins here and ends in the EVENT_FETCH_FINISH_STORE branch whatever the
        // outcome.
        mIsLoading = true;
        mMiddleSideFragment.setTabBarClickable(false);

        // App-event logging is activated only when the app id string resource is not empty.
        if(!(getString(R.string.facebook_app_id).isEmpty()))
            AppEventsLogger.activateApp(this);

        // Hide language option on sidebar
        LinearLayout languageLayout = (LinearLayout)findViewById(R.id.idLeftMenuLanguageLayout);
        languageLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFetchMessageReceiver);
        super.onDestroy();
    }

    /**
     * Searches by keywords off the main thread and shows the results as one uncategorised list. A
     * null or empty array returns at once without touching the UI or the loading state.
     */
    private void searchProduct(final String[] keywordArray){

        if(keywordArray == null || keywordArray.length == 0)
            return;

        if(mProductSearchView != null){
            mProductSearchView.clearFocus();
        }

        // Locks the screen as a store load does, so the drawers and tab bar stay unusable until
        // onPostExecute.
        mIsLoading = true;
        mMiddleSideFragment.setTabBarClickable(false);
        mProgressBar.setVisibility(View.VISIBLE);
        // Emptying the adapter before the request keeps old products from showing while the search
        // runs.
        mRecyclerViewAdapter.setProductInfoArray(null, null);
        mRecyclerViewAdapter.showCategory(ProductListViewAdapter.CATEGORY_ALL_INDEX);
        mSearchNoMatchTextView.setVisibility(View.INVISIBLE);

        AsyncTask<String[], Void, ShopSDKProductInfo[]> task = new AsyncTask<String[], Void, ShopSDKProductInfo[]>() {
            @Override
            protected ShopSDKProductInfo[] doInBackground(String[]... params) {
                // Runs on a background thread; onPostExecute then runs on the main thread, where
                // the views may be touched.
                return ServerCenter.getInstance(null).searchProduct(params[0]);
            }

            @Override
            protected void onPostExecute(ShopSDKProductInfo[] result) {
                mIsLoading = false;
                // A null or empty result shows the no-match text; the adapter still receives the
                // result, with no categories, and shows everything it has.
                if(result == null || result.length == 0)
                    mSearchNoMatchTextView.setVisibility(View.VISIBLE);
                else
                    mSearchNoMatchTextView.setVisibility(View.INVISIBLE);

                mRecyclerViewAdapter.setProductInfoArray(result, null);
                mRecyclerViewAdapter.showCategory(ProductListViewAdapter.CATEGORY_ALL_INDEX);
                mMiddleSideFragment.setTabBarClickable(true);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        };

        task.execute(keywordArray);
    }

    /**
     * Pushes the stored products and categories into the adapter, applies the exchange rate,
     * builds the category bar and spinner and then requests order history. With "All" hidden the
     * adapter starts at index 0, the first category, instead of CATEGORY_ALL_INDEX.
     */
    private void reloadStore(){
        ShopSDKStoreInfo storeInfo = ServerCenter.getInstance(HomeActivity.this).getStoreInfo();
        mRecyclerViewAdapter.setProductInfoArray(storeInfo.productInfoArray, storeInfo.categoryArray);

        if(storeInfo.isHideCategoryAll)
            mRecyclerViewAdapter.showCategory(0);
        else
            mRecyclerViewAdapter.showCategory(ProductListViewAdapter.CATEGORY_ALL_INDEX);

        float rate = ServerCenter.getInstance(HomeActivity.this).getCurrencyExchangeRate();
        // Only a positive rate is applied; the receiver treats a negative rate as not yet known.
        if(rate > 0){
            String currencyName = ServerCenter.getInstance(HomeActivity.this).getCurrencyName();
            mRecyclerViewAdapter.updateLocalCurrencyRate(rate, currencyName);
        }

        // Builds the top-level bar, which setupCategoryBar skips when secondary categories exist,
        // and then fills the spinner, which setupTopLevelCategoryList builds only in that case.
        setupCategoryBar(0);
        setupTopLevelCategoryList();

        if(storeInfo.hasSecondaryCategory){
            mCategorySpinner.setVisibility(View.VISIBLE);
            mLogoImageView.setVisibility(View.GONE);
        }
        else{
            mCategorySpinner.setVisibility(View.GONE);
            mLogoImageView.setVisibility(View.VISIBLE);
        }

        // Without secondary categories the first label is selected, which is "All" or, when "All"
        // is hidden, the first top-level category.
        if(mCategoryLayout.getChildCount() > 0 && !storeInfo.hasSecondaryCategory){
            showCategory((TextView)mCategoryLayout.getChildAt(0));
        }

        ServerCenter.getInstance(HomeActivity.this).fetchOrderHistory();
        // Attaches the item listener to the cart again so the badge keeps updating after a reload.
        ServerCenter.getInstance(null).getOrderCart().setItemChangedListener(mItemChangeListener);
    }

    private void showFailedDialog(){

        // Show Warning Message
        new AlertDialog.Builder(this)
                .setTitle(R.string.failed)
                .setMessage(R.string.home_dialog_message_load_store_failed)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Highlights the tapped label, scrolls it to the middle of the screen and, 300 ms later, tells
     * the adapter which category to show. On the first call no label is known yet, so every child
     * is restyled; later calls restyle only the previous and the new label.
     */
    private void showCategory(TextView categoryTextView){
        if(mIsCategoryScrolling)
            return;

        mIsCategoryScrolling = true;

        if(mPreCategoryTextView == null){
            for(int i=0; i<mCategoryLayout.getChildCount(); i++) {
                TextView tv = (TextView) mCategoryLayout.getChildAt(i);
                if(tv == categoryTextView){
                    categoryTextView.setTextColor(Color.BLACK);
                    categoryTextView.setTypeface(null, Typeface.BOLD);
                }
                else {
                    tv.setTextColor(Color.GRAY);
                    tv.setTypeface(null, Typeface.NORMAL);
                }
            }
        }
        else{
            mPreCategoryTextView.setTextColor(Color.GRAY);
            mPreCategoryTextView.setTypeface(null, Typeface.NORMAL);

            categoryTextView.setTextColor(Color.BLACK);
            categoryTextView.setTypeface(null, Typeface.BOLD);
        }

        mPreCategoryTextView = categoryTextView;

        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;

        // Scroll so that the selected category is centered on screen
        int px = screenWidth / 2 - categoryTextView.getMeasuredWidth() / 2;

        mCategoryScrollView.smoothScrollTo((int)categoryTextView.getX() - px, 0);

        // A 300 ms timer with unused ticks gives the smooth scroll time to finish before the list
        // changes, while mIsCategoryScrolling blocks other taps.
        CountDownTimer timer = new CountDownTimer(300, 20) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mIsCategoryScrolling = false;
                // The tag is an index into the category array, or CATEGORY_ALL_INDEX for the
                // top-level "All" label, and is read from the current label when the timer fires.
                mRecyclerViewAdapter.showCategory((Integer)mPreCategoryTextView.getTag());
            }
        };
        timer.start();
    }

    /**
     * Hides the soft keyboard by the window token of the focused view; with nothing focused it
     * does nothing.
     */
    private void closeAllKeyboard(){

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the spinner only when the store has secondary categories: "All" first unless hidden,
     * then every top-level category (parentCategoryID 0) in array order. Without secondary
     * categories the spinner is left as it is.
     */
    private void setupTopLevelCategoryList(){

        ShopSDKStoreInfo storeInfo = ServerCenter.getInstance(HomeActivity.this).getStoreInfo();

        if(storeInfo.hasSecondaryCategory){
            ArrayList<String> spinnerArray = new ArrayList<>();
            if(!storeInfo.isHideCategoryAll)
                spinnerArray.add(this.getString(R.string.home_category_all));
            for(ShopSDKStoreInfo.CategoryInfo ci : storeInfo.categoryArray){
                if(ci.parentCategoryID == 0){
                    spinnerArray.add(ci.name);
                }
            }

            // Both views use 18 sp centred text; only the closed spinner view is bold.
            // setTextAlignment is called only on API 17 and above, where it exists.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView)view).setTextSize(18);
                    ((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
                    ((TextView)view).setGravity(Gravity.CENTER);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView)view).setTextSize(18);
                    ((TextView)view).setGravity(Gravity.CENTER);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ((TextView)view).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    return view;
                }
            };
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCategorySpinner.setAdapter(spinnerArrayAdapter);

            mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Turns a spinner position back into a top-level category by counting such entries
                // in array order, the same order used to fill the spinner.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    ShopSDKStoreInfo info = ServerCenter.getInstance(null).getStoreInfo();

                    int offset = 0;
                    // With "All" shown, position 0 hides the bar and shows all products, and every
                    // other position is shifted down by one to skip that entry.
                    if(!info.isHideCategoryAll){
                        if(pos == 0){
                            if(mCategoryScrollView != null)
                                mCategoryContentLayout.setVisibility(View.GONE);
                            mRecyclerViewAdapter.showCategory(ProductListViewAdapter.CATEGORY_ALL_INDEX);
                            return;
                        }
                        else
                            offset = 1;
                    }

                    int count = 0;
                    for(ShopSDKStoreInfo.CategoryInfo ci : info.categoryArray){
                        if(ci.parentCategoryID == 0){
                            // Example: with "All" shown and pos 2 the target is count 1, the
                            // second top-level category. The post-increment compares before
                            // counting, so the first match is count 0.
                            if(count++ == pos - offset){
                                setupCategoryBar(ci.categoryID);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Rebuilds the horizontal bar for the children of parentCategoryID, where 0 means top level.
     * It hides the bar first and, for the top level of a store with secondary categories, returns
     * there because the spinner covers that level.
     */
    private void setupCategoryBar(int parentCategoryID){

        mRecyclerView.setPadding(0, 0, 0, 0);
        if(mCategoryScrollView != null)
            mCategoryContentLayout.setVisibility(View.GONE);

        ShopSDKStoreInfo storeInfo = ServerCenter.getInstance(HomeActivity.this).getStoreInfo();

        if(parentCategoryID == 0 && storeInfo.hasSecondaryCategory)
            return;

        if(storeInfo.categoryArray != null && storeInfo.categoryArray.length > 0){

            // Clear all items in category bar
            mCategoryLayout.removeAllViews();

            // Cleared because the labels are being replaced, so a timer still running from an old
            // label does not block taps on the new ones.
            mIsCategoryScrolling = false;

            Paint paint = new Paint();
            paint.setTextSize(20);
            Rect textBounds = new Rect();

            String allTitle = getString(R.string.home_category_all);
            paint.getTextBounds(allTitle, 0, allTitle.length(), textBounds);
            // Vertical padding is 1.6 times the height of the "All" text measured at paint size
            // 20; a 15 px high text gives 24 px above and below.
            int heightPadding = (int)(textBounds.height() * 1.6);

            // The "All" label is skipped only at top level when the store hides it. Under a parent
            // its tag is the parent's array index, so tapping it shows the whole parent category.
            if(!storeInfo.isHideCategoryAll || parentCategoryID != 0) {
                TextView titleTextView = new TextView(this);
                titleTextView.setText(R.string.home_category_all);
                titleTextView.setTextSize(20);

                // Tag records the category index; -1 means all categories.
                if (parentCategoryID != 0) {
                    int k = 0;
                    for (ShopSDKStoreInfo.CategoryInfo ci : storeInfo.categoryArray) {
                        if (ci.categoryID == parentCategoryID) {
                            titleTextView.setTag(k);
                            break;
                        }
                        k++;
                    }
                } else
                    titleTextView.setTag(ProductListViewAdapter.CATEGORY_ALL_INDEX);

                titleTextView.setTextColor(Color.GRAY);
                titleTextView.setPadding(40, heightPadding, 40, heightPadding);
                titleTextView.setClickable(true);
                titleTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCategory((TextView)v);
                    }
                });

                mCategoryLayout.addView(titleTextView);

                // show all category content in vertical list by default.
                if(parentCategoryID > 0)
                    showCategory(titleTextView);
            }

            // k counts every array entry, matching or not, so each tag is the category's position
            // in the array given to the adapter. Example: [A, B, C under A] with parent A gives C
            // the tag 2.
            int k = 0;
            for (ShopSDKStoreInfo.CategoryInfo ci : storeInfo.categoryArray) {
                if (ci.parentCategoryID == parentCategoryID) {
                    TextView titleTextView = new TextView(this);
                    titleTextView.setText(ci.name);
                    titleTextView.setTextSize(20);
                    titleTextView.setTag(k);  // record category position
                    titleTextView.setTextColor(Color.GRAY);
                    titleTextView.setPadding(40, heightPadding, 40, heightPadding);
                    titleTextView.setClickable(true);
                    titleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCategory((TextView)v);
                        }
                    });

                    mCategoryLayout.addView(titleTextView);
                }

                k++;
            }

            // No labels hide the bar; the top level with "All" hidden shows it even for one label;
            // a lone label otherwise, such as just "All", hides it; more labels show it.
            if(mCategoryLayout.getChildCount() == 0)
                mCategoryContentLayout.setVisibility(View.GONE);
            else if(storeInfo.isHideCategoryAll && parentCategoryID == 0)
                mCategoryContentLayout.setVisibility(View.VISIBLE);
            else if(mCategoryLayout.getChildCount() == 1)
                mCategoryContentLayout.setVisibility(View.GONE);
            else
                mCategoryContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the dialog text from the result. On failure the message ends with the inquiry address
     * from the store configuration, or with a fixed address when no configuration has loaded.
     */
    private void showPlaceOrderResultDialog(boolean result){

        String dialogTitle, dialogMessage;

        // Set dialog title to check out result
        if(result){
            dialogTitle = this.getString(R.string.home_dialog_title_purchase_success);
            dialogMessage = this.getString(R.string.home_dialog_message_purchase_success);
        }
        else {
            ShopSDKConfiguration configuration = ServerCenter.getInstance(this).getStoreConfiguration();
            dialogTitle = this.getString(R.string.failed);
            if(configuration == null){
                dialogMessage = this.getString(R.string.home_dialog_message_purchase_failed) + " support@shop.example.";
            }
            else{
                dialogMessage = this.getString(R.string.home_dialog_message_purchase_failed) + " " + configuration.inquiryEmail + ".";
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Saves "en" or "zh" under the "lang" preference and recreates the activity only when the
     * value changes; the new onCreate then applies it through setPreferLanguage.
     */
    private void changeToLanguage(boolean isEn){

        String targetLanguage;
        if(isEn) {
            targetLanguage = "en";
        }
        else {
            targetLanguage = "zh";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = preferences.getString("lang", "");

        if(!lang.equals(targetLanguage)){

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("lang", targetLanguage);
            editor.apply();
            recreate();
            mMiddleSideFragment.changeStore();
        }
    }

    /**
     * Applies the "lang" preference to this activity's resources. On first run, when the value is
     * empty, the device locale decides: simplified Chinese is switched to traditional and stored
     * as "zh", traditional Chinese is stored as "zh" and anything else as "en".
     */
    private void setPreferLanguage(){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = preferences.getString("lang", "");

        if(lang.equals("")){

            if(Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)){
                restartInLocale(Locale.TRADITIONAL_CHINESE);
                lang = "zh";
            }
            else if(Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)){
                lang = "zh";
            }
            else{
                lang = "en";
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("lang", lang);
            editor.apply();
        }
        else if(lang.equals("zh")){
            if(!Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE)){
                restartInLocale(Locale.TRADITIONAL_CHINESE);
            }
        }
        else{
            if(!Locale.getDefault().equals(Locale.ENGLISH)){
                restartInLocale(Locale.ENGLISH);
            }
        }
    }

    /**
     * Sets the locale on the current Resources configuration in place. Views inflated afterwards
     * use it, which is why onCreate calls it before setContentView.
     */
    private void restartInLocale(Locale locale){
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Ignored while loading. Otherwise an open drawer closes unless its fragment handles the press
     * itself. With no drawer open, nothing happens, since super is never called.
     */
    @Override
    public void onBackPressed(){

        if(!mIsLoading) {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                if (!mRightMenuFragment.handleBackButton())
                    mDrawerLayout.closeDrawer(Gravity.END);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                if (!mLeftMenuFragment.handleBackButton())
                    mDrawerLayout.closeDrawer(Gravity.START);
            }
        }
    }

    /**
     * Switches the custom action bar view between the search bar and the normal bar. Each view is
     * inflated and wired once, then reused. On the first use the toolbar insets are zeroed, which
     * needs the view's parent, so setCustomView comes first.
     */
    private void setupActionBar(boolean isSearch){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
        if(isSearch) {

            if(mSearchActionBarView == null){
                mSearchActionBarView = inflater.inflate(R.layout.search_action_bar, null);
                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(mSearchActionBarView, layout);
                actionBar.setDisplayShowCustomEnabled(true);
                Toolbar parent = (Toolbar) mSearchActionBarView.getParent();
                parent.setContentInsetsAbsolute(0, 0);

                mProductSearchView = (SearchView)mSearchActionBarView.findViewById(R.id.idSearchBarSearchView);
                mProductSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // The query is split on single spaces, so "red shoe" becomes two keywords;
                        // returning false leaves the SearchView's default handling in place.
                        String[] keywordArray = query.split(" ");

                        searchProduct(keywordArray);
                        mProductSearchView.clearFocus();

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
            else{
                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(mSearchActionBarView, layout);
            }
        }
        else{
            if(mNormalActionBarView == null){
                mNormalActionBarView = inflater.inflate(R.layout.item_home_action_bar, null);
                // These views are found only when the normal bar is first inflated; reloadStore
                // and updateCartNumber depend on them.
                mCategorySpinner = (Spinner)mNormalActionBarView.findViewById(R.id.idHomeViewCategorySpinner);

                mLogoImageView = (ImageView)mNormalActionBarView.findViewById(R.id.home_view_logo);
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.image_logo_black_default);
                mLogoImageView.setImageBitmap(bm);

                mCartImageButton = (ImageButton)mNormalActionBarView.findViewById(R.id.home_view_cart_button);
                mCartImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRightMenu();
                    }
                });

                Button sliderLeftButton = (Button)mNormalActionBarView.findViewById(R.id.home_view_more_button);
                sliderLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("DEBUG", "click left menu");
                        showLeftMenu();
                    }
                });

                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(mNormalActionBarView, layout);
                actionBar.setDisplayShowCustomEnabled(true);
                Toolbar parent = (Toolbar) mNormalActionBarView.getParent();
                parent.setContentInsetsAbsolute(0, 0);
            }
            else{
                ActionBar.LayoutParams layout = new ActionBar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
                actionBar.setCustomView(mNormalActionBarView, layout);
            }
        }
    }

    /**
     * Request code 10 is the one onActivityResult handles when the detail screen returns.
     */
    private void showProductDetail(String collectionID){
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("collection_id", collectionID);
        startActivityForResult(intent, 10);
    }

    /**
     * Toggles the cart drawer. Before opening it, an open start drawer is first given its back
     * handling and closed, and the cart list is refreshed. Does nothing while loading.
     */
    private void showRightMenu(){

        if(!mIsLoading) {

            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END);
            } else {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mLeftMenuFragment.handleBackButton();
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                mRightMenuFragment.updateCartItem();
                mDrawerLayout.openDrawer(Gravity.END);
            }
        }
    }

    /**
     * Adds the shared overlay as a tagless fragment when shown and removes it when hidden; hiding
     * before any overlay exists does nothing.
     */
    private void showProcessingView(boolean isShow){

        if(isShow) {
            if (mProcessingView == null) {
                mProcessingView = new ProcessingView();
                mProcessingView.setContext(this);
            }

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(mProcessingView, "").commit();
        }
        else{
            if(mProcessingView != null){
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().remove(mProcessingView).commit();
            }
        }
    }

    /**
     * Toggles the start drawer the same way showRightMenu does, first letting an open cart drawer
     * handle back and close. Does nothing while loading.
     */
    private void showLeftMenu(){

        if(!mIsLoading) {

            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    mRightMenuFragment.handleBackButton();
                    mDrawerLayout.closeDrawer(Gravity.END);
                }

                mDrawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    /**
     * An empty cart shows the plain icon and a blank count; otherwise the icon with a dot and the
     * number of entries from getProducts, formatted in the default locale.
     */
    private void updateCartNumber(){
        OrderCart cart = ServerCenter.getInstance(this).getOrderCart();
        if(cart.getProducts().isEmpty()){
            mCartImageButton.setImageResource(R.mipmap.cart_without_dot);
            mCartNumberTextView.setText("");
        }
        else{
            int number = cart.getProducts().size();
            mCartImageButton.setImageResource(R.mipmap.cart_with_dot);
            mCartNumberTextView.setText(String.format(Locale.getDefault(), "%d", number));
        }
    }

    /**
     * When the detail screen for request 10 returns RESULT_OK with the "buy" operation, the cart
     * drawer opens; any other operation or result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 10:
                if(resultCode == RESULT_OK){
                    String operation = data.getStringExtra("operation");
                    if(operation != null && operation.equals("buy"))
                        showRightMenu();
                }
                break;
        }
    }
}
