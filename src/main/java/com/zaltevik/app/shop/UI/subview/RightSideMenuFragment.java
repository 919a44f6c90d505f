/*
 * Builds the checkout side panel for the shop: a cart list sized to part of the screen, summary
 * rows for total, ship-to, payment and delivery notes, and an end-gravity drawer whose content is
 * one of four panel fragments sharing a single container. Every value comes from the OrderCart and
 * store data held by the ServerCenter singleton. The panels edit that data, and this fragment
 * reads it back when a panel reports Next, Done or a close. Tapping a row shows its panel and
 * opens the drawer. Opening locks the activity's own drawer open and disables the rows, and
 * closing reverses both and hides the keyboard. The inner adapter tracks row views by position so
 * asynchronous image downloads can find the row they belong to.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKAddressInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCreditCardInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPhyProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPurchaseOrderInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The public methods handleBackButton, placeOrder, updateCartItem and updateShipToName let the
 * owning screen refresh or act on this panel; everything else is driven by the fragment's own
 * listeners.
 */
public class RightSideMenuFragment extends Fragment {

    /**
     * Summary rows for the cart's recipient name, masked card number and delivery-time preference;
     * each is written when the view is built and rewritten when the matching panel reports
     * completion.
     */
    private TextView mShipToTextView;
    private TextView mPaymentTextView;
    private TextView mNotesTextView;

    private TextView mTotalPriceTextView;
    private Button mTotalPriceButton;
    private Button mShippingAddressButton;
    private Button mPaymentButton;
    private Button mNotesButton;

