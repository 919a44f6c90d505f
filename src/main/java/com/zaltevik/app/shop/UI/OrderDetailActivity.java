/*
 * Shows one past order from the order history and lets the user cancel it or email an inquiry
 * about it. onCreate finds the order in ServerCenter's history by the "order_id" intent extra and
 * keeps it in mCurrentOrderInfo. setUpViewComponents then renders every section from that object:
 * a three-dot progress bar, shipping and delivery text, one row per ordered item, the address,
 * prices and payment. Cancelling goes from a confirmation dialog to a ServerCenter request while a
 * ProcessingView fragment is shown; the outcome arrives as a local broadcast that is received only
 * between onResume and onPause. On success the order's state is set locally and the whole screen
 * is rendered again, while item images load asynchronously and each callback carries the row index
 * as its tag.
 */
package com.zaltevik.app.shop.UI;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKOrderStateType;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKPaymentType;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKHistoryOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPhyProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.UI.subview.ProcessingView;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ServerCenter.ReceiveImageDelegate so that the downloadImage calls made in
 * createItemView report back through receiveImage and updateProgress.
 */
public class OrderDetailActivity extends AppCompatActivity implements ServerCenter.ReceiveImageDelegate {

	// Handles the result of a cancel-order request while the activity is resumed
	private BroadcastReceiver mCancelOrderMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "event" identifies which ServerCenter operation finished; "result" defaults to
			// false, so a broadcast without it counts as a failure.
			ServerCenter.ListenerEventType event = (ServerCenter.ListenerEventType) intent.getSerializableExtra("event");
			boolean isSuccess = intent.getBooleanExtra("result", false);

