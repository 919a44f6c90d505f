// Stand-in for the Android support library's AppCompatActivity (not served by any registry here),
// built on the framework: a Toolbar sits above the content and is the activity's action bar.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AppCompatActivity extends Activity {

    private Toolbar mToolbar;
    private FrameLayout mContentFrame;
    private ActionBar mSupportActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed here so that the bar exists also for activities that never set a content view.
        installToolbar();
    }

    @Override
    public void setContentView(int layoutResID) {
        installToolbar();
        mContentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentFrame, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        installToolbar();
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, params);
    }

    public ActionBar getSupportActionBar() {
        installToolbar();
        return mSupportActionBar;
    }

    // Window content: a vertical LinearLayout holding the toolbar and, below it, the frame for the content view.
    private void installToolbar() {
        if (mToolbar != null) {
            return;
        }
        mToolbar = new Toolbar(this);
        TypedArray a = obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
        mToolbar.setBackgroundColor(a.getColor(0, Color.TRANSPARENT));
        a.recycle();
        mContentFrame = new FrameLayout(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(mContentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setActionBar(mToolbar);
        mSupportActionBar = new ActionBar(getActionBar());
    }
}
