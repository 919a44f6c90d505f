// Stand-in for the Android support library's RecyclerView (not served by any registry here), built on the framework:
// a ScrollView holding a vertical LinearLayout with one adapter-created holder per position (the lists are small).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    // Scrolling counts as stopped once no scroll change came for this long.
    private static final long IDLE_DELAY_MS = 100;

    private final LinearLayout mItemsLayout;
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private Adapter<?> mAdapter;
    private int mScrollState = SCROLL_STATE_IDLE;

    private final Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            setScrollState(SCROLL_STATE_IDLE);
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mItemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The manager is ignored here, while the support library's RecyclerView lays out and shows
     * nothing until a layout manager is set.
     */
    public void setLayoutManager(LayoutManager layout) {
        // Items are always laid out in one vertical column.
    }

    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
            mAdapter.mHolders.clear();
        }
        mItemsLayout.removeAllViews();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
            adapter.mHolders.clear();
            adapter.bindHolders(mItemsLayout);
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll change counts as dragging, and idle follows after a quiet gap; a fling is
        // therefore reported as dragging here, while the support library reports
        // SCROLL_STATE_SETTLING for it.
        setScrollState(SCROLL_STATE_DRAGGING);
        removeCallbacks(mIdleRunnable);
        postDelayed(mIdleRunnable, IDLE_DELAY_MS);
    }

    private void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
            listener.onScrollStateChanged(this, state);
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        private final ArrayList<VH> mHolders = new ArrayList<VH>();
        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                bindHolders(mRecyclerView.mItemsLayout);
            }
        }

        // Makes one holder per position (reusing the ones there are) and binds each to its position.
        private void bindHolders(ViewGroup itemsLayout) {
            int count = getItemCount();
            while (mHolders.size() > count) {
                itemsLayout.removeView(mHolders.remove(mHolders.size() - 1).itemView);
            }
            // A holder is created and bound for every position at once, unlike the support
            // library, which creates holders only for visible items and recycles them while
            // scrolling.
            while (mHolders.size() < count) {
                VH holder = onCreateViewHolder(itemsLayout, 0);
                mHolders.add(holder);
                itemsLayout.addView(holder.itemView);
            }
            for (int position = 0; position < count; position++) {
                onBindViewHolder(mHolders.get(position), position);
            }
        }
    }

    public static abstract class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public static abstract class LayoutManager {
    }

    public static abstract class OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
