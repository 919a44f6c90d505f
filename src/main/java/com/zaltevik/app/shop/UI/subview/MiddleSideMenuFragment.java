package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zaltevik.app.shop.R;

public class MiddleSideMenuFragment extends Fragment {

    public interface OnEventListener {
        void onStoreNeedReload();
        void onBeforeFetchStore();
        void onBeforeChangeStore();
        void onShowSearchPage(boolean isShow);
    }

    private OnEventListener mEventListener;
    private TabHost mTabHost;
    private boolean mIsImportStore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_middle, container, false);
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        return view;
    }

    public void changeStore() {

    }

    private void showSearchPage() {

    }

    public void setTabBarClickable(boolean clickable) {

    }

    public void setEventListener(OnEventListener listener) {
        mEventListener = listener;
    }
}
