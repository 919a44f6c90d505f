/*
 * Lets the user type a delivery note and choose daytime or evening delivery for the current order.
 * The form is filled from the notes info held by the server center's order cart, and done writes a
 * new notes object back to the cart, replacing the old one. Toggling the daytime button also
 * writes the new time straight into the cart's existing notes object, when one exists, before done
 * is pressed. Cancel only hides the keyboard and tells the host, so typed text is not saved on
 * that path.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKPurchaseOrderInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

public class DeliveryNotesFragment extends Fragment {

    /*
        UI View variable
     */
    private RadioButton mDaytimeRadioButton;
    private EditText mMessageEditText;


    /*
        Internal variable
     */
    public interface OnCloseClickListener {
        void onClick(View view);

        void onDoneClick(View view);
    }

    private OnCloseClickListener mOnCloseClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        View rootView = inflater
                .inflate(R.layout.fragment_delivery_note, container, false);

        // Set up all info at start
        mMessageEditText = (EditText) rootView.findViewById(R.id.idNotesMessageEditText);
        mDaytimeRadioButton = (RadioButton) rootView.findViewById(R.id.idNotesDaytimeRadioButton);

        // Event listener
        mDaytimeRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int type = ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME;
                if ( isChecked ) {
                    type = ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME;
                } else {
                    type = ShopSDKPurchaseOrderInfo.DELIVERY_EVENING;
                }
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                if ( orderCart.getNotesInfo() != null ) {
                    orderCart.getNotesInfo().deliveryTimeType = type;
                }
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.idNotesCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllKeyboards();
                if (mOnCloseClickListener != null) {
                    mOnCloseClickListener.onClick(v);
                }
            }
        });

        Button doneButton = (Button) rootView.findViewById(R.id.idNotesDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // done returns true on every path, so each tap saves the notes and then notifies
                // the listener.
                if (done() == true ) {
                    if ( mOnCloseClickListener != null ) {
                        mOnCloseClickListener.onDoneClick(v);
                    }
                }
            }
        });

        // Tapping the form's background dismisses the soft keyboard.
        View viewFragmentInfo = rootView.findViewById(R.id.idNotesInfoFragment);
        viewFragmentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllKeyboards();
            }
        });

        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        ShopSDKPurchaseOrderInfo.DeliveryNotesInfo info = orderCart.getNotesInfo();

        // With no saved notes the form defaults to daytime and an empty message. The
        // checked-change listener is attached above, so setChecked can fire it; when info exists
        // it only writes the same time type back.
        if ( info == null ) {
            mDaytimeRadioButton.setChecked(true);
            mMessageEditText.setText("");
        } else {
            mMessageEditText.setText(info.deliveryNotes);
            mDaytimeRadioButton.setChecked(info.deliveryTimeType == ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME);
        }

        return rootView;
    }

    /**
     * Uses the message field's window token, so the view must already be created.
     */
    private void hideAllKeyboards() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        mOnCloseClickListener = listener;
    }

    /**
     * Public so a host can save without the button. It builds a fresh DeliveryNotesInfo instead of
     * editing the cart's one, so both fields always come from the widgets; for example, the
     * message "Leave at door" with daytime unchecked is stored with DELIVERY_EVENING.
     */
    public boolean done() {
        hideAllKeyboards();

        // Create a new instance to store delivery notes info
        ShopSDKPurchaseOrderInfo.DeliveryNotesInfo info = new ShopSDKPurchaseOrderInfo.DeliveryNotesInfo();
        info.deliveryNotes = mMessageEditText.getText().toString();

        // Delivery time type: 1 for daytime, 2 otherwise
        info.deliveryTimeType = ( mDaytimeRadioButton.isChecked() ? ShopSDKPurchaseOrderInfo.DELIVERY_DAYTIME : ShopSDKPurchaseOrderInfo.DELIVERY_EVENING );

        // Save to order cart
        OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
        orderCart.setNotesInfo(info);

        return true;
    }
}
