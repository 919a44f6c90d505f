/*
 * Side menu whose entries open a second, inner drawer showing either order history or a store
 * declaration. Both panel fragments are created and added to one container in onCreateView; later
 * taps only show one, hide the other and open the inner drawer. While the inner drawer is open the
 * activity's home drawer is locked open and the menu entries are made unclickable, and both are
 * undone when it closes. The host routes back presses through handleBackButton, which closes the
 * inner drawer first.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.UI.SignInActivity;

public class LeftSideMenuFragment extends Fragment {

    /*
        UI Non-View variable
     */
    private OrderHistoryFragment mOrderHistoryFragment;
    private DeclarationViewFragment mStoreDeclarationFragment;

    /*
        UI View variable
     */
    private DrawerLayout mDrawerLayout;
    private TextView mSignInTextView;
    private TextView mHistoryTextView;
    private TextView mAboutTextView;
    private TextView mFAQTextView;
    private TextView mShippingTextView;
    private TextView mRefundTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        View rootView = inflater
                .inflate(R.layout.fragment_home_left_menu, container, false);

        // Set navigation drawer
        mDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.idLeftDrawerLayout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                // Locking the home drawer open stops a swipe inside the inner panel from also
                // closing the menu beneath it, and unclickable entries keep taps from passing
                // through to the menu.
                lockParentDrawer(true);
                setButtonClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                lockParentDrawer(false);
                setButtonClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // Sign in
        mSignInTextView = (TextView) rootView.findViewById(R.id.idSignIn);
        // The sign-in entry is hidden and gets no click handler here.
        mSignInTextView.setVisibility(View.INVISIBLE);

        // Set history
        mHistoryTextView = (TextView) rootView.findViewById(R.id.idOrderHistory);
        mHistoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderHistory();
            }
        });

        // Set about
        mAboutTextView = (TextView) rootView.findViewById(R.id.idAbout);
        mAboutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclaration(ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT);
            }
        });

        // Set FAQ
        mFAQTextView = (TextView) rootView.findViewById(R.id.idFAQ);
        mFAQTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclaration(ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_FAQ);
            }
        });

        // Set Refund
        mRefundTextView = (TextView) rootView.findViewById(R.id.idRefund);
        mRefundTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclaration(ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_REFUND);
            }
        });

        // Set Shipping
        mShippingTextView = (TextView) rootView.findViewById(R.id.idShipping);
        mShippingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclaration(ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_DELIVERY);
            }
        });

        // Set fragment
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        mStoreDeclarationFragment = new DeclarationViewFragment();
        mOrderHistoryFragment = new OrderHistoryFragment();
        transaction.add(R.id.idLeftPanelContainer, mStoreDeclarationFragment);
        transaction.add(R.id.idLeftPanelContainer, mOrderHistoryFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Set declaration event listener
        mStoreDeclarationFragment.setOnCloseClickListener(new DeclarationViewFragment.OnCloseClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

        // Set history event listener
        mOrderHistoryFragment.setOnItemClickListener(new OrderHistoryFragment.OnItemClickListener() {
            @Override
            public void onCloseClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });

        // Entries start clickable, matching a closed inner drawer.
        setButtonClickable(true);

        return rootView;
    }

    private void setButtonClickable(boolean isEnable) {
        mSignInTextView.setClickable( isEnable );
        mHistoryTextView.setClickable( isEnable );
        mAboutTextView.setClickable( isEnable );
        mFAQTextView.setClickable( isEnable );
        mShippingTextView.setClickable( isEnable );
        mRefundTextView.setClickable( isEnable );
    }

    /**
     * Returns true when the back press was used to close the inner drawer, false when the caller
     * should handle it.
     */
    public boolean handleBackButton() {
        boolean result = false;
        if( mDrawerLayout.isDrawerOpen(Gravity.START) == true ) {
            mDrawerLayout.closeDrawer(Gravity.START);
            result = true;
        }
        return result;
    }

    private void lockParentDrawer( boolean isLock ) {
        // The home drawer is found in the hosting activity, so this fragment must sit inside that
        // layout.
        DrawerLayout layout = (DrawerLayout)getActivity().findViewById(R.id.idHomeDrawerLayout);
        layout.setDrawerLockMode( isLock ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START );
    }

    private void showSignInOut() {
        Intent intent = new Intent(getActivity(), SignInActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void showOrderHistory() {
        Log.d("DEBUG", "show Order History");

        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Show
        fragmentTransaction.show(mOrderHistoryFragment);
        fragmentTransaction.hide(mStoreDeclarationFragment);
        fragmentTransaction.commit();

        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * One declaration fragment serves all four entries: the panels are swapped, then the chosen
     * type is loaded into it, then the inner drawer opens.
     */
    private void showDeclaration( ShopSDKDeclarationType type ) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Show
        fragmentTransaction.hide(mOrderHistoryFragment);
        fragmentTransaction.show(mStoreDeclarationFragment);
        fragmentTransaction.commit();

        mStoreDeclarationFragment.setDeclarationType(type);
        mDrawerLayout.openDrawer(Gravity.START);
    }

    public void updateHistoryOrderItem() {
        // Needs onCreateView to have run, since the history fragment is created there.
        mOrderHistoryFragment.updateDisplayItem();
    }

}