    /**
     * Inner drawer whose end-gravity panel hosts the four fragments below; it is a different
     * drawer from the activity's home drawer handled in lockParentDrawer.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mItemCartListView;
    private CartItemListViewAdapter mCartItemListViewAdapter;

    /**
     * All four are added once to the same container and afterwards only toggled with show and
     * hide, so each keeps its state while another panel is showing.
     */
    private OrderPriceFragment mOrderPriceFragment;
    private PaymentInfoFragment mPaymentInfoFragment;
    private ShippingAddressFragment mShippingAddressFragment;
    private DeliveryNotesFragment mDeliveryNotesFragment;


    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // framework attaches the returned view itself.
        View view = inflater.inflate(
                R.layout.fragment_home_right_menu,
                container,
                false
        );

        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.idRightDrawerLayout);
        // First of two drawer listeners, and both receive every event. This one keeps the outer
        // drawer from closing and blocks the summary buttons for as long as the inner drawer is
        // open.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                lockParentDrawer(true);
                setButtonClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                lockParentDrawer(false);
                setButtonClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        // The screen size in pixels sets the cart list height below.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        mItemCartListView = (ListView) view.findViewById(R.id.idRightMenuItemCartListView);
        // Fixes the list at 30% of the screen height, truncated to an int: on a 1920-pixel-tall
        // screen the list gets 576 pixels and scrolls beyond that.
        mItemCartListView.getLayoutParams().height = (int)(height * 0.3);
        mCartItemListViewAdapter = new CartItemListViewAdapter(getActivity());
        mItemCartListView.setAdapter(mCartItemListViewAdapter);

        mTotalPriceTextView = (TextView) view.findViewById(R.id.idRightMenuTotalTextView);
        mShipToTextView = (TextView) view.findViewById(R.id.idRightMenuShipToTextView);
        mPaymentTextView = (TextView) view.findViewById(R.id.idRightMenuPaymentTextView);
        mNotesTextView = (TextView) view.findViewById(R.id.idRightMenuNotesTextView);

        mTotalPriceButton = (Button) view.findViewById(R.id.idRightMenuTotalButton);
        mTotalPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTotalPriceView();
            }
        });

        mShippingAddressButton = (Button) view.findViewById(R.id.idRightMenuAddressButton);
        mShippingAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShippingAddressView();
            }
        });

        mPaymentButton = (Button) view.findViewById(R.id.idRightMenuPaymentButton);
        mPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentView();
            }
        });

        mNotesButton = (Button) view.findViewById(R.id.idRightMenuNotesButton);
        mNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesView();
            }
        });

        // Create Fragment, Add them to FragmentManager and initialize FragmentManager
        FragmentManager fragmentManager = getFragmentManager();
        // A single transaction adds all four panels into idRightPanelContainer and records it on
        // the back stack; until a show method runs, all four are attached in that container at
        // once.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        mOrderPriceFragment = new OrderPriceFragment();
        mPaymentInfoFragment = new PaymentInfoFragment();
        mShippingAddressFragment = new ShippingAddressFragment();
        mDeliveryNotesFragment = new DeliveryNotesFragment();

        fragmentTransaction.add(R.id.idRightPanelContainer, mOrderPriceFragment);
        fragmentTransaction.add(R.id.idRightPanelContainer, mShippingAddressFragment);
        fragmentTransaction.add(R.id.idRightPanelContainer, mPaymentInfoFragment);
        fragmentTransaction.add(R.id.idRightPanelContainer, mDeliveryNotesFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // The order-price panel only offers a close action, which slides the inner drawer shut;
        // that close then reaches onDrawerClosed in both drawer listeners.
        mOrderPriceFragment.setOnCloseClickListener(new OrderPriceFragment.OnCloseClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        });

        mShippingAddressFragment.setOnCloseClickListener(new ShippingAddressFragment.OnButtonClickListener() {
            @Override
            public void onCloseClick(View view) {
                // Analytics events are sent only when the facebook_app_id resource is non-empty,
                // so builds without that id skip logging entirely.
                if(!getActivity().getString(R.string.facebook_app_id).isEmpty()) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    logger.logEvent("Android_exittedShippingInfo");
                }
                mDrawerLayout.closeDrawer(Gravity.END);
                closeAllKeyboard();
            }

            @Override
            public void onNextClick(View view) {
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                if(!getActivity().getString(R.string.facebook_app_id).isEmpty()){
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    logger.logEvent("Android_addedPaymentInfo");
                }
                // The cart and its address are checked for null first; if either is missing, the
                // ship-to row keeps its old text, but Next still switches the open drawer to the
                // payment panel instead of closing it.
                if (orderCart != null) {
                    ShopSDKAddressInfo addressInfo = orderCart.getAddress();
                    if (addressInfo != null) {
                        mShipToTextView.setText(addressInfo.name);
                    }
                }
                showPaymentView();
            }
        });

        mPaymentInfoFragment.setOnCloseClickListener(new PaymentInfoFragment.OnCloseClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.END);
                // Closing a panel hides the keyboard directly as well as through the second drawer
                // listener.
                closeAllKeyboard();
            }

            @Override
            public void onNextClick(View view) {
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                if (orderCart != null) {
                    // Masks the card number: replaceAll swaps each run of twelve consecutive
                    // digits for twelve asterisks, scanning left to right, so 1234567890123456
                    // becomes ************3456. A number with fewer than twelve digits is shown
                    // unmasked.
                    String creditCard = orderCart.getCreditCard().creditCardNumber.
                                        replaceAll("\\d{12}", "************");
                    mPaymentTextView.setText(creditCard);
                    // The drawer closes only when the cart exists; otherwise Next leaves the
                    // payment panel open.
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        });

        mDeliveryNotesFragment.setOnCloseClickListener(
            new DeliveryNotesFragment.OnCloseClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.END);
                closeAllKeyboard();
            }

            @Override
            public void onDoneClick(View view) {
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                if (orderCart != null) {
                    // Any deliveryTimeType other than DELIVERY_DAYTIME is shown as the evening
                    // preference.
                    if (orderCart.getNotesInfo().deliveryTimeType == ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME) {
                        mNotesTextView.setText(R.string.prefer_delivery_daytime);
                    } else {
                        mNotesTextView.setText(R.string.prefer_delivery_evening);
                    }
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
            }
        });

        // Second listener: any close of the inner drawer, whether from a panel button, a swipe or
        // the back button, also dismisses the soft keyboard.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                closeAllKeyboard();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Initial fill of the summary rows from the current cart and store configuration; the cart
        // is used here without a null check, so it must already exist when the view is built.
        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        ShopSDKConfiguration configuration = ServerCenter.getInstance(getActivity()).getStoreConfiguration();

        // This first total carries no currency code, unlike the one updateCartItem writes, and
        // Locale.getDefault() picks the decimal mark: 12.5 shows as $12.50 in an English locale
        // and $12,50 in a German one.
        mTotalPriceTextView.setText(String.format(Locale.getDefault(), "$%.2f ", orderCart.getTotalAmount(configuration)));

        // Stays the empty string when no address or name is stored yet; updateShipToName treats
        // that empty text as a row still waiting to be filled.
        String addressInfoName = "";
        if (orderCart.getAddress() != null && orderCart.getAddress().name != null) {
            addressInfoName = orderCart.getAddress().name;
        }
        mShipToTextView.setText(addressInfoName);

        // Uses the same twelve-digit masking as the payment Next handler; a missing card or number
        // leaves the row blank.
        String creditCard = "";
        if (orderCart.getCreditCard() != null && orderCart.getCreditCard().creditCardNumber != null) {
            creditCard = orderCart.getCreditCard().creditCardNumber.replaceAll("\\d{12}", "************");
        }
        mPaymentTextView.setText(creditCard);

        // Daytime is the default when the cart has no notes info yet.
        int deliveryTime = ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME;
        if (orderCart.getNotesInfo() != null) {
            deliveryTime = orderCart.getNotesInfo().deliveryTimeType;
        }
        if (deliveryTime == ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME) {
            mNotesTextView.setText(R.string.prefer_delivery_daytime);
        } else {
            mNotesTextView.setText(R.string.prefer_delivery_evening);
        }

        // The place-order button runs the same checks as the public placeOrder method.
        Button placeOrderButton = (Button)view.findViewById(R.id.idRightMenuPlaceOrderButton);
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });

        // The delivery preference row and its divider are made INVISIBLE rather than GONE, so they
        // are hidden but still take up their layout space.
        RelativeLayout deliveryLayout = (RelativeLayout)view.findViewById(R.id.idRightMenuPreferLayout);
        deliveryLayout.setVisibility(View.INVISIBLE);
        View deliveryLineView = view.findViewById(R.id.idRightMenuPreferLineView);
        deliveryLineView.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Hides the soft keyboard through whichever view in the activity holds focus; with no focused
     * view there is no window token to pass, so nothing happens.
     */
    private void closeAllKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the ship-to row from the cart only while the row is still empty, so a name already
     * shown is never overwritten here.
     */
    public void updateShipToName() {
        if(mShipToTextView.getText().toString().isEmpty()){
            OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
            if (orderCart.getAddress() != null) {
                ShopSDKAddressInfo addressInfo = orderCart.getAddress();
                mShipToTextView.setText(addressInfo.name);
            }
        }
    }

    /**
     * Lets the host consume a back press: it returns true when the inner drawer was open and has
     * been told to close, and false when the press should be handled elsewhere.
     */
    public boolean handleBackButton() {
        boolean isCloseDrawer = false;
        if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
            mDrawerLayout.closeDrawer(Gravity.END);
            isCloseDrawer = true;
        }
        return isCloseDrawer;
    }

    /**
     * Checks products, then address, then card, in that fixed order, and shows a failure dialog
     * only for the first missing piece; the dialog's OK only dismisses it. The order goes to
     * ServerCenter.placeOrder with the current activity only when all three are present.
     */
    public void placeOrder() {
        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        if (orderCart.getProducts().size() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.failed)
                    .setMessage(R.string.right_menu_dialog_message_select_product)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            ShopSDKAddressInfo addressInfo = orderCart.getAddress();
            if (addressInfo == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.failed)
                        .setMessage(R.string.right_menu_dialog_message_fill_address)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else {
                ShopSDKCreditCardInfo creditCardInfo = orderCart.getCreditCard();
                if (creditCardInfo == null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.failed)
                            .setMessage(R.string.right_menu_dialog_message_fill_credit_card)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    ServerCenter.getInstance(getActivity()).placeOrder(getActivity());
                }
            }
        }
    }

    /**
     * Recomputes the totals and refreshes the list after the cart changes. With an empty cart all
     * three amounts stay 0 and the store configuration is never read. Otherwise the total,
     * shipping and item amounts come from the cart priced with that configuration, and the same
     * numbers go to the order-price panel so its breakdown matches the summary row.
     */
    public void updateCartItem() {
        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        float totalAmount = 0;
        float shippingPrice = 0;
        float itemAmount = 0;

        if (!orderCart.getProducts().isEmpty()) {
            ShopSDKConfiguration configuration = ServerCenter.getInstance(getActivity()).getStoreConfiguration();
            totalAmount = orderCart.getTotalAmount(configuration);
            shippingPrice = orderCart.getShippingAmount(configuration);
            itemAmount = orderCart.getItemAmount();
        }

        // Here the store's currency ISO code follows the amount; for example, 12.5 with code USD
        // gives $12.50 USD.
        mTotalPriceTextView.setText(String.format(Locale.getDefault(), "$%.2f %s"
                , totalAmount
                , ServerCenter.getInstance(getActivity()).getStoreInfo().currencyISO));
        mOrderPriceFragment.updateAmount(totalAmount, shippingPrice, itemAmount);

        // The adapter's notifyDataSetChanged also reallocates its per-row arrays to the new
        // product count.
        if (mCartItemListViewAdapter != null) {
            mCartItemListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cart list adapter that reads the cart from ServerCenter on every call instead of keeping a
     * copy. It also acts as the delegate for image downloads and uses the row position as the
     * download tag.
     */
    private class CartItemListViewAdapter extends BaseAdapter implements ServerCenter.ReceiveImageDelegate {

        private Context             mContext;
        private ImageView[]         mProductIconArray;          // Cart Product List画像保存
        private String[]            mImageUrlArray;             // Cart Product List画像保存
        private ProgressBar[]       mProgressBarArray;          // Cart item list progress bar

        public CartItemListViewAdapter(Context context) {
            mContext = context;
        }

        /**
         * Resizes the three per-row arrays to the current product count before the list rebinds,
         * dropping all stored views and URLs. getView writes into these arrays, so this must have
         * run at least once before any row is built.
         */
        @Override
        public void notifyDataSetChanged() {
            OrderCart orderCart = ServerCenter.getInstance(mContext).getOrderCart();
            int numberOfProduct = orderCart.getProducts().size();
            mProductIconArray   = new ImageView[numberOfProduct];
            mProgressBarArray   = new ProgressBar[numberOfProduct];
            mImageUrlArray = new String[numberOfProduct];

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            OrderCart orderCart = ServerCenter.getInstance(mContext).getOrderCart();
            return orderCart.getProducts().size();
        }

        @Override
        public Object getItem(int locate) {
            OrderCart orderCart = ServerCenter.getInstance(mContext).getOrderCart();
            return orderCart.getProducts().get(locate);
        }

        @Override
        public long getItemId(int locate) {
            // The row id is just the position, so ids shift when an earlier product is deleted.
            return locate;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Builds a fresh row on every call and never reuses convertView. The collection is
            // looked up by the product's physical ID, and its phyProductArray is then scanned for
            // the entry with that same ID to get the variant's option map.
            OrderCart orderCart = ServerCenter.getInstance(mContext).getOrderCart();
            ShopSDKOrderProductInfo orderProductInfo;
            ShopSDKProductInfo collectionInfo;
            ShopSDKPhyProductInfo phyProductInfo = null;
            orderProductInfo    = orderCart.getProducts().get(position);
            collectionInfo      = ServerCenter.getInstance(mContext).getCollectionInfoByPhyID(
                                  orderProductInfo.physicalProductID);
            if (collectionInfo == null || collectionInfo.phyProductArray == null) {
                // With no collection or variant list only a debug log is written; phyProductInfo
                // stays null and the row uses the plain layout.
                Log.d("", "collectionInfo.phyProductArray==null " + orderProductInfo.physicalProductID);
            } else for (ShopSDKPhyProductInfo ppi: collectionInfo.phyProductArray) {
                if (ppi.physicalProductID.equals(orderProductInfo.physicalProductID)) {
                    phyProductInfo = ppi;
                    break;
                }
            }
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            HashMap<String, String>  phyTypeDic = (phyProductInfo == null ? null : phyProductInfo.typeDic);
            // The layout follows the option count: no options, or an unknown variant, uses item_0;
            // one option uses item_1 with one text line; two or more use item_2 with two lines.
            if(phyTypeDic == null || phyTypeDic.size() == 0) {
                view = inflater.inflate(R.layout.fragment_cart_item_0, null, false);
            } else {
                if(phyTypeDic.size() == 1){
                    view = inflater.inflate(R.layout.fragment_cart_item_1, null, false);
                    TextView productType         = (TextView) view.findViewById(R.id.product_description_row_product_type_1);
                    String type = null;
                    // With exactly one entry the loop runs once, and the text is just key: value.
                    for (Map.Entry<String, String> pair: phyTypeDic.entrySet()) {
                        if(type == null) {
                            type =  pair.getKey() + ": " + pair.getValue();
                        } else {
                            type = pair.getKey() + ": " + pair.getValue() + " / " + type;
                        }
                    }
                    productType.setText(type);
                } else {
                    view = inflater.inflate(R.layout.fragment_cart_item_2, null, false);
                    TextView productType1         = (TextView) view.findViewById(R.id.product_description_row_product_type_1);
                    TextView productType2         = (TextView) view.findViewById(R.id.product_description_row_product_type_2);
                    String type1 = null;
                    String type2 = null;
                    int i = 0;
                    // Options alternate between the two lines by iteration index, and each new one
                    // is put in front with a slash separator. For entries A=1, B=2 and C=3 in that
                    // iteration order, line one reads C: 3 / A: 1 and line two reads B: 2. HashMap
                    // order is not defined, so the split can differ between maps with the same
                    // entries.
                    for (Map.Entry<String, String> pair: phyTypeDic.entrySet()) {
                        if(i%2 == 0) {
                            if(type1 == null) {
                                type1 =  pair.getKey() + ": " + pair.getValue();
                            } else {
                                type1 = pair.getKey() + ": " + pair.getValue() + " / " + type1;
                            }
                        } else {
                            if(type2 == null) {
                                type2 =  pair.getKey() + ": " + pair.getValue();
                            } else {
                                type2 = pair.getKey() + ": " + pair.getValue() + " / " + type2;
                            }
                        }
                        i++;
                    }
                    productType1.setText(type1);
                    productType2.setText(type2);
                }
            }

            TextView productName = (TextView) view.findViewById(R.id.product_description_row_product_name);
            // A product missing from the loaded store falls back to a generic name string and to
            // the price stored on the order line.
            productName.setText(collectionInfo == null ? getString(R.string.order_detail_product_name) : collectionInfo.name);

            TextView productPrice = (TextView) view.findViewById(R.id.product_description_row_product_price);
            productPrice.setText(String.format(Locale.getDefault(), "$%.2f %s",
                                 collectionInfo == null ? orderProductInfo.price : collectionInfo.price,
                                 ServerCenter.getInstance(getActivity()).getStoreInfo().currencyISO));

            TextView productQuantity = (TextView) view.findViewById(R.id.product_description_row_product_quantity);
            // The quantity is printed after the localized label, separated by a space, as a whole
            // number.
            productQuantity.setText(String.format(Locale.getDefault(), "%s %d",
                    getString(R.string.item_info_qty),
                    orderProductInfo.quantity));

            // Stores this row's URL and widgets at its position so receiveImage can find them by
            // tag; a product without collection info records an empty URL.
            mImageUrlArray[position]    = (collectionInfo == null ? "" : collectionInfo.imageArray[0]);
            mProgressBarArray[position] = (ProgressBar) view.findViewById(R.id.product_description_row_progress_bar);
            mProductIconArray[position] = (ImageView) view.findViewById(R.id.product_description_row_icon);
            ProgressBar progressBar     = mProgressBarArray[position];
            ImageView productImage      = mProductIconArray[position];
            // The icon stays hidden until its download arrives, and the spinner shows only when a
            // download is actually started.
            progressBar.setVisibility(collectionInfo == null ? View.GONE : View.VISIBLE);
            productImage.setVisibility(View.GONE);
            if (collectionInfo != null) { // no picture for a product the loaded store no longer lists
                // The row position is the tag that comes back in receiveImage and updateProgress.
                ServerCenter.getInstance(mContext).downloadImage(this, collectionInfo.imageArray[0], position, true);
            }

            // Delete button
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.product_description_row_delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting removes the cart line and reallocates the arrays; updateCartItem
                    // then recalculates the totals and notifies the list again.
                    deleteCartProduct(position);
                    updateCartItem();
                }

            });
            deleteButton.setVisibility(View.VISIBLE);

            return view;
        } // getView

        private void deleteCartProduct(int position) {
            OrderCart orderCart = ServerCenter.getInstance(mContext).getOrderCart();
            // The removed product's physical ID is read for the analytics event before
            // removeProduct runs, because after removal the position points at a different line or
            // at none.
            if(!mContext.getString(R.string.facebook_app_id).isEmpty()) {
                Bundle parameters = new Bundle();
                parameters.putString("Product Physical ID",
                        orderCart.getProducts().get(position).physicalProductID);
                AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                logger.logEvent("Android_removedFromCart", parameters);
            }
            // Update order cart item
            orderCart.removeProduct(position);
            notifyDataSetChanged();
        }

        @Override
        public void receiveImage(Bitmap image, String imageUrl, boolean isToBeMemoryCached, int tag) {

            // Ignores callbacks whose tag lies past the current arrays or whose row has no icon
            // recorded, as happens after a data change has reallocated the arrays.
            if(tag < mProductIconArray.length && mProductIconArray[tag] != null) {
                // Release the bitmaps of the rows six positions before and after this one
                if(tag - 6 >= 0 && mProductIconArray[tag - 6] != null) {
                    Drawable d = mProductIconArray[tag - 6].getDrawable();
                    if(d instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        // Only bitmaps that are still live are recycled; drawables that are not
                        // BitmapDrawable are left alone.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }

                // The upper neighbour is bounded by getCount rather than by the array length. For
                // tag 8 in a 20-item cart, rows 2 and 14 are recycled; for tag 16 only row 10 is,
                // since 22 is past the end.
                if(tag + 6 < getCount() && mProductIconArray[tag + 6] != null) {
                    Drawable d = mProductIconArray[tag + 6].getDrawable();
                    if(d instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
                // Swaps the spinner for the icon once the image is set.
                mProgressBarArray[tag].setVisibility(View.GONE);
                mProductIconArray[tag].setImageBitmap(image);
                mProductIconArray[tag].setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void updateProgress(int progress, String imageUrl, int tag) {
            // Uses the same bounds check as receiveImage, so progress for a row that no longer
            // exists is dropped.
            if(tag < mProgressBarArray.length && mProgressBarArray[tag] != null) {
                mProgressBarArray[tag].setProgress(progress);
            }
        }
    }

    //----------------------------------------------
    // fragment transaction
    //----------------------------------------------
    private void showTotalPriceView() {
        // Each show method makes one of the four panels visible and hides the other three in one
        // transaction, then opens the inner drawer; the four methods differ only in which panel
        // they show.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(mOrderPriceFragment);
        fragmentTransaction.hide(mPaymentInfoFragment);
        fragmentTransaction.hide(mShippingAddressFragment);
        fragmentTransaction.hide(mDeliveryNotesFragment);
        fragmentTransaction.commit();
        mDrawerLayout.openDrawer(Gravity.END);
    }

    private void showShippingAddressView() {
        // The shipping form is refilled from saved data before it becomes visible.
        mShippingAddressFragment.fillPreviousData();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(mShippingAddressFragment);
        fragmentTransaction.hide(mPaymentInfoFragment);
        fragmentTransaction.hide(mOrderPriceFragment);
        fragmentTransaction.hide(mDeliveryNotesFragment);
        fragmentTransaction.commit();
        mDrawerLayout.openDrawer(Gravity.END);
    }

    private void showPaymentView() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(mPaymentInfoFragment);
        fragmentTransaction.hide(mOrderPriceFragment);
        fragmentTransaction.hide(mShippingAddressFragment);
        fragmentTransaction.hide(mDeliveryNotesFragment);
        fragmentTransaction.commit();
        mDrawerLayout.openDrawer(Gravity.END);
    }

    private void showNotesView() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(mDeliveryNotesFragment);
        fragmentTransaction.hide(mOrderPriceFragment);
        fragmentTransaction.hide(mShippingAddressFragment);
        fragmentTransaction.hide(mPaymentInfoFragment);
        fragmentTransaction.commit();
        mDrawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Turns the four summary buttons on or off together; it is called with false when the inner
     * drawer opens and with true when it closes.
     */
    private void setButtonClickable(boolean isClickable){
        mTotalPriceButton.setClickable(isClickable);
        mShippingAddressButton.setClickable(isClickable);
        mPaymentButton.setClickable(isClickable);
        mNotesButton.setClickable(isClickable);
    }

    /**
     * Locks the activity's home drawer at its end edge in the open state while the inner drawer is
     * open, and unlocks it on close, so the outer drawer can't be closed by a gesture in between.
     */
    private void lockParentDrawer(boolean isLock) {
        DrawerLayout parentDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.idHomeDrawerLayout);
        parentDrawerLayout.setDrawerLockMode(isLock ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
    }
}
