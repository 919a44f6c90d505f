/*
 * Builds a two-tab bar (store and search) whose tab contents are empty views, and passes tab
 * changes and store switches on to a listener the host supplies. Selecting the search tab asks the
 * listener to show the search page. Selecting the store tab signals a store change and then a
 * reload. changeStore sends its before-change and before-fetch signals before starting a fetch
 * through the shared ServerCenter instance. Every listener call is skipped when no listener is
 * set.
 */
package com.zaltevik.app.shop.UI.subview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;

public class MiddleSideMenuFragment extends Fragment {

    /**
     * Callbacks the host implements; each call site checks the listener for null, so setting one
     * is optional.
     */
    public interface OnEventListener {
        void onStoreNeedReload();
        void onBeforeFetchStore();
        void onBeforeChangeStore();
        void onShowSearchPage(boolean isImportStore);
    }

    private OnEventListener mEventListener;
    private TabHost mTabHost;
    private boolean mIsImportStore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_middle, container, false);
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById must be set up before addTab is called; otherwise
        // adding a tab fails.
        mTabHost.setup();

        // The tabs only switch pages of the home screen: their content stays empty
        TabHost.TabContentFactory emptyContentFactory = new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(getActivity());
            }
        };
        mTabHost.addTab(mTabHost.newTabSpec("store").setIndicator(getString(R.string.tab_bar_local)).setContent(emptyContentFactory));
        mTabHost.addTab(mTabHost.newTabSpec("search").setIndicator(getString(R.string.search_hint)).setContent(emptyContentFactory));
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are the tags given to newTabSpec, so any tab other than "search" (here
                // only "store") takes the reload path.
                if (tabId.equals("search")) {
                    showSearchPage();
                } else if (mEventListener != null) {
                    // The change signal always comes before the reload, so the host can clear the
                    // old store first.
                    mEventListener.onBeforeChangeStore();
                    mEventListener.onStoreNeedReload();
                }
            }
        });
        return view;
    }

    public void changeStore() {
        if (mEventListener != null) {
            mEventListener.onBeforeChangeStore();
            mEventListener.onBeforeFetchStore();
        }
        // The fetch runs even with no listener; when one is set, it gets both signals before the
        // fetch starts.
        ServerCenter.getInstance(getActivity()).fetchStore();
    }

    private void showSearchPage() {
        if (mEventListener != null) {
            mEventListener.onShowSearchPage(mIsImportStore);
        }
    }

    public void setTabBarClickable(boolean clickable) {
        // Works only after onCreateView, because mTabHost is assigned there.
        mTabHost.getTabWidget().setEnabled(clickable);
    }

    public void setEventListener(OnEventListener listener) {
        mEventListener = listener;
    }
}