			// Other events sent on the same action are ignored, so the processing view is hidden
			// only for the cancel result.
			if (event ==  ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_CANCEL_ORDER) {
				if (isSuccess) {
					processCancelOrderSuccess();
				} else {
					showCancelFailedDialog();
				}
				// Runs after either outcome and removes the overlay that cancelOrder added before
				// sending the request.
				showProcessingView(false);
			}
		}
	};

	/**
	 * Updates the local copy first so the redraw shows the cancelled state:
	 * setUpOrderProgressingBar greys all dots and hides the cancel button, and setUpShippingState
	 * shows the cancelled text. Only then is the order id handed to
	 * ServerCenter.setOrderCancelled.
	 */
	private void processCancelOrderSuccess() {
		mCurrentOrderInfo.state = ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_CANCELLED;
		setUpViewComponents();
		ServerCenter.getInstance(this).setOrderCancelled(mCurrentOrderInfo.orderID);
	}

	/**
	 * Reports the failure and appends the store's inquiry email from the configuration to the
	 * message so the user has a contact; the OK listener is empty, so the button only dismisses
	 * the dialog.
	 */
	private void showCancelFailedDialog(){
		ShopSDKConfiguration configuration = ServerCenter.getInstance(OrderDetailActivity.this).getStoreConfiguration();
		new AlertDialog.Builder(this)
				.setTitle(R.string.order_detail_dialog_title_cancel_order_error)
				.setMessage(getString(R.string.order_detail_dialog_message_cancel_order_error)+" "+configuration.inquiryEmail)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// The intent must carry an "order_id" that matches an entry in the history; otherwise
		// mCurrentOrderInfo stays null, and setUpViewComponents reads it without checks.
		String orderID = getIntent().getStringExtra("order_id");
		ShopSDKHistoryOrderInfo[] orderArray = ServerCenter.getInstance(this).getHistoryOrder();
		// Linear scan that stops at the first order with an equal id, so duplicate ids resolve to
		// the earliest one in the array.
		for (ShopSDKHistoryOrderInfo order: orderArray) {
			if (order.orderID.equals(orderID)) {
				mCurrentOrderInfo = order;
				break;
			}
		}
		setUpActionBar();
		setUpViewComponents();
		// Created here so that onResume, which runs after onCreate, finds it non-null and
		// registers the receiver.
		mLocalBroadcastManager  = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onPause() {
		// Unregister since the activity is not visible
		if (mLocalBroadcastManager!=null){
			// Paired with the registration in onResume, so the receiver is registered at most once
			// at any time.
			mLocalBroadcastManager.unregisterReceiver(mCancelOrderMessageReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Register to receive messages.
		if (mLocalBroadcastManager!=null){
			// Cancel results and other ServerCenter notifications share this action; onReceive
			// tells them apart by the "event" extra.
			mLocalBroadcastManager.registerReceiver(mCancelOrderMessageReceiver,
					new IntentFilter("com.zaltevik.app.ServerCenterNotification"));
		}

		super.onResume();
	}

	/**
	 * Adds or removes the overlay fragment. The ProcessingView is created once, lazily, and reused
	 * for later requests; hiding does nothing if it was never created.
	 */
	private void showProcessingView(boolean isShow) {
		if (isShow) {
			if (mProcessingView==null) {
				mProcessingView = new ProcessingView();
				mProcessingView.setContext(this);
			}
			FragmentManager fm = getFragmentManager();
			// Adds with an empty tag, and each call adds the fragment again, so show and hide
			// calls must stay paired as in cancelOrder and the receiver.
			fm.beginTransaction().add(mProcessingView, "").commit();
		} else {
			if (mProcessingView != null) {
				FragmentManager fm = getFragmentManager();
				fm.beginTransaction().remove(mProcessingView).commit();
			}
		}
	}

	/**
	 * Replaces the standard title, home and up elements with a custom inflated bar whose back
	 * button finishes the activity.
	 */
	private void setUpActionBar(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		View orderDetailViewActionBar = inflater.inflate(R.layout.item_order_detail_action_bar, null);

		ImageButton backButton = (ImageButton) orderDetailViewActionBar.findViewById(R.id.order_detail_view_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);


		actionBar.setCustomView(orderDetailViewActionBar, layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);

		// The custom view only has a parent once setCustomView has attached it, so this lookup
		// must come after that call.
		Toolbar parent = (Toolbar)orderDetailViewActionBar.getParent();

		// Remove the toolbar's default content insets around the custom view
		parent.setContentInsetsAbsolute(0,0);
	}

	private float getTotalAmount(){

		return 1.0f;
	}

	/**
	 * Sums quantity times price over all order lines, e.g. 2 × 3.50 plus 1 × 10.00 gives 17.00; an
	 * empty array gives 0.
	 */
	private float getItemAmount() {
		float ret = 0;
		ShopSDKOrderProductInfo[] orderItems = mCurrentOrderInfo.productInfoArray;
		for (ShopSDKOrderProductInfo info: orderItems){
			ret = ret + info.quantity * info.price;
		}

		return ret;
	}

	/**
	 * Adds up the quantity of each order line; for the quantities 2 and 1 it returns 3.
	 */
	private int getTotalItemQuantity() {
		int ret = 0;
		ShopSDKOrderProductInfo[] orderItems = mCurrentOrderInfo.productInfoArray;

		for (ShopSDKOrderProductInfo info: orderItems) {
			ret += info.quantity;
		}

		return ret;
	}

	/**
	 * Renders every section from mCurrentOrderInfo and runs again after a successful cancel, so
	 * each step must be safe to repeat: listeners are reassigned, the item list is cleared before
	 * rows are added, and the per-row arrays are reallocated.
	 */
	private void setUpViewComponents() {
		ShopSDKOrderProductInfo[] orderItems = mCurrentOrderInfo.productInfoArray;
		float itemAmount = 0;
		float totalAmount = 0;
		int totalQuantity = 0;
		for (ShopSDKOrderProductInfo info: orderItems){
			itemAmount = itemAmount + info.quantity * info.price;
			totalQuantity += info.quantity;
		}
		totalAmount = itemAmount + mCurrentOrderInfo.shippingPrice;


		mCancelOrderButton=(Button)findViewById(R.id.order_detail_view_cancel_button);
		mCancelOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelOrder();
			}
		});

		Button orderInquiryButton = (Button)findViewById(R.id.order_detail_view_order_inquiry);
		orderInquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderInquiry();
			}
		});

		// Must run after mCancelOrderButton is assigned, because it may hide that button.
		setUpOrderProgressingBar();


		//init order date
		TextView orderDate = (TextView)findViewById(R.id.order_detail_view_order_date);
		Date createTime = mCurrentOrderInfo.createTime;
		// The MEDIUM style follows the device locale, so the order of day, month and year and the
		// month spelling vary by locale.
		orderDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(createTime));

		TextView orderID = (TextView)findViewById(R.id.order_detail_view_order_id);
		orderID.setText(mCurrentOrderInfo.orderID);

		TextView orderTotal = (TextView)findViewById(R.id.order_detail_view_order_total_description);
		// Formats with the default locale, so the decimal separator may be a comma; for the
		// example above the text is "$22.00", a space, the store currency code, then " (3
		// item(s))".
		orderTotal.setText("$"+String.format(Locale.getDefault(), "%.2f", totalAmount)+" "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO
 				+" ("+totalQuantity+" item(s))");

		setUpShippingState();



		// Sized to the item count and indexed by row position; the image callbacks use the same
		// index as their tag.
		imageUrlArray = new String[orderItems.length];
		imageViewArray = new ImageView[orderItems.length];
		progressBarArray = new ProgressBar[orderItems.length];

		LinearLayout itemList=(LinearLayout)findViewById(R.id.order_detail_view_shipment_item_list);
		// Clears rows from an earlier render so that a redraw does not duplicate items.
		itemList.removeAllViews();
		for (int i = 0; i < orderItems.length; i++) {
			View view = createItemView(i, orderItems[i]);
			// Every row after the first gets the border background, separating it from the row
			// above.
			if (i > 0) {
				itemList.addView(view);
				view.setBackgroundResource(R.drawable.summary_view_item_border);
			} else {
				itemList.addView(view);
			}
		}


		//2.shipping part
		TextView orderName=(TextView)findViewById(R.id.order_detail_view_name);
		orderName.setText(mCurrentOrderInfo.addressInfo.name);

		TextView orderAddress=(TextView)findViewById(R.id.order_detail_view_address);
		TextView emailText = (TextView)findViewById(R.id.order_detail_view_email);
		TextView phoneText = (TextView)findViewById(R.id.order_detail_view_phone);

		// Street and city go on separate lines, state and zip are appended only when non-null and
		// non-empty, and country gets its own line; with an empty state and zip "12345" the text
		// is street, then "city, 12345", then the country, on three lines.
		String address = mCurrentOrderInfo.addressInfo.street+"\n"+mCurrentOrderInfo.addressInfo.city;

		if (mCurrentOrderInfo.addressInfo.state!=null&&mCurrentOrderInfo.addressInfo.state.length()>0) {
			address = address+", "+mCurrentOrderInfo.addressInfo.state;
		}


		if (mCurrentOrderInfo.addressInfo.zip!=null&&mCurrentOrderInfo.addressInfo.zip.length()>0) {
			address = address+", "+mCurrentOrderInfo.addressInfo.zip;
		}

		address = address+"\n"+mCurrentOrderInfo.addressInfo.country;

		orderAddress.setText(address);
		emailText.setText(mCurrentOrderInfo.addressInfo.email);
		phoneText.setText(mCurrentOrderInfo.addressInfo.phone);

		// The preferred-note title and its layout are always hidden on this screen.
		TextView preferNoteTitleTextView = (TextView)findViewById(R.id.idOrderDetailPerferNoteTitleTextView);
		preferNoteTitleTextView.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout)findViewById(R.id.idOrderDetailPerferNoteLayout);
		layout.setVisibility(View.GONE);


		//4.price part
		TextView subtotalPrice = (TextView)findViewById(R.id.order_detail_view_sub_total);
		TextView shippingPrice = (TextView)findViewById(R.id.order_detail_view_shipping);
		TextView orderTotalPrice = (TextView)findViewById(R.id.order_detail_view_order_total);

		TextView orderPayment = (TextView)findViewById(R.id.order_detail_view_order_payment);
		// Subtotal, shipping and total share one format: "$", two decimals in the default locale,
		// a space and the currency code. The total is subtotal plus shippingPrice.
		subtotalPrice.setText("$"+String.format(Locale.getDefault(), "%.2f", itemAmount)+" "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO);


		shippingPrice.setText("$"+String.format(Locale.getDefault(), "%.2f", mCurrentOrderInfo.shippingPrice) + " "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO);
		orderTotalPrice.setText("$"+String.format(Locale.getDefault(), "%.2f", totalAmount)+" "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO);

		// Credit card shows the card type, the "ending in" text and the stored card value; PayPal
		// shows a fixed string. Any other payment type leaves the view's text unchanged.
		if (mCurrentOrderInfo.paymentMethod == ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_CREDITCARD) {
			orderPayment.setText(mCurrentOrderInfo.creditCardType+" "+getResources().getText(R.string.order_detail_view_ending_in)+" "+mCurrentOrderInfo.creditCard);
		} else if (mCurrentOrderInfo.paymentMethod == ShopSDKPaymentType.SHOPSDK_SERVER_PAYMENT_PAYPAL) {
			orderPayment.setText(R.string.order_detail_pay_with_paypal);
		}
	}

	@Override
	public void onBackPressed(){
		finish();
	}

	/**
	 * Opens a chooser of apps that handle the message/rfc822 type, addressed to the store's
	 * inquiry email. The subject is the inquiry text followed directly by the order id, with no
	 * separator, and the CC and BCC lists are empty.
	 */
	private void orderInquiry() {
		String inquiryEmail = ServerCenter.getInstance(this).getStoreConfiguration().inquiryEmail;

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{inquiryEmail});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.order_detail_order_inquiry)+mCurrentOrderInfo.orderID);
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[]{});
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{});
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, getText(R.string.order_detail_choose_email_app)));
	}



	/**
	 * Fills the shipping and delivery text by order state. Only the in-process branch checks
	 * deliverDate for null; the shipped and refunded branches format shippedDate and deliverDate
	 * directly, so both must be set there. A state not listed leaves both views as laid out.
	 */
	private void setUpShippingState() {
		TextView shippingDate = (TextView)findViewById(R.id.order_detail_view_shipping_date);
		TextView deliverDate = (TextView)findViewById(R.id.order_detail_view_deliver_date);
		// Shipping dates use the full month name, a two-digit day and a four-digit year; delivery
		// dates add the full weekday name in front; both use the default locale.
		SimpleDateFormat shippingFormatter = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
		SimpleDateFormat deliveryFormatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());



		if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_RECEIVED) {
			shippingDate.setText(R.string.order_detail_not_yet_shipped);
			//show not available for a further processed summary date
			deliverDate.setText(R.string.order_detail_date_not_available);
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_INPROCESS) {
			shippingDate.setText(R.string.order_detail_not_yet_shipped);

			if (mCurrentOrderInfo.deliverDate != null) {
				deliverDate.setText(deliveryFormatter.format(mCurrentOrderInfo.deliverDate));
			} else {
				deliverDate.setText(R.string.order_detail_date_not_available);
			}
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_SHIPPED) {
			// Four cases, by whether postID and postName are empty: neither gives only the shipped
			// date, name only adds a carrier line, id only adds a tracking line, and both add
			// carrier then tracking. postID and postName must be non-null here, since compareTo is
			// called on them.
			if (mCurrentOrderInfo.postID.compareTo("") == 0) {
				if (mCurrentOrderInfo.postName.compareTo("") == 0) {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate);
					shippingDate.setText(text);
				} else {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate) + "\n" + getText(R.string.order_detail_shipped_carrier) + mCurrentOrderInfo.postName;
					shippingDate.setText(text);
				}
			} else {
				if (mCurrentOrderInfo.postName.compareTo("") == 0) {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate) + "\n" + getText(R.string.order_detail_shipped_tracking) + " " + mCurrentOrderInfo.postID;
					shippingDate.setText(text);
				} else {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate) + "\n" + getText(R.string.order_detail_shipped_carrier) + mCurrentOrderInfo.postName + "\n" + getText(R.string.order_detail_shipped_tracking) + " " + mCurrentOrderInfo.postID;
					shippingDate.setText(text);
				}
			}
			deliverDate.setText(deliveryFormatter.format(mCurrentOrderInfo.deliverDate));
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_CANCELLED) {
			shippingDate.setText(R.string.order_detail_cancelled);
			deliverDate.setText(R.string.order_detail_not_available);
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_REFUNDED) {
			// Same as the shipped case except when postID is set: then only the tracking line
			// follows the date, and postName is not shown even if present.
			if (mCurrentOrderInfo.postID.compareTo("") == 0) {
				if (mCurrentOrderInfo.postName.compareTo("") == 0) {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate);
					shippingDate.setText(text);
				} else {
					String text = getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate) + "\n" + getText(R.string.order_detail_shipped_carrier) + mCurrentOrderInfo.postName;
					shippingDate.setText(text);
				}
			} else {
				String text = getResources().getText(R.string.order_detail_shipped_on) + " " + shippingFormatter.format(mCurrentOrderInfo.shippedDate) + "\n" + getText(R.string.order_detail_shipped_tracking) + " " + mCurrentOrderInfo.postID;
				shippingDate.setText(text);
			}
			deliverDate.setText(deliveryFormatter.format(mCurrentOrderInfo.deliverDate));
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_REJECTED) {
			shippingDate.setText(R.string.order_detail_not_yet_shipped);
			deliverDate.setText(R.string.order_detail_not_available);
		}
	}

	/**
	 * Colours the three dots and two connecting lines by order state and sets the status text.
	 * Completed steps use the done circle and the actionbar_text colour; the rest use the not-done
	 * circle and the border colour. The cancel button is hidden in the in-process, shipped,
	 * cancelled, refunded and rejected states, and left as it is otherwise.
	 */
	private void setUpOrderProgressingBar() {
		View orderReceivedDot = findViewById(R.id.order_detail_view_receive_dot);
		View inProcessLine = findViewById(R.id.order_detail_view_inprocess_line);
		View inProcessDot = findViewById(R.id.order_detail_view_inprocess_dot);
		View shippedLine = findViewById(R.id.order_detail_view_shipped_line);
		View shippedDot = findViewById(R.id.order_detail_view_shipped_dot);
		TextView orderStateDescription = (TextView)findViewById(R.id.order_detail_view_state_description);
		// No locale is passed, so the default locale supplies the weekday and month names.
		SimpleDateFormat shippedFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

		if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_RECEIVED) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			orderStateDescription.setText(R.string.order_detail_status_message_received);

		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_INPROCESS) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.actionbar_text));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			orderStateDescription.setText(R.string.order_detail_status_message_inprocess);
			disableCancelOrderButton();
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_SHIPPED) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.actionbar_text));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.actionbar_text));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_cicle_done));
			// The shipped message is followed by shippedDate on a new line, so that date must be
			// set for shipped orders.
			orderStateDescription.setText(getText(R.string.order_detail_your_items_shipped)+"\n"+ shippedFormat.format(mCurrentOrderInfo.shippedDate));
			disableCancelOrderButton();
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_CANCELLED) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			orderStateDescription.setText(R.string.order_detail_status_message_cancelled);
			disableCancelOrderButton();
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_REFUNDED) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			// The refund message is also followed by shippedDate, so that date must be set for
			// refunded orders too.
			orderStateDescription.setText(getText(R.string.order_detail_refund_complete)+"\n"+ shippedFormat.format(mCurrentOrderInfo.shippedDate));
			disableCancelOrderButton();
		} else if (mCurrentOrderInfo.state == ShopSDKOrderStateType.SHOPSDK_SERVER_ORDERSTATE_REJECTED) {
			orderReceivedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			inProcessLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			inProcessDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			shippedLine.setBackgroundColor(getResources().getColor(R.color.details_view_border));
			shippedDot.setBackgroundDrawable(getResources().getDrawable(R.drawable.progressing_bar_circle_not_done));
			ShopSDKConfiguration configuration = ServerCenter.getInstance(this).getStoreConfiguration();
			// Rejected orders point the user to the store's inquiry email, followed by a period.
			orderStateDescription.setText(getText(R.string.order_detail_please_contact)+" "+configuration.inquiryEmail+".");
			disableCancelOrderButton();
		}
	}

	/**
	 * GONE also removes the button's layout space; nothing in this class makes it visible again.
	 */
	private void disableCancelOrderButton() {
		mCancelOrderButton.setVisibility(View.GONE);
	}

	/**
	 * Builds one item row. It looks up the product collection by the line's physical product id,
	 * then finds the matching variant inside it to read its attribute map. The map size picks the
	 * layout: null or empty uses layout 0, one entry uses layout 1, two or more use layout 2.
	 */
	private View createItemView(int index, ShopSDKOrderProductInfo itemDetails) {
		ShopSDKProductInfo collectionInfo = ServerCenter.getInstance(this).getCollectionInfoByPhyID(itemDetails.physicalProductID);
		ShopSDKPhyProductInfo phyProductInfo = null;


		if (collectionInfo != null) {
			for (ShopSDKPhyProductInfo ppi: collectionInfo.phyProductArray) {
				if (ppi.physicalProductID.equals(itemDetails.physicalProductID)) {
					phyProductInfo = ppi;
					break;
				}
			}
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView;
		HashMap<String, String> phyTypeDic = (phyProductInfo == null ? null : phyProductInfo.typeDic);
		if (phyTypeDic == null||(phyTypeDic!=null&&phyTypeDic.size()==0)) {
			itemView = inflater.inflate(R.layout.fragment_order_item_0, null, false );
		} else if (phyTypeDic!=null&&phyTypeDic.size()==1) {
			itemView = inflater.inflate(R.layout.fragment_order_item_1, null, false);
			TextView productType = (TextView)itemView.findViewById(R.id.product_description_row_product_type_1);
			String type = null;
			// The map holds exactly one entry on this branch, so the loop yields a single "key:
			// value" string.
			for (Map.Entry<String, String> pair : phyTypeDic.entrySet()) {
				if (type == null) {
					type = pair.getKey() + ": " + pair.getValue();
				} else {
					type = pair.getKey() + ": " + pair.getValue() + " / " + type;
				}
			}
			productType.setText(type);
		} else {
			itemView = inflater.inflate(R.layout.fragment_order_item_2, null, false);
			TextView productType1 = (TextView)itemView.findViewById(R.id.product_description_row_product_type_1);
			TextView productType2 = (TextView)itemView.findViewById(R.id.product_description_row_product_type_2);
			String type1 = null;
			String type2 = null;
			// Entries alternate between the two rows by iteration index, and each new one is
			// prepended. With entries e0, e1, e2 in iteration order, row 1 shows "e2 / e0" and row
			// 2 shows "e1"; HashMap order is unspecified, so which attribute lands in which row
			// can vary.
			int i = 0;
			for (Map.Entry<String, String> pair : phyTypeDic.entrySet()) {
				if (i%2==0) {
					if (type1 == null) {
						type1 = pair.getKey() + ": " + pair.getValue();
					} else {
						type1 = pair.getKey() + ": " + pair.getValue() + " / " + type1;
					}
				} else {
					if (type2 == null) {
						type2 = pair.getKey() + ": " + pair.getValue();
					} else {
						type2 = pair.getKey() + ": " + pair.getValue() + " / " + type2;
					}
				}

				i++;
			}
			productType1.setText(type1);
			productType2.setText(type2);
		}

		TextView productQuantity = (TextView)itemView.findViewById(R.id.product_description_row_product_quantity);
		productQuantity.setText(getText(R.string.item_info_qty)+" "+itemDetails.quantity);

		// With a known collection, the name and price come from the catalog entry rather than the
		// order line, and the first image URL is requested, so imageArray must hold at least one
		// element.
		if (collectionInfo!= null) {
			TextView productName = (TextView) itemView.findViewById(R.id.product_description_row_product_name);
			productName.setText(collectionInfo.name);

			TextView productPrice = (TextView) itemView.findViewById(R.id.product_description_row_product_price);
			productPrice.setText("$"+String.format(Locale.getDefault(), "%.2f", collectionInfo.price)+" "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO);

			imageUrlArray[index] = collectionInfo.imageArray[0];
			progressBarArray[index] = (ProgressBar) itemView.findViewById(R.id.product_description_row_progress_bar);
			imageViewArray[index] = (ImageView) itemView.findViewById(R.id.product_description_row_icon);
			ProgressBar progressBar = progressBarArray[index];
			ImageView productIcon = imageViewArray[index];
			// The spinner stays visible and the icon hidden until receiveImage swaps them for this
			// index.
			progressBar.setVisibility(ProgressBar.VISIBLE);
			productIcon.setVisibility(ImageView.GONE);
			// The row index is passed as the tag and comes back in the delegate callbacks to
			// select this row's views.
			ServerCenter.getInstance(OrderDetailActivity.this).downloadImage(OrderDetailActivity.this, collectionInfo.imageArray[0], index, false);
			return itemView;
		} else {
			// Products not found in the catalog get a fixed row height of 300 pixels, a
			// placeholder name and an empty image URL.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					300);
			itemView.setLayoutParams(params);

			TextView productName = (TextView) itemView.findViewById(R.id.product_description_row_product_name);
			productName.setText(R.string.order_detail_product_name);

			TextView productPrice = (TextView) itemView.findViewById(R.id.product_description_row_product_price);
			// Shows the line's price divided by its quantity; for example, a price of 20.00 with
			// quantity 4 shows 5.00.
			productPrice.setText("$"+String.format(Locale.getDefault(), "%.2f", itemDetails.price/itemDetails.quantity)+" "+ServerCenter.getInstance(OrderDetailActivity.this).getStoreInfo().currencyISO);

			imageUrlArray[index] = "";
			progressBarArray[index] = (ProgressBar) itemView.findViewById(R.id.product_description_row_progress_bar);
			imageViewArray[index] = (ImageView) itemView.findViewById(R.id.product_description_row_icon);
			ProgressBar progressBar = progressBarArray[index];
			ImageView productIcon = imageViewArray[index];
			// A transparent image is set and no download is started, so the progress bar is hidden
			// at once.
			productIcon.setImageResource(android.R.color.transparent);
			progressBar.setVisibility(ProgressBar.GONE);
			productIcon.setVisibility(ImageView.VISIBLE);
			return itemView;
		}
	}

	@Override
	public void receiveImage(Bitmap image, String imageUrl, boolean isImmediately, int tag) {
		progressBarArray[tag].setVisibility(ProgressBar.GONE);
		imageViewArray[tag].setImageBitmap(image);
		imageViewArray[tag].setVisibility(ImageView.VISIBLE);
	}

	@Override
	public void updateProgress(int progress, String imageUrl, int tag){
		progressBarArray[tag].setProgress(progress);
	}

	/**
	 * Asks for confirmation first: the "no" button only dismisses, and only the positive button
	 * sends the cancel request.
	 */
	private void onCancelOrder(){
		new AlertDialog.Builder(this)
				.setTitle(R.string.order_detail_dialog_title_order_cancel)
				.setMessage(R.string.order_detail_dialog_message_order_cancel)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(R.string.order_detail_button_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelOrder();
					}
				})
				.show();
	}

	/**
	 * The overlay is added before the request so that it is already showing when the result
	 * broadcast arrives and the receiver removes it.
	 */
	private void cancelOrder() {
		showProcessingView(true);
		ServerCenter.getInstance(this).cancelOrder(mCurrentOrderInfo.orderID);
	}

	/**
	 * The order on screen, taken from ServerCenter's history in onCreate; its state is changed
	 * locally after a successful cancel.
	 */
	private ShopSDKHistoryOrderInfo mCurrentOrderInfo;
	/**
	 * Created lazily by showProcessingView and reused across cancel attempts.
	 */
	private ProcessingView mProcessingView;
	private int position;
	/**
	 * Image URL per row; an empty string marks a row with no catalog entry.
	 */
	private String[] imageUrlArray;
	/**
	 * Per-row views indexed like the order's product array, so the image callbacks can find them
	 * by tag.
	 */
	private ImageView[] imageViewArray;
	private ProgressBar[] progressBarArray;
	/**
	 * Obtained in onCreate; onResume and onPause use it to register and unregister the cancel
	 * receiver.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Assigned in setUpViewComponents and hidden by disableCancelOrderButton for the states listed
	 * in setUpOrderProgressingBar.
	 */
	private Button mCancelOrderButton;

}
