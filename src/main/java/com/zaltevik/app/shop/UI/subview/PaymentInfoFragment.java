/*
 * Collects and checks credit card details for an order and stores them on the order cart held by
 * ServerCenter. onCreateView wires the card number, security code and expiration fields and
 * prefills them from any card already on the cart. It shows the nested month/year picker dialog
 * while the expiration field has focus and copies the picker's values back when focus leaves. The
 * done button runs done(), which validates the fields, saves a new card record to the cart and
 * only then lets the listener's onNextClick run; cancel only hides the keyboard and calls onClick.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCreditCardInfo;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.util.Calendar;
import java.util.Locale;

/**
 * mExpireMonth and mExpireYear, not the expiration text, are what done() compares with today and
 * saves; the text only mirrors them.
 */
public class PaymentInfoFragment extends Fragment {

    private EditText mCardNumberEditText;
    private EditText mSecurityCodeEditText;
    private EditText mExpirationEditText;
    private TextView mTipTextView;

    /**
     * One picker instance is reused: it is added when the expiration field gains focus and removed
     * when it loses it, keeping its last chosen values between showings.
     */
    private ExpirationDatePickerFragment mExpirationDateDialog;
    /**
     * 1-based month (1 to 12), the same scale the picker and the saved card use.
     */
    private int mExpireMonth;
    private int mExpireYear;

    /**
     * Gets onClick for cancel and onNextClick for a successful done; when null, the buttons still
     * validate or hide the keyboard.
     */
    private OnCloseClickListener mOnCloseClickListener;

    public interface OnCloseClickListener {
        void onClick(View view);
        void onNextClick(View view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_info, container, false);

        mCardNumberEditText = (EditText) view.findViewById(R.id.idPaymentCardNumberEditText);
        mSecurityCodeEditText = (EditText) view.findViewById(R.id.idPaymentSecurityCodeEditText);
        mExpirationEditText = (EditText) view.findViewById(R.id.idPaymentExpirationEditText);
        mTipTextView = (TextView) view.findViewById(R.id.idPaymentTipButton);

        // Defaults to the current month; Calendar.MONTH is 0-based, so 1 is added, and the text
        // shows e.g. month 3 as "03/" followed by the year.
        mExpireYear = Calendar.getInstance().get(Calendar.YEAR);
        mExpireMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        mExpirationEditText.setText(String.format(Locale.getDefault(), "%02d/%d", mExpireMonth, mExpireYear));

