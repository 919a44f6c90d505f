/*
 * A row view wrapping a Spinner that offers the values of one named type, plus a leading none
 * entry at position 0. Spinner positions are the value indices plus one; onItemSelected converts
 * back, stores the index and reports the type name and value, or an empty value for none, to the
 * delegate. reloadTypeValue swaps in a new value list and keeps the current choice if the same
 * string is still present.
 */
package com.zaltevik.app.shop.UI.subview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltevik.app.shop.R;

import java.util.Locale;

public class TypeSelectorView extends RelativeLayout implements AdapterView.OnItemSelectedListener {

    private String mSelectTypeTitle;
    /**
     * Text of the none entry in the drop-down list; the closed spinner shows mSelectTypeTitle in
     * its place.
     */
    private final String mNoneSelectTitle = "< None >";

    private Context mContext;
    private Spinner mTypeValueSpinner;
    private String[] mTypeValueArray;
    private String mTypeName;
    /**
     * Index into mTypeValueArray, -1 for no choice; it is one less than the spinner position.
     */
    private int mSelectedIndex = -1;
    /**
     * When true, the next onItemSelected call is swallowed; it is set before an adapter is
     * attached so the selection the spinner reports for its starting position does not reach the
     * delegate.
     */
    private Boolean mIsIgnoreTypeSelect;
    public interface TypeSelectorViewDelegate {
        void onTypeSelectChange(String typeName, String typeValue);
    }
    private TypeSelectorViewDelegate mDelegate = null;
    public TypeSelectorView(Context context, String typeName, String[] typeValueArray) {
        super(context);
        mContext = context;

        mSelectedIndex = -1;
        mIsIgnoreTypeSelect = false;
        mTypeValueSpinner = new Spinner(mContext);
        addView(mTypeValueSpinner);
        mTypeValueSpinner.setOnItemSelectedListener(this);

        mTypeName = typeName;
        // Copied so later changes to the caller's array do not alter the stored values.
        mTypeValueArray = typeValueArray.clone();

        // For a type named Size this gives "- X Size -", where X is the localized R.string.select
        // text.
        mSelectTypeTitle = String.format(Locale.getDefault(), "- %s %s -", context.getString(R.string.select), mTypeName);
        // One extra slot for the none entry: three values give a four-entry list with the values
        // at positions 1 to 3.
        String[] spinnerValueArray = new String[typeValueArray.length+1];
        spinnerValueArray[0] = mNoneSelectTitle;
        for(int i = 0; i < typeValueArray.length; i++) {
            spinnerValueArray[i+1] = typeValueArray[i];
        }
        mIsIgnoreTypeSelect = true;
        // Create an ArrayAdapter using a simple spinner layout and the type values
        ArrayAdapter<String> spinnerAdapter = createSpinnerAdapter(spinnerValueArray);
        // Set layout to use when the list of choices appear
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        RelativeLayout.LayoutParams spinnerParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70);
        spinnerParam.addRule(RelativeLayout.BELOW, 1);
        spinnerParam.setMargins(0, 16, 0, 20);
        mTypeValueSpinner.setLayoutParams(spinnerParam);
        mTypeValueSpinner.setBackgroundColor(Color.GRAY);

        // Set Adapter to Spinner
        mTypeValueSpinner.setAdapter(spinnerAdapter);
        mTypeValueSpinner.setGravity(Gravity.CENTER);
    }
    public String getTypeName() {
        return mTypeName;
    }
    public String getSelectedTypeValue() {
        // Returns an empty string when nothing is chosen.
        return (mSelectedIndex >= 0 && mSelectedIndex < mTypeValueArray.length) ? mTypeValueArray[mSelectedIndex] : "";
    }
    /**
     * Installs a new value list and tries to keep the previous choice by string equality.
     */
    public void reloadTypeValue(String[] typeValueArray) {
        mIsIgnoreTypeSelect = true;
        String[] spinnerValueArray = new String[typeValueArray.length + 1];
        spinnerValueArray[0] = mNoneSelectTitle;
        for(int i = 0; i < typeValueArray.length; i++) {
            spinnerValueArray[i+1] = typeValueArray[i];
        }
        // Create an ArrayAdapter using a simple spinner layout and the type values
        ArrayAdapter<String> spinnerAdapter = createSpinnerAdapter(spinnerValueArray);
        // Set layout to use when the list of choices appear
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Set Adapter to Spinner
        mTypeValueSpinner.setAdapter(spinnerAdapter);

        // Convert previous select value to new index
        if(mSelectedIndex >= 0) {
            // The old value must be read before mTypeValueArray is replaced at the end. For an old
            // list S, M, L with M chosen and a new list M, XL, the index becomes 0 and the spinner
            // moves to position 1.
            String selectedTypeValue = mTypeValueArray[mSelectedIndex];
            mSelectedIndex = -1; // stays unselected when the value is not in the new list
            for(int i = 0; i < typeValueArray.length; i++) {
                if(typeValueArray[i].equals(selectedTypeValue)) {
                    mSelectedIndex = i;
                    // Spinner position 0 is the "none" entry
                    mTypeValueSpinner.setSelection(i+1);
                    break;
                }
            }
        }

        mTypeValueArray = typeValueArray.clone();
    }
    public void setTypeSelectedListener(TypeSelectorViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The closed spinner shows the title at position 0 instead of the none text; closed and
     * drop-down rows both get centred text of size 16, with setTextAlignment applied only from API
     * 17.
     */
    private ArrayAdapter<String> createSpinnerAdapter(String[] typeValueArray) {
        return new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, typeValueArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if(position == 0) {
                    ((TextView) v).setText(mSelectTypeTitle);
                }

                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return v;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                return v;
            }
        };
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // On selecting a spinner item
        if(mIsIgnoreTypeSelect) {
            // Swallows one callback and clears the flag, so later choices by the user are
            // reported.
            mIsIgnoreTypeSelect = false;
            return;
        } else if(pos == 0) {
            // Position 0 is the none entry, reported as an empty value.
            mSelectedIndex = -1;
            if(mDelegate != null) mDelegate.onTypeSelectChange(mTypeName, "");
        } else {
            mSelectedIndex = pos - 1;
            if(mDelegate != null) mDelegate.onTypeSelectChange(mTypeName, mTypeValueArray[mSelectedIndex]);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
