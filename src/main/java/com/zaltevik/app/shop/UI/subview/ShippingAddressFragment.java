/*
 * Collects a shipping address in a form, pre-fills it, checks it and saves it into the shared
 * order cart. fillPreviousData loads the country list and fills the fields from the cart's saved
 * address, else from the first history order, else only the country from the store configuration;
 * it must run after onCreateView because it writes into the views. Outside one package name, the
 * country is picked through the nested CountryPicker dialog, which is added when the country field
 * gains focus and hands its index back through its dismiss listener. The Next button runs next(),
 * which stores the address in the cart, and only then is the host listener notified. For that one
 * package name the country is fixed and the state and zip fields are hidden.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKAddressInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKConfiguration;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCountryInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKHistoryOrderInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

public class ShippingAddressFragment extends Fragment {
    /**
     * Dialog that shows country names in a NumberPicker and keeps the picked index. setCountryName
     * must be called before the dialog view is created, because onCreateView reads the array
     * length; the owner reads the result through getCountrySelectedIndex from its dismiss
     * listener.
     */
    public static class CountryPicker extends DialogFragment {
        private NumberPicker mCountryPicker;
        private String[] mCountryName;
        /**
         * Index into mCountryName; it starts at the value passed to setCountryName and follows
         * each wheel change.
         */
        private int mSelectedIndex;

        interface OnDismissListener {
            void onClose();
        }
        private OnDismissListener mDismissListener;
        public void setOnDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
        }
        public void setCountryName(String[] countryName, int selectedIndex) {
            mCountryName = countryName;
            mSelectedIndex = selectedIndex;
        }
        public int getCountrySelectedIndex() {
            return mSelectedIndex;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Drops the title bar and lets a tap outside the dialog dismiss it.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_shipping_address_country_picker, null);
            mCountryPicker = (NumberPicker) view.findViewById(R.id.shipping_address_view_country_picker);
            // Picker values are array indices, so with three names the range is 0 to 2 and the
            // displayed strings replace the numbers.
            mCountryPicker.setMinValue(0);
            mCountryPicker.setMaxValue(mCountryName.length-1);
            mCountryPicker.setDisplayedValues(mCountryName);
            // Starts on the preselected country; the owner clamps a missing match to 0 before
            // passing it in.
            mCountryPicker.setValue(mSelectedIndex);
            mCountryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mSelectedIndex = newVal;
                }
            });
            return view;
        }

        @Override
        public void onPause() {
            // Reporting on pause means the index is handed back when the dialog fragment is
            // dismissed or removed.
            if (mDismissListener != null) {
                mDismissListener.onClose();
            }
            super.onPause();
        }
    }

    private EditText mNameEditText;
    private EditText mStreetEditText;
    private EditText mCityEditText;
    private EditText mStateEditText;
    private EditText mZipEditText;
    private EditText mCountryEditText;
    private EditText mPhoneEditText;
    private EditText mEmailEditText;
    private TextView mTipTextView;

    /**
     * Country names in the order of the server country list; null until fillPreviousData gets that
     * list, which also keeps that method from filling the form twice.
     */
    private String[] mCountryNameArray;
    /**
     * Created only in the picker branch of onCreateView; it stays null for the fixed-country
     * package.
     */
    private CountryPicker mCountryPickerDialog;

    private OnButtonClickListener mOnButtonClickListener;
    public interface OnButtonClickListener {
        void onCloseClick(View aView);
        void onNextClick(View aView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shipping_address, container, false);
        mNameEditText = (EditText)view.findViewById(R.id.idShippingAddressNameEditText);
        mStreetEditText = (EditText)view.findViewById(R.id.idShippingAddressStreetEditText);
        mCityEditText = (EditText)view.findViewById(R.id.idShippingAddressCityEditText);
        mStateEditText = (EditText)view.findViewById(R.id.idShippingAddressStateEditText);
        mZipEditText = (EditText)view.findViewById(R.id.idShippingAddressZipEditText);
        mCountryEditText = (EditText)view.findViewById(R.id.idShippingAddressCountryEditText);
        mPhoneEditText = (EditText)view.findViewById(R.id.idShippingAddressPhoneEditText);
        mEmailEditText = (EditText)view.findViewById(R.id.idShippingAddressEmailEditText);
        mTipTextView = (TextView)view.findViewById(R.id.idShippingAddressTipTextView);
        // The country field stays disabled until fillPreviousData has handed the names to the
        // picker, so focusing it cannot open a picker with no names.
        mCountryEditText.setEnabled(false);
        // For this package the form has no state, zip or country choice: the country is fixed and
        // the street and city fields take the two address-line hints.
        if(getActivity().getPackageName().equals("com.zaltevik.app.fm.grocery")) {
            mStateEditText.setVisibility(View.GONE);
            mZipEditText.setVisibility(View.GONE);
            mCountryEditText.setEnabled(false);
            mCountryEditText.setClickable(false);
            // The country field cannot be edited here, so any focus it gets is passed on to the
            // next view to the right.
            mCountryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        TextView nextView = (TextView)mCountryEditText.focusSearch(View.FOCUS_RIGHT);
                        nextView.requestFocus();
                    }
                }
            });
            mStreetEditText.setHint(R.string.shipping_hint_address1);
            mCityEditText.setHint(R.string.shipping_hint_address2);
        } else {
            mCountryPickerDialog = new CountryPicker();
            mCountryPickerDialog.setOnDismissListener(new CountryPicker.OnDismissListener() {
                @Override
                public void onClose() {
                    // clearFocus makes the country field lose focus, whose listener removes the
                    // dialog; the picked name is then written into the field.
                    mCountryEditText.clearFocus();
                    mCountryEditText.setText(mCountryNameArray[mCountryPickerDialog.getCountrySelectedIndex()]);
                }
            });

            // TYPE_NULL keeps the soft keyboard from opening; gaining focus opens the picker and
            // losing it removes the picker.
            mCountryEditText.setInputType(InputType.TYPE_NULL);
            mCountryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus){
                    showCountryPickerDialog(hasFocus);
                }
            });
        }
        Button cancelButton = (Button)view.findViewById(R.id.idShippingAddressCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the host handles closing.
                hideAllKeyboards();
                if(mOnButtonClickListener != null) {
                    mOnButtonClickListener.onCloseClick(view);
                }
            }
        });
        mCountryEditText.setEnabled(false);
        Button nextButton = (Button)view.findViewById(R.id.idShippingAddressNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host hears of Next only when next() has checked and saved the address.
                if(next()) {
                    if (mOnButtonClickListener != null) {
                        mOnButtonClickListener.onNextClick(view);
                    }
                }
            }
        });
        // A tap on the form background hides the keyboard.
        view.findViewById(R.id.idShippingAddressFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllKeyboards();
            }
        });

        return view;
    }

    /**
     * Linear search for the first exact, case-sensitive match; with names A, B, C a lookup of B
     * returns 1, and a name not in the list, a null name or no list yet gives -1.
     */
    private int getCountryIndexByName(String countryName) {
        if(mCountryNameArray != null) {
            int i = 0;
            for (String name : mCountryNameArray) {
                if(name.equals(countryName)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }
    /**
     * Pre-fills the form once; it does nothing until the server returns a country list, so an
     * early call can be repeated later. The source order is the cart's address, then the first
     * history order, then only a default country.
     */
    public void fillPreviousData() {
        if(mCountryNameArray == null) {

            ShopSDKCountryInfo[]countryInfoArray = ServerCenter.getInstance(getActivity()).getAllCountryArray();
            if(countryInfoArray != null) {
                mCountryNameArray = new String[countryInfoArray.length];
                for(int i = 0; i < countryInfoArray.length; i++) {
                    mCountryNameArray[i] = countryInfoArray[i].name;
                }
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                int countryIndex;
                ShopSDKAddressInfo address = orderCart.getAddress();
                if (address != null) {
                    mNameEditText.setText(address.name);
                    mStreetEditText.setText(address.street);
                    mCityEditText.setText(address.city);
                    mStateEditText.setText(address.state);
                    mZipEditText.setText(address.zip);
                    mPhoneEditText.setText(address.phone);
                    mEmailEditText.setText(address.email);
                    mCountryEditText.setText(address.country);
                    // A saved country not in the current list gives -1, which is reset to 0 below
                    // for the picker.
                    countryIndex = getCountryIndexByName(address.country);
                } else {
                    ShopSDKHistoryOrderInfo[] historyOrder = ServerCenter.getInstance(getActivity()).getHistoryOrder();
                    if (historyOrder == null || historyOrder.length <= 0) {
                        ShopSDKConfiguration configuration = ServerCenter.getInstance(getActivity()).getStoreConfiguration();
                        if (configuration == null) {
                            countryIndex = -1;
                        } else {
                            // ipCountryID is treated as one-based while the array is zero-based,
                            // so an ID of 3 selects index 2; a missing configuration gives -1 and
                            // falls back to the first name.
                            countryIndex = configuration.ipCountryID - 1;
                        }
                        if(getActivity().getPackageName().equals("com.zaltevik.app.fm.grocery")) {
                            mCountryEditText.setText("Hong Kong");
                        } else if (countryIndex >= 0){
                            mCountryEditText.setText(mCountryNameArray[countryIndex]);
                        } else {
                            mCountryEditText.setText(mCountryNameArray[0]);
                        }
                    } else {
                        // Element 0 of the history is taken as the last order.
                        ShopSDKHistoryOrderInfo lastOrder = historyOrder[0];
                        mNameEditText.setText(lastOrder.addressInfo.name);
                        mStreetEditText.setText(lastOrder.addressInfo.street);
                        mCityEditText.setText(lastOrder.addressInfo.city);
                        mStateEditText.setText(lastOrder.addressInfo.state);
                        mZipEditText.setText(lastOrder.addressInfo.zip);
                        mPhoneEditText.setText(lastOrder.addressInfo.phone);
                        mEmailEditText.setText(lastOrder.addressInfo.email);
                        mCountryEditText.setText(lastOrder.addressInfo.country);
                        countryIndex = getCountryIndexByName(lastOrder.addressInfo.country);
                    }
                }
                // Only the picker build needs an index; the field is enabled here, once the picker
                // has its names.
                if(!getActivity().getPackageName().equals("com.zaltevik.app.fm.grocery")) {
                    if(countryIndex < 0) {
                        countryIndex = 0;
                    }
                    mCountryPickerDialog.setCountryName(mCountryNameArray, countryIndex);
                    mCountryEditText.setEnabled(true);
                }
            }
        }
    }
    /**
     * Checks every required field rather than stopping at the first gap, so each empty one shows
     * its error at once; the error text goes into the hint, which shows because the field is
     * empty. Returns true only after the address has been written to the cart.
     */
    private boolean next() {
        String city;
        String country;
        boolean isAllFillIn = true;
        // compareTo("") == 0 holds only for an empty string, so a field holding only spaces counts
        // as filled.
        if(mNameEditText.getText().toString().compareTo("") == 0) {
            isAllFillIn = false;
            mNameEditText.setHint(R.string.shipping_error_name);
            mNameEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
        }
        if(mEmailEditText.getText().toString().compareTo("") == 0) {
            isAllFillIn = false;
            mEmailEditText.setHint(R.string.shipping_error_email);
            mEmailEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
        }
        if(mPhoneEditText.getText().toString().compareTo("") == 0) {
            isAllFillIn = false;
            mPhoneEditText.setHint(R.string.shipping_error_phone);
            mPhoneEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
        }
        if(getActivity().getPackageName().equals("com.zaltevik.app.fm.grocery")) {
            // Here the country is the fixed name and the city is taken as typed, possibly empty;
            // among the address lines only the street is required.
            country = "Hong Kong";
            city = mCityEditText.getText().toString();
            if(mStreetEditText.getText().toString().compareTo("") == 0) {
                isAllFillIn = false;
                mStreetEditText.setHint(R.string.shipping_error_address1);
                mStreetEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
            }
        } else {
            if(mStreetEditText.getText().toString().compareTo("") == 0) {
                isAllFillIn = false;
                mStreetEditText.setHint(R.string.shipping_error_street);
                mStreetEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
            }
            if(mCountryEditText.getText().toString().compareTo("") == 0) {
                isAllFillIn = false;
                mCountryEditText.setHint(R.string.shipping_error_country);
                mCountryEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
            }
            if(mCityEditText.getText().toString().compareTo("") == 0) {
                isAllFillIn = false;
                mCityEditText.setHint(R.string.shipping_error_city);
                mCityEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
            }

            country = mCountryEditText.getText().toString();
            city = mCityEditText.getText().toString();
        }

        // The email format is checked only when nothing is missing, so only one of the two tips
        // shows at a time.
        if (!isAllFillIn) {
            mTipTextView.setText(R.string.shipping_error_please_fill);
            mTipTextView.setVisibility(View.VISIBLE);
        } else {
            // Check if the email address is valid
            boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText().toString()).matches();
            if (!isValidEmail) {
                mTipTextView.setText(R.string.shipping_invalid_email);
                mTipTextView.setVisibility(View.VISIBLE);
            } else {
                mTipTextView.setVisibility(View.GONE);

                // A new address object replaces the cart's one, and the cart is written back
                // through setOrderCart.
                OrderCart orderCart = ServerCenter.getInstance(getActivity()).getOrderCart();
                ShopSDKAddressInfo newAddressInfo = new ShopSDKAddressInfo();
                newAddressInfo.name = mNameEditText.getText().toString();
                newAddressInfo.street = mStreetEditText.getText().toString();
                newAddressInfo.city = city;
                newAddressInfo.state = mStateEditText.getText().toString();
                newAddressInfo.zip = mZipEditText.getText().toString();
                newAddressInfo.country = country;
                newAddressInfo.phone = mPhoneEditText.getText().toString();
                newAddressInfo.email = mEmailEditText.getText().toString();
                orderCart.setAddress(newAddressInfo);
                ServerCenter.getInstance(getActivity()).setOrderCart(orderCart);
                return true;
            }
        }

        return false;
    }
    /**
     * Adds the picker as a dialog fragment on focus and removes it on focus loss; it relies on
     * mCountryPickerDialog, which is created only outside the fixed-country package.
     */
    private void showCountryPickerDialog(boolean isShow) {
        if(isShow) {
            hideAllKeyboards();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(mCountryPickerDialog, "CountryPickerDialog").commit();
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(mCountryPickerDialog).commit();
        }
    }
    /**
     * Registers the single listener used for both Close and Next.
     */
    public void setOnCloseClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }
    /**
     * Asks the input method service to hide the keyboard for each field's window token, with no
     * flags.
     */
    private void hideAllKeyboards() {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mStreetEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mCityEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mStateEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mZipEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mCountryEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
    }
}