        Button cancelButton = (Button) view.findViewById(R.id.idPaymentInfoCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllKeyboards();
                if (mOnCloseClickListener != null) {
                    mOnCloseClickListener.onClick(view);
                }
            }
        });

        final Button doneButton = (Button) view.findViewById(R.id.idPaymentDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // done() runs first, so validation and saving happen even with no listener;
                // onNextClick fires only when it returns true.
                if (done() && mOnCloseClickListener != null) {
                    mOnCloseClickListener.onNextClick(view);
                }
            }
        });
        doneButton.setText(R.string.button_title_done);

        mCardNumberEditText.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Group the card number digits in blocks of four
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    StringBuilder builder = new StringBuilder(s.toString());
                    if (builder.charAt(s.length() - 1) == ' ') {
                        builder.delete(builder.length() - 1, builder.length());
                    } else {
                        builder.insert(builder.length() - 1, " ");
                    }
                    // setText re-enters this watcher, but the new length (6 after an insert, 4
                    // after a delete) is not a multiple of 5, so it does not loop; moving the
                    // cursor to the end keeps typing appending.
                    mCardNumberEditText.setText(builder.toString());
                    mCardNumberEditText.setSelection(builder.length());
                }
            }

        });

        mExpirationDateDialog = new ExpirationDatePickerFragment();
        // When the picker pauses it clears the field's focus, which fires the focus listener with
        // false and so removes the picker and copies its values back.
        mExpirationDateDialog.setOnDismissListener(new ExpirationDatePickerFragment.OnDismissListener() {
            @Override
            public void onClose() {
                mExpirationEditText.clearFocus();
            }
        });

        // TYPE_NULL keeps the field from taking typed input, so the date can only come from the
        // picker.
        mExpirationEditText.setInputType(InputType.TYPE_NULL);
        mExpirationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showExpirationPicker(hasFocus);
            }
        });

        // Tapping the fragment's background dismisses the keyboard.
        view.findViewById(R.id.idPaymentInfoFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllKeyboards();
            }
        });

        // Must run after the picker is created, because it seeds the picker with the saved card's
        // year and month.
        fillPreviousData();

        return view;
    }

    /**
     * Does nothing when the cart has no card. Otherwise the first run of 12 digits is masked with
     * asterisks and spaces are added every four characters, so a 16-digit number shows as "****
     * **** **** " followed by its last four digits.
     */
    private void fillPreviousData() {
        OrderCart orderCart = ServerCenter.getInstance(this.getActivity()).getOrderCart();

        ShopSDKCreditCardInfo creditCard = orderCart.getCreditCard();
        if (creditCard != null) {
            mExpirationDateDialog.setYearMonth(creditCard.expireYear, creditCard.expireMonth);
            mExpireYear = creditCard.expireYear;
            mExpireMonth = creditCard.expireMonth;
            mExpirationEditText.setText(String.format(Locale.getDefault(), "%02d/%d", mExpireMonth, mExpireYear));
            String maskedCardNumber = creditCard.creditCardNumber.replaceAll("\\d{12}", "************");
            StringBuilder builder = new StringBuilder(maskedCardNumber);
            // Each insert shifts the text by one, hence the step of 5: for a 16-character masked
            // number, spaces go in at 4, 9 and 14, and the loop stops once i reaches the last
            // character.
            for (int i = 4; i < builder.length()-1; i = i+5) {
                builder.insert(i, " ");
            }
            mCardNumberEditText.setText(builder.toString());
        }

    }

    /**
     * Adds the picker on focus gain. On focus loss it removes the picker and copies its year and
     * month into the fragment.
     */
    private void showExpirationPicker(boolean isShow) {
        if (isShow) {
            hideAllKeyboards();
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(mExpirationDateDialog, "").commit();
        } else {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().remove(mExpirationDateDialog).commit();
            // The picker's fields are updated by its wheel listeners as they scroll, so they hold
            // the last chosen values however the dialog was closed.
            mExpireYear = mExpirationDateDialog.getYear();
            mExpireMonth = mExpirationDateDialog.getMonth();
            mExpirationEditText.setText(String.format(Locale.getDefault(), "%02d/%d", mExpireMonth, mExpireYear));
        }
    }

    /**
     * Each of the three fields' window tokens is passed to hide the keyboard, whichever field
     * opened it.
     */
    private void hideAllKeyboards() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mCardNumberEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mSecurityCodeEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(mExpirationEditText.getWindowToken(), 0);
    }

    /**
     * Month and year dialog whose mYear and mMonth track the wheels live; the owner reads them
     * through getYear and getMonth after the dialog closes.
     */
    public static class ExpirationDatePickerFragment extends DialogFragment {
        private int mYear;
        private int mMonth;

        private NumberPicker mMonthPicker;
        private NumberPicker mYearPicker;

        private OnDismissListener mDismissListener;

        /**
         * Starts at the current year and 1-based month until setYearMonth replaces them.
         */
        public ExpirationDatePickerFragment() {
            mYear = Calendar.getInstance().get(Calendar.YEAR);
            mMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        }

        public void setOnDismissListener(OnDismissListener listener) {
            mDismissListener = listener;
        }

        /**
         * Only stores the values; the wheels take them when onCreateView next runs.
         */
        public void setYearMonth(int year, int month) {
            mYear = year;
            mMonth = month;
        }

        public int getYear() {
            return mYear;
        }

        public int getMonth() {
            return mMonth;
        }

        /**
         * Untitled dialog that closes on an outside tap; that close still passes through onPause
         * and so reaches the dismiss listener.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dlg = super.onCreateDialog(savedInstanceState);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCanceledOnTouchOutside(true);

            return dlg;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The year wheel offers the current year through ten years ahead.
            int minYear = Calendar.getInstance().get(Calendar.YEAR);
            int maxYear = minYear + 10;
            View view = inflater.inflate(R.layout.fragment_payment_info_date_picker, null);

            mMonthPicker = (NumberPicker) view.findViewById(R.id.payment_view_date_picker_fragment_month);
            mYearPicker = (NumberPicker) view.findViewById(R.id.payment_view_date_picker_fragment_year);

            RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.setLayoutParams(dialogParams);

            // Initial month picker
            String[] monthArray = { getString(R.string.month_name_1), getString(R.string.month_name_2),
                    getString(R.string.month_name_3), getString(R.string.month_name_4),
                    getString(R.string.month_name_5), getString(R.string.month_name_6),
                    getString(R.string.month_name_7), getString(R.string.month_name_8),
                    getString(R.string.month_name_9), getString(R.string.month_name_10),
                    getString(R.string.month_name_11), getString(R.string.month_name_12) };
            mMonthPicker.setMinValue(0);
            mMonthPicker.setMaxValue(monthArray.length - 1);
            mMonthPicker.setDisplayedValues(monthArray);
            mMonthPicker.setValue(mMonth - 1); // Picker index from 0 to 11, month from 1 to 12
            mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Converts the 0-based wheel index back to the 1-based month, e.g. index 0 is
                    // month 1.
                    mMonth = newVal + 1;
                }
            });

            // Initial year picker
            mYearPicker.setMinValue(minYear);
            mYearPicker.setMaxValue(maxYear);
            mYearPicker.setValue(mYear);
            mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mYear = newVal;
                }
            });

            return view;
        }

        /**
         * The listener runs before super.onPause, on every pause of the dialog.
         */
        @Override
        public void onPause() {
            if (mDismissListener != null) {
                mDismissListener.onClose();
            }
            super.onPause();
        }

        interface OnDismissListener {
            void onClose();
        }

    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        mOnCloseClickListener = listener;
    }

    /**
     * Returns true only when every field passes and the card has been saved to the cart. The empty
     * checks all run before any return, so every missing field is marked at once. The length and
     * date checks then return false at the first failure, setting the tip text and leaving the
     * cart unchanged.
     */
    public boolean done() {
        boolean result = true;
        hideAllKeyboards();

        String cardNumberString = mCardNumberEditText.getText().toString();
        String securityCodeString = mSecurityCodeEditText.getText().toString();

        // An empty field gets an error message as its hint in the error color, which shows because
        // the field has no text.
        if (cardNumberString.compareTo("") == 0) {
            result = false;
            mCardNumberEditText.setHint(R.string.payment_error_credit_card_number);
            mCardNumberEditText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.error_notification));
        }
        if (securityCodeString.compareTo("") == 0) {
            result = false;
            mSecurityCodeEditText.setHint(R.string.payment_error_security_code);
            mSecurityCodeEditText.setHintTextColor(
                    ContextCompat.getColor(getActivity(), R.color.error_notification));
        }
        if (mExpirationEditText.getText().toString().compareTo("") == 0) {
            result = false;
            mExpirationEditText.setHint(R.string.payment_error_expiration);
            mExpirationEditText.setHintTextColor(
                    ContextCompat.getColor(getActivity(), R.color.error_notification));
        }

        if (!result) {
            mTipTextView.setText(R.string.payment_fill_all_field);
            mTipTextView.setVisibility(View.VISIBLE);
        } else {
            // Save data here
            OrderCart orderCart = ServerCenter.getInstance(this.getActivity()).getOrderCart();
            ShopSDKCreditCardInfo info = new ShopSDKCreditCardInfo();

            // Text containing "**** ****" is the masked saved card from fillPreviousData, so the
            // real number is taken from the cart's stored card instead.
            if (!cardNumberString.contains("**** ****")) {
                StringBuilder cardNumberNoSpace = new StringBuilder(cardNumberString.replaceAll(" ", ""));

                // Length is counted after spaces are removed: "1234 5678 9012 3456" becomes 16
                // characters and passes, while 14 or 17 fail.
                if (cardNumberNoSpace.length() >= 15 && cardNumberNoSpace.length() <= 16) {
                    cardNumberString = cardNumberNoSpace.toString();
                } else {
                    mTipTextView.setText(R.string.payment_credit_card_number_length_error);
                    mTipTextView.setVisibility(View.VISIBLE);
                    return false;
                }
            } else {
                // Masked number shown from a saved card: keep the saved number
                ShopSDKCreditCardInfo previousCard = orderCart.getCreditCard();
                cardNumberString = previousCard != null ? previousCard.creditCardNumber : null;
            }

            // The security code must be 3 or 4 characters long.
            if (!(securityCodeString.length() >= 3 && securityCodeString.length() <= 4)) {
                mTipTextView.setText(R.string.payment_credit_card_cvv_length_error);
                mTipTextView.setVisibility(View.VISIBLE);
                return false;
            }

            Calendar c = Calendar.getInstance();
            int thisYear = c.get(Calendar.YEAR);
            // Expiration months are 1-based
            int thisMonth = c.get(Calendar.MONTH) + 1;
            // With the current month at 6, month 6 or later of this year passes, month 5 fails,
            // and any month of a later year passes.
            if (mExpireYear >= thisYear && (mExpireMonth >= thisMonth || mExpireYear > thisYear)) {
                mTipTextView.setVisibility(View.GONE);
            } else {
                mTipTextView.setText(R.string.payment_credit_card_expiration_error);
                mTipTextView.setVisibility(View.VISIBLE);
                return false;
            }

            // A new info object replaces any earlier card on the cart instead of editing it.
            info.creditCardNumber = cardNumberString;
            info.cvv = securityCodeString;
            info.expireYear = mExpireYear;
            info.expireMonth = mExpireMonth;
            orderCart.setCreditCard(info);

            // The cart is written back through ServerCenter so the saved card is stored there.
            ServerCenter.getInstance(this.getActivity()).setOrderCart(orderCart);
        }

        return result;
    }

}
