/*
 * Shows the cart's subtotal, shipping and total. When the view is created it reads them from the
 * shared ServerCenter's OrderCart and store configuration. updateAmount later replaces them with
 * figures from the caller and adds the store's currency code. The close button reports to an
 * optional listener. updateAmount needs onCreateView to have run, since the text views are
 * assigned there.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.Locale;

public class OrderPriceFragment extends Fragment {
    /**
     * Single callback, fired by the cancel button with the clicked view.
     */
    public interface OnCloseClickListener {
        void onClick(View inView);
    }

    private TextView mSubTotalTextView;
    private TextView mShippingTextView;
    private TextView mTotalTextView;
    private OnCloseClickListener mOnCloseClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_price, container, false);

        //get shopping cart info
        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        ShopSDKConfiguration configuration = ServerCenter.getInstance(getActivity()).getStoreConfiguration();

        //create textview
        mSubTotalTextView = (TextView) view.findViewById(R.id.idOrderPriceSubtotalTextView);
        // The first texts have only the "$" prefix; updateAmount adds the currency code after the
        // amount.
        mSubTotalTextView.setText(String.format(Locale.getDefault(),"$%.2f", orderCart.getItemAmount()));

        mShippingTextView = (TextView) view.findViewById(R.id.idOrderPriceShippingTextView);
        // Shipping and total depend on the store configuration given to the cart; the subtotal
        // doesn't.
        mShippingTextView.setText(String.format(Locale.getDefault(),"$%.2f", orderCart.getShippingAmount(configuration)));

        mTotalTextView = (TextView) view.findViewById(R.id.idOrderPriceTotalTextView);
        mTotalTextView.setText(String.format(Locale.getDefault(),"$%.2f", orderCart.getTotalAmount(configuration)));

        //create the finish button
        Button cancelButton = (Button) view.findViewById(R.id.idOrderPriceCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCloseClickListener != null) {
                    mOnCloseClickListener.onClick(view);
                }
            }
        });


        return view;
    }

    /**
     * Arguments come as total, shipping, items, the reverse of the text order; e.g. (27.5, 5,
     * 22.5) with code "EUR" sets "$22.50 EUR", "$5.00 EUR", "$27.50 EUR".
     */
    public void updateAmount(float total, float shippingFee, float itemPrice)
    {
        mSubTotalTextView.setText(String.format(Locale.getDefault(),"$%.2f %s", itemPrice, ServerCenter.getInstance(getActivity()).getStoreInfo().currencyISO));
        mShippingTextView.setText(String.format(Locale.getDefault(),"$%.2f %s", shippingFee, ServerCenter.getInstance(getActivity()).getStoreInfo().currencyISO));
        mTotalTextView.setText(String.format(Locale.getDefault(),"$%.2f %s", total, ServerCenter.getInstance(getActivity()).getStoreInfo().currencyISO));
    }

    /**
     * Optional; with no listener set, the cancel button does nothing.
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        mOnCloseClickListener = listener;
    }
}
