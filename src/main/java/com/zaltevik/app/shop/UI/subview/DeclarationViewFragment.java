/*
 * Shows one store declaration (FAQ, about, refunds or delivery) as an HTML page in a web view,
 * with a title, a progress bar and a cancel button. A caller picks the text with
 * setDeclarationType, which first asks the server center's cache through showContent and starts a
 * fetch only when nothing is cached. When a fetch finishes, a local broadcast reaches the
 * receiver, which runs showContent again for the type stored in mCurrentType. The cancel button
 * only forwards to the listener set with setOnCloseClickListener, so the host decides how the
 * panel is dismissed.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;

public class DeclarationViewFragment extends Fragment {

    /*
        UI Non-View variable
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /*
        UI View variable
     */
    private WebView mContentWebView;
    private TextView mTitleTextView;
    private ProgressBar mProgressBar;

    /*
        Internal variable
     */
    public interface OnCloseClickListener {
        void onClick(View view);
    }

    private OnCloseClickListener mOnCloseClickListener;

    /**
     * Declaration last passed to setDeclarationType; it stays null until then, and showContent
     * does nothing while it is null.
     */
    private ShopSDKDeclarationType mCurrentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        View rootView = inflater
                .inflate(R.layout.fragment_store_declaration, container, false);

        // Find the title, content and progress views and handle the cancel button.
        mTitleTextView = (TextView) rootView.findViewById(R.id.idDeclarationTitleTextView);
        mContentWebView = (WebView) rootView.findViewById(R.id.idDeclarationWebView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.idDeclarationProgessBar);

        Button cancelButton = (Button) rootView.findViewById(R.id.idDeclarationFragmentCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the cancel button does nothing.
                if ( mOnCloseClickListener != null ) {
                    mOnCloseClickListener.onClick(view);
                }
            }
        });

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view, and each recreation of the view registers it again.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mLocalBroadcastManager.registerReceiver(mFetchMessageReceiver, new IntentFilter("com.zaltevik.app.ServerCenterNotification"));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        mLocalBroadcastManager.unregisterReceiver(mFetchMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Any finished declaration fetch refreshes the display, because the broadcast is not matched
     * to a type: showContent retries the current type and leaves the spinner up if that type is
     * still not cached.
     */
    private BroadcastReceiver mFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerCenter.ListenerEventType event = (ServerCenter.ListenerEventType) intent.getSerializableExtra("event");
            intent.getBooleanExtra("result", false);

            if ( event == ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_DECLARATION ) {
                showContent();
            }
        }
    };

    /**
     * Needs onCreateView to have run first, since it uses the progress bar, web view and title
     * view directly. For example, switching from FAQ to About shows the spinner and blanks the
     * page; if About is cached it appears at once, otherwise fetchDeclaration is called and the
     * receiver shows it later.
     */
    public void setDeclarationType( ShopSDKDeclarationType type ) {
        mCurrentType = type;
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        // Blanks the page so the previous declaration is not left on screen while the new one
        // loads.
        mContentWebView.loadData("", "text/html; charset=utf-8", "UTF-8");
        if ( showContent() == false ) {
            ServerCenter.getInstance(getActivity()).fetchDeclaration(mCurrentType);
        }
        // The title is set whether the content came from the cache or is still pending; a type
        // missing from this switch keeps the previous title.
        switch (type) {
            case SHOPSDK_SERVER_DECLARATION_TYPE_FAQ:
                //display FAQ
                Log.d("DEBUG", "show FAQ declaration");
                mTitleTextView.setText(R.string.declaration_title_faq);
                break;
            case SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT:
                //display About
                Log.d("DEBUG", "show About declaration");
                mTitleTextView.setText(R.string.declaration_title_about);
                break;
            case SHOPSDK_SERVER_DECLARATION_TYPE_REFUND:
                //display Refund
                Log.d("DEBUG", "show Refund declaration");
                mTitleTextView.setText(R.string.declaration_title_refunds_exchanges);
                break;
            case SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY:
                //display Delivery
                Log.d("DEBUG", "show Delivery declaration");
                mTitleTextView.setText(R.string.declaration_title_shipping_delivery);
                break;
        }
    }

    /**
     * Returns true only when the cache held HTML for mCurrentType and it was loaded; false tells
     * setDeclarationType to fetch, and the spinner stays visible.
     */
    private boolean showContent() {
        boolean result = false;

        if ( mCurrentType != null ) {
            String htmlString = ServerCenter.getInstance(getActivity()).getDeclaration(mCurrentType);
            if ( htmlString != null ) {
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                // Wraps the server's fragment in a full page with a sans-serif, size-14 body font;
                // for example "<p>Hi</p>" becomes the body of a document whose head holds that
                // style block.
                htmlString = String.format( "<html><head><style type='text/css'>body {font-family: '%s'; font-size: 14;}</style></head><body>%s</body></html>",
                        "sans-serif", htmlString);
                mContentWebView.loadDataWithBaseURL(null, htmlString, "text/html; charset=utf-8", "UTF-8", null);
                result = true;
            }
        }
        return result;
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        mOnCloseClickListener = listener;
    }

}
