/*
 * Shows one product collection's details and lets the user add a chosen variant of it to the
 * shared order cart. onCreate looks the product up by the "collection_id" intent extra and then
 * runs the action bar, button and data-driven view setup in that order. Selectors are built from
 * the type maps of the physical products. On buy or add-to-cart, the selected values are matched
 * against those physical products to pick a physicalProductID, which becomes an order line along
 * with mQuantity and the price. Sold-out products instead offer a dialog that sends an entered
 * email address to the server.
 */
package com.zaltevik.app.shop.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPhyProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.UI.subview.ItemPicturePagerAdapter;
import com.zaltevik.app.shop.UI.subview.TypeSelectorView;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements the page-change listener so it can show or hide the previous and next picture arrows
 * as the user pages through images.
 */
public class ProductDetailActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Set once in onCreate; every setup and cart method reads it, so it must be loaded before any
     * view setup runs.
     */
    private ShopSDKProductInfo mProductInfo;
    /**
     * Quantity chosen in the spinner; it starts at 1 and is copied into the order line when
     * saving.
     */
    private int mQuantity = 1;
    /**
     * Stays null when the first physical product has no types; both isAllTypeSelected and
     * saveProductToOrderCart use that null to skip variant matching.
     */
    private HashMap<String, TypeSelectorView> mTypeName2TypeSelectorMap;
    private android.support.v4.view.ViewPager mImageViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String collectionID = this.getIntent().getStringExtra("collection_id");

        setContentView(R.layout.activity_item_info_view);
        // Must run before setUpViewComponents and setItemView, which both dereference
        // mProductInfo.
        this.mProductInfo = ServerCenter.getInstance(this).getCollectionInfoByCollectionID(collectionID);
        this.mImageViewPager = (android.support.v4.view.ViewPager)findViewById(R.id.item_view_image_view_pager);
        // The activity registers itself here, and onDestroy removes it again.
        this.mImageViewPager.addOnPageChangeListener(this);

        this.setUpActionBar();
        this.setUpViewComponents();
        this.setItemView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate so the pager stops calling back into this
        // finished activity.
        mImageViewPager.removeOnPageChangeListener(this);
    }

    //////////////////////////////
    //SET ACTION BAR
    //////////////////////////////

    private void setUpActionBar() {
        ActionBar itemViewActionBar = getSupportActionBar();

        // Turns off the default home, title and logo so only the custom view inflated below is
        // shown.
        itemViewActionBar.setDisplayHomeAsUpEnabled(false);
        itemViewActionBar.setDisplayShowTitleEnabled(false);
        itemViewActionBar.setDisplayShowHomeEnabled(false);

        View actionBarView = LayoutInflater.from(this).inflate(R.layout.item_info_view_action_bar, null);
        ImageButton backButton = (ImageButton)actionBarView.findViewById(R.id.item_view_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductDetailActivity.this.finish();
            }
        });

        // FILL_PARENT in both directions makes the custom bar view take the whole action bar area.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        itemViewActionBar.setCustomView(actionBarView, layoutParams);
        itemViewActionBar.setDisplayShowCustomEnabled(true);
        // The custom view's parent is the Toolbar behind the support action bar; zeroing its
        // content insets removes the default start gap so the layout spans the full width.
        Toolbar parent =(Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

    //////////////////////////////
    //SET UP VIEW COMPONENTS
    //////////////////////////////

    private void setUpViewComponents() {
        //picture(pre,next)
        ImageView pre_pic = (ImageView)findViewById(R.id.item_view_pre_pic_button);
        pre_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back one image; ViewPager clamps the index, so pressing this on the first
                // page stays on page 0.
                mImageViewPager.setCurrentItem(mImageViewPager.getCurrentItem()-1);
            }
        });
        ImageView next_pic = (ImageView)findViewById(R.id.item_view_next_pic_button);
        next_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageViewPager.setCurrentItem(mImageViewPager.getCurrentItem()+1);
            }
        });

        // is in stock?
        LinearLayout stockLayout = (LinearLayout)findViewById(R.id.idItemInfoStockButtonLayout);
        LinearLayout soldoutLayout = (LinearLayout)findViewById(R.id.idItemInfoSoleOutButtonLayout);
        // Shows either the buy and cart buttons or the sold-out layout; the other layout is
        // hidden, so only one set of listeners is ever wired.
        if ( this.mProductInfo.isVisible ) {
            soldoutLayout.setVisibility(View.GONE);
            //buy buttons
            Button buy_button = (Button)findViewById(R.id.item_view_buy_button);
            Button add_to_cart_button = (Button)findViewById(R.id.item_view_add_cart_button);
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductDetailActivity.this.onBuy();
                }
            });
            add_to_cart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductDetailActivity.this.onAddToCart();
                }
            });
        } else {
            // Sold-out path: the purchase buttons are hidden and the single button opens the email
            // request dialog.
            stockLayout.setVisibility(View.GONE);
            Button iWantThisButton = (Button)findViewById(R.id.idItemInfoIWantThisButton);
            iWantThisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductDetailActivity.this.onIWantThis();
                }
            });
        }

    }

    //////////////////////////////
    //SET ITEM VIEW(dispend on data)
    //////////////////////////////

    private void setItemView() {

        TextView product_name = (TextView)findViewById(R.id.item_view_product_name);
        Spinner buyQuantitySpinner = (Spinner)findViewById(R.id.item_view_quantity_button);
        TextView product_description = (TextView)findViewById(R.id.item_view_description);
        TextView product_price1 = (TextView)findViewById(R.id.item_view_product_price1);
        TextView product_price2 = (TextView)findViewById(R.id.item_view_product_price2);

        // The spinner offers the values 1 through maxQuantity, so 10 gives "1".."10"; for that one
        // package name it offers only "1".
        int maxQuantity = 10;
        if ( getPackageName().equals("com.zaltevik.app.fm.grocery") ) {
            maxQuantity = 1;
        }
        ArrayList<String> list = new ArrayList<String>();
        for( int i = 0; i < maxQuantity; i++ )
            list.add(String.format(Locale.getDefault(), "%d", i+1));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        buyQuantitySpinner.setAdapter(adapter);
        buyQuantitySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String qtyStr = (String)parent.getItemAtPosition(pos);
                // Items are the digit strings built above, so parseInt always succeeds; position 0
                // yields quantity 1.
                mQuantity = Integer.parseInt(qtyStr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the field's starting value when the spinner loses its selection.
                mQuantity = 1;
            }
        });

        product_name.setText(this.mProductInfo.name);
        product_description.setText(this.mProductInfo.description);
        // Formats the base price with two decimals plus the store's ISO currency code; for
        // example, 12.5 with "EUR" gives "12.50 EUR", using the default locale's decimal mark.
        product_price1.setText(String.format(Locale.getDefault(), "%.2f %s", this.mProductInfo.price, ServerCenter.getInstance(this).getStoreInfo().currencyISO));
        // A second, approximate price appears only with a positive exchange rate and a currency
        // name other than "USD"; price 12.50 at rate 30 shows the approximately text, a newline,
        // then "375.00" and the name. Otherwise the field is cleared.
        if ( ServerCenter.getInstance(this).getCurrencyExchangeRate() > 0 &&
                ServerCenter.getInstance(this).getCurrencyName().compareTo("USD") != 0 ) {
            product_price2.setText(getResources().getText(R.string.item_info_approximately) + "\n" +
                    String.format(Locale.getDefault(), "%.2f",
                            this.mProductInfo.price * ServerCenter.getInstance(this).getCurrencyExchangeRate()) + " " + ServerCenter.getInstance(this).getCurrencyName());
        }
        else {
            product_price2.setText("");
        }

        // Only the first physical product's type map decides whether any selectors are built at
        // all.
        if ( this.mProductInfo.phyProductArray[0].typeDic.size() > 0 ) {
            // Collects, for each type name, the set of values seen across all physical products.
            // For products {color:red,size:S} and {color:red,size:M}, the result is color→{red}
            // and size→{S,M}; HashSet removes duplicates and leaves the value order unspecified.
            HashMap<String, HashSet<String>> typeInfoMap = new HashMap<String, HashSet<String>>();
            for( ShopSDKPhyProductInfo ppi : this.mProductInfo.phyProductArray ) {
                for( String typeName : ppi.typeDic.keySet() ) {
                    HashSet<String> set = typeInfoMap.get(typeName);
                    if ( set == null ) {
                        set = new HashSet<String>();
                    }
                    set.add(ppi.typeDic.get(typeName));
                    // The put is needed when the set was just created; putting an existing set
                    // back changes nothing.
                    typeInfoMap.put(typeName, set);
                }
            }
            this.mTypeName2TypeSelectorMap = new HashMap<String, TypeSelectorView>();
            LinearLayout typeSelectors = (LinearLayout)findViewById(R.id.item_view_type_selectors);
            // One selector per type name, added to the layout in HashMap iteration order.
            for( String typeName : typeInfoMap.keySet() ) {
                HashSet<String> set = typeInfoMap.get(typeName);
                String[] valueArray = new String[set.size()];
                set.toArray(valueArray);
                TypeSelectorView typeSelectView = new TypeSelectorView(this, typeName, valueArray);
                typeSelectors.addView(typeSelectView);
                mTypeName2TypeSelectorMap.put(typeName, typeSelectView);
                // The listener only logs; the chosen value is read later through
                // getSelectedTypeValue when saving.
                typeSelectView.setTypeSelectedListener(new TypeSelectorView.TypeSelectorViewDelegate() {
                    @Override
                    public void onTypeSelectChange(String typeName, String typeValue) {
                        Log.d("DEBUG", "chosen type-name:"+typeName+",type-value:"+typeValue);
                    }
                });
            }
        }

        //Image Pager
        //image urls, skip the first one
        String[] imageUrlArray = this.mProductInfo.imageArray;
        // Copies every image URL except index 0 into the pager list, so 4 URLs give 3 pages and a
        // single URL gives none.
        Vector<String> newUrlArray = new Vector<String>();
        for( int i = 1; i < imageUrlArray.length; i++) {
            newUrlArray.addElement(imageUrlArray[i]);
        }
        imageUrlArray = new String[newUrlArray.size()];
        newUrlArray.toArray(imageUrlArray);

        // The next-arrow image is set only when there is more than one page; onPageSelected
        // manages the arrows' visibility after that.
        if ( imageUrlArray.length > 1 ) {
            ImageView next_pic = (ImageView)findViewById(R.id.item_view_next_pic_button);
            next_pic.setImageResource(R.mipmap.next_pic_btn);
        }

        //image pager is screen wide and 3/8 of the screen height
        Display display = getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;
        int screenHeight = pt.y;
        ItemPicturePagerAdapter pagerAdapter = new ItemPicturePagerAdapter(this, imageUrlArray, this.mImageViewPager);
        // Integer math gives the container the full screen width and 3/8 of its height; a
        // 1080×1920 display gives 1080×720.
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(screenWidth, screenHeight * 3/8);
        RelativeLayout fragmentContainer = (RelativeLayout)findViewById(R.id.item_view_fragment_container);
        // The size is applied to the container that holds the pager, not to the pager itself.
        fragmentContainer.setLayoutParams(pagerParams);

        this.mImageViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller receives Activity.RESULT_CANCELED, just
        // as with the custom back button.
        this.finish();
    }

    //////////////////////////////
    //SAVE TO CART AND BUY
    //////////////////////////////

    private boolean isAllTypeSelected() {
        //check if all typeSelector is selected
        if ( this.mTypeName2TypeSelectorMap != null ) {
            // Stops at the first selector whose value is empty and shows a dialog naming that
            // type; which type is reported first depends on HashMap order.
            for (String typeName : this.mTypeName2TypeSelectorMap.keySet()) {
                TypeSelectorView selectorView = this.mTypeName2TypeSelectorMap.get(typeName);
                String typeValue = selectorView.getSelectedTypeValue();
                // An empty string counts as no value chosen.
                if (typeValue.equals("")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.item_info_dialog_title_selection_error);
                    alertDialog.setMessage(String.format(Locale.getDefault(), getResources().getText(R.string.item_info_dialog_message_selection_error)+" %s.", typeName));
                    alertDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK button only dismisses the dialog; the user stays on the
                            // screen to choose.
                            return;
                        }
                    });
                    alertDialog.show();
                    return false;
                }
            }
        }
        // True when there are no selectors or every selector has a value.
        return true;
    }

    private void onIWantThis() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.item_info_dialog_title_want_this);
        alertDialog.setMessage(R.string.item_info_dialog_message_want_this);

        // A bare EditText is the dialog body where the user types an email address.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String email = input.getText().toString();
                        // Passes the raw text on; validation happens in requestSoldOutCollection.
                        ProductDetailActivity.this.requestSoldOutCollection(email);
                    }
                });

        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    private void requestSoldOutCollection(String email) {
        // Only a non-empty string matching Patterns.EMAIL_ADDRESS is sent with the collection id
        // and name; anything else is dropped without any message.
        if ( !email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() ) {
            ServerCenter.getInstance(this).requestSoldOutCollection(email, this.mProductInfo.collectionID, this.mProductInfo.name);
        }
    }

    private void onBuy() {
        if ( this.saveProductToOrderCart() ) {
            Intent resultIntent = new Intent();
            // The caller reads the "operation" extra with value "buy" to tell a purchase apart
            // from a plain return.
            resultIntent.putExtra("operation", "buy");
            // Set before finish() so the result is delivered to the caller.
            setResult(Activity.RESULT_OK, resultIntent);
            this.finish();
        }
        return;
    }

    private void onAddToCart() {
        // Unlike onBuy, this finishes without a result, so the caller gets RESULT_CANCELED.
        if ( this.saveProductToOrderCart() ) {
            this.finish();
        }
        return;
    }

    //回傳是否成功save，
    private boolean saveProductToOrderCart() {
        // Validation comes first; if any type is unselected, a dialog is shown and nothing is
        // added.
        if ( this.isAllTypeSelected() ) {
            OrderCart orderCart = ServerCenter.getInstance(this).getOrderCart();

            //construct a ShopSDKOrderProductInfo to save
            ShopSDKOrderProductInfo pi = new ShopSDKOrderProductInfo();
            pi.quantity = this.mQuantity;
            pi.price = this.mProductInfo.price;

            if ( this.mTypeName2TypeSelectorMap != null ) {
                // Snapshots each selector's current value by type name, for matching against the
                // physical products.
                HashMap<String, String> selectedTypeMap = new HashMap<String, String>();
                for (String typeName : this.mTypeName2TypeSelectorMap.keySet()) {
                    TypeSelectorView selectorView = this.mTypeName2TypeSelectorMap.get(typeName);
                    String typeValue = selectorView.getSelectedTypeValue();
                    selectedTypeMap.put(typeName, typeValue);
                }
                // The first physical product whose every type matches the selection wins; with
                // color=red and size=M in the example above, the second product is chosen.
                for (ShopSDKPhyProductInfo ppi : this.mProductInfo.phyProductArray) {
                    boolean match = true;
                    for (String typeName : selectedTypeMap.keySet()) {
                        String typeValue = selectedTypeMap.get(typeName);
                        if (!(ppi.typeDic.get(typeName).equals(typeValue))) {
                            match = false;
                            break;
                        }
                    }
                    if (match == true) {
                        pi.physicalProductID = ppi.physicalProductID;
                        break;
                    }
                }
                // With no matching combination, no line is added and false keeps the activity
                // open, with no message to the user.
                if (pi.physicalProductID == null) {
                    return false; // no product is made in this combination of types
                }
            } else {
                // Without selectors, the first physical product is used.
                pi.physicalProductID = this.mProductInfo.phyProductArray[0].physicalProductID;
            }
            Log.d("DEBUG", "Select Physical Product: " + pi.physicalProductID);

            // The cart comes from the ServerCenter instance, so other screens that read it see the
            // new line.
            orderCart.addProduct(pi);

            // The add-to-cart app event is logged only when the facebook_app_id string resource is
            // not empty.
            if ( ! this.getString(R.string.facebook_app_id).isEmpty() ) {
                Bundle parameters = new Bundle();
                parameters.putString("ProductID", this.mProductInfo.collectionID);
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("Android_addedToCart", parameters);
            }
            return true;
        }
        return false;
    }

    /////////////////////////////////
    //Image pager listener
    /////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {
        ImageView prePicButton = (ImageView)findViewById(R.id.item_view_pre_pic_button);
        ImageView nextPicButton = (ImageView)findViewById(R.id.item_view_next_pic_button);
        // Hides the previous arrow on the first page and the next arrow on the last page, and
        // shows both arrows in between.
        if ( position == 0 ) {
            prePicButton.setVisibility(View.GONE);
            nextPicButton.setVisibility(View.VISIBLE);
        } else if ( position == mImageViewPager.getAdapter().getCount()-1 ) {
            prePicButton.setVisibility(View.VISIBLE);
            nextPicButton.setVisibility(View.GONE);
        } else {
            prePicButton.setVisibility(View.VISIBLE);
            nextPicButton.setVisibility(View.VISIBLE);
        }
    }
}
