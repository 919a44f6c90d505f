// Stand-in for the Android support library's ViewPager (not served by any registry here), built on the framework:
// a FrameLayout in which the adapter instantiates only the current page; changing the page destroys the old one.
// There are no swipe gestures; pages change through setCurrentItem.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout {

    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private PagerAdapter mAdapter;
    private int mCurrentItem;
    private Object mCurrentPage;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public void setAdapter(PagerAdapter adapter) {
        destroyCurrentPage();
        mAdapter = adapter;
        mCurrentItem = 0;
        if (adapter != null && adapter.getCount() > 0) {
            mCurrentPage = adapter.instantiateItem(this, 0);
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        int position = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (position == mCurrentItem) {
            return;
        }
        destroyCurrentPage();
        mCurrentItem = position;
        // Only the current page is instantiated, unlike the support library, which also keeps
        // neighbouring pages within the offscreen page limit, one by default, and wraps changes in
        // the adapter's startUpdate and finishUpdate.
        mCurrentPage = mAdapter.instantiateItem(this, position);
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
            listener.onPageSelected(position);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    private void destroyCurrentPage() {
        if (mCurrentPage != null) {
            mAdapter.destroyItem(this, mCurrentItem, mCurrentPage);
            mCurrentPage = null;
        }
    }
}
