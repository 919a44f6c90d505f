/*
 * Shows the user's past orders in a list and reads the order array from the shared ServerCenter
 * every time instead of keeping a copy. Tapping a row opens OrderDetailActivity for that order's
 * id, and the cancel button reports to an optional close listener. After the history changes, the
 * host calls updateDisplayItem: the first call creates the adapter, and later calls resize its
 * per-row arrays and redraw. Each row's thumbnail downloads asynchronously, tagged with the row
 * position. The adapter receives the results and drops any meant for a row that was reset or
 * reused.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKHistoryOrderInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.UI.OrderDetailActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderHistoryFragment extends Fragment {
    /**
     * Single callback, fired by the cancel button with the clicked view.
     */
    public interface OnItemClickListener {
        void onCloseClick(View inView);
    }

    private OnItemClickListener mOnItemClickListener;

    private ListView mOrderListView;
    private HistoryViewArrayAdapter mOrderListViewAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);

        mOrderListView = (ListView) view.findViewById(R.id.idHistoryItemListView);
        mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopSDKHistoryOrderInfo[] orderInfoArray = ServerCenter.getInstance(getActivity()).getHistoryOrder();
                // The position is checked against the live array because the history may have
                // changed since the list was drawn.
                if (orderInfoArray != null && orderInfoArray.length > position) {
                    //to order information page
                    Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                    intent.putExtra("order_id", orderInfoArray[position].orderID);

                    startActivity(intent);
                }
            }
        });

        //create the finish button
        Button cancelButton = (Button) view.findViewById(R.id.idHistoryFragmentCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCloseClick(view);
                }
            }
        });


        return view;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void updateDisplayItem()
    {
        // Needs onCreateView to have run, since mOrderListView is set there; later calls go
        // through the adapter's notifyDataSetChanged, which also resizes its arrays.
        if (mOrderListViewAdapter == null) {
            mOrderListViewAdapter = new HistoryViewArrayAdapter(getActivity());
            mOrderListView.setAdapter(mOrderListViewAdapter);
        }
        else {
            mOrderListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps one icon, progress bar and image URL per list position, indexed by position. getView
     * fills these arrays and the download callbacks read them.
     */
    private class HistoryViewArrayAdapter extends BaseAdapter implements ServerCenter.ReceiveImageDelegate
    {
        private ImageView[]  mIconArray;        // the original ImageView is transparent and show icon image when downloaded image by tag;
        private String[]     mImageUrlArray;
        private ProgressBar[] mProgressBarArray;
        private Context mContext;

        public HistoryViewArrayAdapter(Context context)
        {
            mContext = context;
            resetArray();
        }

        /**
         * Replaces all three arrays with new ones sized to the current order count (zero when the
         * history is null or empty); e.g. 3 orders give three arrays of length 3, every slot null
         * until getView fills it.
         */
        private void resetArray()
        {
            ShopSDKHistoryOrderInfo[] orderInfoArray = ServerCenter.getInstance(mContext).getHistoryOrder();
            if (orderInfoArray == null || orderInfoArray.length == 0) {
                mIconArray = new ImageView[0];
                mProgressBarArray = new ProgressBar[0];
                mImageUrlArray = new String[0];
            }
            else {
                int len = orderInfoArray.length;
                mIconArray = new ImageView[len];
                mProgressBarArray = new ProgressBar[len];
                mImageUrlArray = new String[len];
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The reset has to come before the redraw, so rows drawn for a new count index into
            // arrays of the right length.
            resetArray();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            ShopSDKHistoryOrderInfo[] orderInfoArray = ServerCenter.getInstance(mContext).getHistoryOrder();
            // A null history counts as zero rows.
            return (orderInfoArray == null ? 0 : orderInfoArray.length);
        }

        @Override
        public Object getItem(int position) {
            ShopSDKHistoryOrderInfo[] orderInfoArray = ServerCenter.getInstance(mContext).getHistoryOrder();

            return orderInfoArray[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        /**
         * Total is the shipping price plus the sum of price × quantity; e.g. shipping 5, items 2 ×
         * 3.50 and 1 × 10 give 5 + 7 + 10 = 22.0.
         */
        private float getOrderTotalPrice(ShopSDKHistoryOrderInfo orderInfo)
        {
            float ret = orderInfo.shippingPrice;

            for (ShopSDKOrderProductInfo opi : orderInfo.productInfoArray) {
                ret += ((opi.price) * opi.quantity);
            }

            return ret;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fragment_history_item, parent, false);
            }

            ShopSDKHistoryOrderInfo[] orderInfoArray = ServerCenter.getInstance(mContext).getHistoryOrder();
            ShopSDKHistoryOrderInfo orderInfo = orderInfoArray[position];
            // The row's name and thumbnail come from the order's first product, looked up by
            // physical product id; a null result takes the generic branch below.
            ShopSDKProductInfo collectionInfo = ServerCenter.getInstance(mContext).getCollectionInfoByPhyID(orderInfoArray[position].productInfoArray[0].physicalProductID);

            //format order price
            TextView order_price = (TextView) convertView.findViewById(R.id.history_view_row_order_price);
            // The "$" is literal and the currency code follows the amount, e.g. 22.0 with code
            // "EUR" gives "$ 22.00 EUR"; the default locale picks the decimal separator.
            order_price.setText(String.format(Locale.getDefault(), "$ %.2f %s", getOrderTotalPrice(orderInfo), ServerCenter.getInstance(mContext).getStoreInfo().currencyISO));

            //format order date
            Date orderDate = orderInfo.createTime;
            // Medium-length date style in the device's default locale.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

            TextView order_date = (TextView) convertView.findViewById(R.id.history_view_row_order_time);
            String dateText = OrderHistoryFragment.this.getString(R.string.order_detail_view_order_date) + " " + df.format(orderDate);
            order_date.setText(dateText);

            //format order status
            TextView order_status = (TextView) convertView.findViewById(R.id.history_view_row_order_status);
            // If no case matches, state stays empty and the row shows only the status label.
            String state = "";
            switch (orderInfo.state)
            {
                case SHOPSDK_SERVER_ORDERSTATE_RECEIVED:
                    //receive new order
                    state = getString(R.string.order_status_received);
                    break;

                case SHOPSDK_SERVER_ORDERSTATE_INPROCESS:
                    //the order in processed
                    state = getString(R.string.order_status_inprocessed);
                    break;

                case SHOPSDK_SERVER_ORDERSTATE_SHIPPED:
                    //the order in shipped
                    state = getString(R.string.order_status_shipped);
                    break;

                case SHOPSDK_SERVER_ORDERSTATE_CANCELLED:
                    //the order in cancelled
                    state = getString(R.string.order_status_cancelled);
                    break;

                case SHOPSDK_SERVER_ORDERSTATE_REFUNDED:
                    state = getString(R.string.order_status_refunded);
                    break;

                case SHOPSDK_SERVER_ORDERSTATE_REJECTED:
                    state = getString(R.string.order_status_rejected);
                    break;
            }
            String statusText = getString(R.string.history_order_status) + " " + state;
            order_status.setText(statusText);

            //format order icon
            //currently not consider the other product
            convertView.findViewById(R.id.history_view_row_icon).setTag(position); // the order this row shows now
            // With product info, the spinner shows and the icon hides until receiveImage swaps
            // them; the tag set just above is what isShownAt compares later.
            if (collectionInfo != null) {
                mImageUrlArray[position] = collectionInfo.imageArray[0];

                //icon data
                TextView order_name = (TextView) convertView.findViewById(R.id.history_view_row_order_name);
                order_name.setText(collectionInfo.name);

                mIconArray[position] = (ImageView) convertView.findViewById(R.id.history_view_row_icon);
                mProgressBarArray[position] = (ProgressBar) convertView.findViewById(R.id.history_view_row_progress_bar);
                mProgressBarArray[position].setVisibility(View.VISIBLE);
                mIconArray[position].setVisibility(View.GONE);
                // This adapter is the delegate, and the row position is the tag that comes back in
                // receiveImage and updateProgress.
                ServerCenter.getInstance(mContext).downloadImage(this, mImageUrlArray[position], position, false);
            }
            else {
                // Without product info, no download starts: the row shows the generic order name
                // and a transparent icon, with no spinner.
                mImageUrlArray[position] = "";
                TextView order_name = (TextView) convertView.findViewById(R.id.history_view_row_order_name);
                order_name.setText(R.string.order);
                mIconArray[position] = (ImageView) convertView.findViewById(R.id.history_view_row_icon);
                mIconArray[position].setImageResource(android.R.color.transparent);
                mProgressBarArray[position] = (ProgressBar) convertView.findViewById(R.id.history_view_row_progress_bar);
                mProgressBarArray[position].setVisibility(View.GONE);

                mIconArray[position].setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void receiveImage(Bitmap image, String imageUrl, boolean isImmediately, int tag) {
            // A bitmap for a row that no longer shows this position is dropped.
            if (isShownAt(tag)) {
                mIconArray[tag].setImageBitmap(image);
                mIconArray[tag].setVisibility(View.VISIBLE);
                mProgressBarArray[tag].setVisibility(View.GONE);
            }
        }

        @Override
        public void updateProgress(int progress, String imageUrl, int tag) {
            if (isShownAt(tag)) {
                // Progress is filtered the same way, so a reused row's bar isn't moved by an older
                // download.
                mProgressBarArray[tag].setProgress(progress);
            }
        }

        // whether a row still shows the order at this position: the list is reset on changes and reuses rows
        private boolean isShownAt(int position) {
            // The length check covers arrays that shrank in a reset, and the null check covers
            // slots not yet filled since one. The tag check covers reused views: an icon filled at
            // position 2 and reused for 7 gets tag 7, so a late callback with tag 2 is ignored.
            return position < mIconArray.length && mIconArray[position] != null && mIconArray[position].getTag().equals(position);
        }

    }
}
