// Stand-in for the Android support library's DrawerLayout (not served by any registry here), built on the framework:
// a FrameLayout whose children with layout_gravity start/end (left/right) are drawers, GONE while closed and
// shown over the content (which comes first, as in the real one) while open. There are no drag gestures.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private final ArrayList<DrawerListener> mListeners = new ArrayList<DrawerListener>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public void addDrawerListener(DrawerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerEdge(((LayoutParams) child.getLayoutParams()).gravity) != 0) {
            child.setVisibility(GONE);
        }
    }

    public void openDrawer(int gravity) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() == VISIBLE) {
            return;
        }
        drawer.setVisibility(VISIBLE);
        for (DrawerListener listener : new ArrayList<DrawerListener>(mListeners)) {
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() != VISIBLE) {
            return;
        }
        drawer.setVisibility(GONE);
        for (DrawerListener listener : new ArrayList<DrawerListener>(mListeners)) {
            listener.onDrawerClosed(drawer);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    // Without gestures a lock only matters for what it does at once: LOCKED_OPEN opens the drawer.
    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            openDrawer(edgeGravity);
        }
    }

    // Gravity.LEFT or Gravity.RIGHT for a start/end/left/right gravity (resolved for the layout direction), else 0.
    private int drawerEdge(int gravity) {
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return (edge == Gravity.LEFT || edge == Gravity.RIGHT) ? edge : 0;
    }

    private View findDrawer(int gravity) {
        int edge = drawerEdge(gravity);
        for (int i = 0; edge != 0 && i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerEdge(((LayoutParams) child.getLayoutParams()).gravity) == edge) {
                return child;
            }
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity 0x" + Integer.toHexString(gravity));
        }
        return drawer;
    }
}
