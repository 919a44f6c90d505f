package com.zaltevik.app.shop.UI.subview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A spinner that covers the screen while an order is placed or cancelled.
 */
public class ProcessingView extends DialogFragment {

    private Context mContext;

    /**
     * Must be called before the dialog is shown, or onCreateDialog falls back to the activity it
     * is attached to.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps cannot close it; only the code that showed it removes it.
        setCancelable(false);
        if (mContext == null) {
            // recreated by the system: the screen that showed it, and would remove it, is gone
            mContext = getActivity();
            dismiss();
        }
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(new ProgressBar(mContext));
        return dialog;
    }
}
