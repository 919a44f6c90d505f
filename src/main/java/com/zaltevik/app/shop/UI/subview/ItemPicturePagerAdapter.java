/*
 * Pages through an item's pictures, each page showing a progress bar that gives way to a zoomable
 * image once the server center delivers the bitmap. instantiateItem builds a page, caches one
 * progress bar and one TouchImageView per position, and requests the download with the position as
 * its tag; receiveImage and updateProgress use that tag to find the widgets again. Tapping a page
 * calls showFragment, which moves the pager's container into the activity's root layout at full
 * size and hides the rest of the item screen, and the close button runs hideFragment to put
 * everything back. Both methods look up the activity's views by id, so the adapter works only
 * inside that item screen layout.
 */
package com.zaltevik.app.shop.UI.subview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;

public class ItemPicturePagerAdapter extends PagerAdapter implements ServerCenter.ReceiveImageDelegate {

    private AppCompatActivity mActivity;
    private String[] mImageUrlArray;
    /**
     * One entry per URL, indexed by page position; filled lazily in instantiateItem and kept after
     * destroyItem, so the same widget is reused when a page is built again.
     */
    private TouchImageView[] mImageView;
    private ProgressBar[] mImageProgressBarArray;
    /**
     * Its layout params are switched between full size in showFragment and the normal 3/8-height
     * size in hideFragment.
     */
    private ViewPager mImageViewPager;

    public ItemPicturePagerAdapter( AppCompatActivity activity, String[] imageUrlArray, ViewPager imageViewPager ) {
        mActivity = activity;
        mImageUrlArray = imageUrlArray;

        // Both arrays take the URL array's length, so a position or download tag indexes all three
        // arrays alike.
        mImageView = new TouchImageView[mImageUrlArray.length];
        mImageProgressBarArray = new ProgressBar[mImageUrlArray.length];
        mImageViewPager = imageViewPager;
    }

    @Override
    public int getCount() {
        return mImageUrlArray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is identified by the RelativeLayout that instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem( ViewGroup container, final int position ) {

        // Create a relative layout
        RelativeLayout relativeLayout = new RelativeLayout( mActivity );
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        relativeParams.addRule( RelativeLayout.CENTER_IN_PARENT );
        relativeLayout.setLayoutParams(relativeParams);

        //Add the progress bar
        if ( mImageProgressBarArray[position] == null ) {
            mImageProgressBarArray[position] = new ProgressBar(mActivity);
        }
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;
        ProgressBar progressBar = mImageProgressBarArray[position];
        // Ids start at 1 so that position 0 still gets a positive view id.
        progressBar.setId(position + 1);
        progressBar.setVisibility( ProgressBar.VISIBLE );
        // The bar is one third of the screen width, e.g. 360 pixels on a 1080-pixel-wide display,
        // centred in the page.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( screenWidth/3, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setMax(100);
        progressBar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment( position );
            }
        });
        relativeLayout.addView( progressBar );

        // Add Image View and decode image
        if ( mImageView[position] == null ) {
            mImageView[position] = new TouchImageView( mActivity );
        }
        TouchImageView imageView = mImageView[position];
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams( imageParams );
        // Kept hidden until receiveImage supplies a bitmap, so a reused view whose bitmap
        // destroyItem recycled is not drawn in the meantime.
        imageView.setVisibility( ImageView.GONE );
        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                showFragment( position );
            }
        });
        relativeLayout.addView( imageView );

        // Add View in container
        container.addView(relativeLayout);

        // Load image
        ServerCenter.getInstance(mActivity).downloadImage(this, mImageUrlArray[position], position, false);

        return relativeLayout;
    }

    /**
     * Order matters: touches are blocked, the action bar and the other sections are hidden, the
     * container is detached and given full-size params, the close button is shown, and only then
     * is the container added as the last child of the root and touches restored.
     */
    private void showFragment( final int position ) {
        RelativeLayout fragmentContainer = (RelativeLayout)mActivity.findViewById(R.id.item_view_fragment_container);
        ViewGroup fragmentContainerParent = (ViewGroup)fragmentContainer.getParent();

        // Disable all user event
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Hide title actionBar
        mActivity.getSupportActionBar().hide();

        // Hide others
        LinearLayout viewInfoBar = ((LinearLayout)mActivity.findViewById(R.id.item_view_info_bar));
        viewInfoBar.setVisibility( View.GONE );
        LinearLayout viewDetailsGroup = ((LinearLayout)mActivity.findViewById(R.id.item_view_details_group));
        viewDetailsGroup.setVisibility( View.GONE );
        LinearLayout viewActionGroup = ((LinearLayout)mActivity.findViewById(R.id.item_view_action_group));
        viewActionGroup.setVisibility( View.GONE );
        ScrollView scrollView = ((ScrollView)mActivity.findViewById(R.id.item_view_scroll_view));
        scrollView.setVisibility( View.GONE );

        // Remove fragmentContainer and add to activity
        fragmentContainerParent = (ViewGroup)fragmentContainer.getParent();
        fragmentContainerParent.removeView(fragmentContainer);
        LinearLayout rootView = ((LinearLayout)mActivity.findViewById(R.id.item_view));
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        fragmentContainer.setLayoutParams(rootParams);

        // Set image pager to full parent size
        RelativeLayout.LayoutParams imageViewPagerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        imageViewPagerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageViewPager.setLayoutParams(imageViewPagerParams);

        // Show close button
        ImageButton closeButton = (ImageButton)fragmentContainer.findViewById(R.id.item_view_fragment_cancel_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setBackgroundColor( Color.TRANSPARENT );

        // Captures the position that opened full screen and resets only that image's zoom to 1
        // before the layout is restored.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView[position].setZoom(1);
                hideFragment();
            }
        });

        // Add to activity at last to prevent glitch
        rootView.addView( fragmentContainer );

        // Establish user event
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Reverses showFragment with sizes taken from the display: on a 1080x1920 screen the pager and
     * the container get 1080 by 1920*3/8 = 720 pixels.
     */
    private void hideFragment() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;
        int screenHeight = pt.y;

        RelativeLayout fragmentContainer = (RelativeLayout)mActivity.findViewById(R.id.item_view_fragment_container);
        ViewGroup fragmentContainerParent = (ViewGroup)fragmentContainer.getParent();

        // Disable all user event
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Set image pager to restore size
        RelativeLayout.LayoutParams imageViewPagerParams = new RelativeLayout.LayoutParams( screenWidth, screenHeight*3/8 );
        mImageViewPager.setLayoutParams(imageViewPagerParams);

        // Disable close button
        ImageButton closeButton = (ImageButton)fragmentContainer.findViewById(R.id.item_view_fragment_cancel_button);
        closeButton.setVisibility(View.GONE);

        // Remove temp container and insert
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams( screenWidth, screenHeight*3/8 );
        fragmentContainer.setLayoutParams(rootParams);
        // After showFragment the container's parent is the root item view, so it is removed and
        // re-added there at index 0, ahead of the other sections.
        fragmentContainerParent = (ViewGroup)fragmentContainer.getParent();
        fragmentContainerParent.removeView(fragmentContainer);
        fragmentContainerParent.addView(fragmentContainer, 0);

        // Show navigation bars
        mActivity.getSupportActionBar().show();

        // Restore others
        ScrollView scrollView = ((ScrollView)mActivity.findViewById(R.id.item_view_scroll_view));
        scrollView.setVisibility(View.VISIBLE);
        LinearLayout viewInfoBar = ((LinearLayout)mActivity.findViewById(R.id.item_view_info_bar));
        viewInfoBar.setVisibility(View.VISIBLE);
        LinearLayout viewDetailsGroup = ((LinearLayout)mActivity.findViewById(R.id.item_view_details_group));
        viewDetailsGroup.setVisibility(View.VISIBLE);
        LinearLayout viewActionGroup = ((LinearLayout)mActivity.findViewById(R.id.item_view_action_group));
        viewActionGroup.setVisibility(View.VISIBLE);

        // Enable all user event
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The bitmap is recycled here while the image view stays cached, which is why
        // instantiateItem hides the view until a new bitmap arrives.
        Drawable bitmapDrawable = mImageView[position].getDrawable();
        if ( bitmapDrawable instanceof BitmapDrawable ) {
            Bitmap bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
            if ( bitmap != null && !bitmap.isRecycled() ) {
                bitmap.recycle();
            }
        }
        RelativeLayout layout = (RelativeLayout)object;
        // Detaching the children frees the cached progress bar and image view to be added to a new
        // page layout later, since a view that still has a parent cannot be added to another.
        layout.removeAllViews();
        container.removeView(layout);
    }

    @Override
    public void receiveImage(Bitmap image, String url, boolean isImmediately, int tag) {
        // tag is the page position given to downloadImage, so it picks the cached widgets for that
        // page; the spinner is swapped for the image.
        mImageView[tag].setImageBitmap(image);
        mImageProgressBarArray[tag].setVisibility( ProgressBar.GONE );
        mImageView[tag].setVisibility( ImageView.VISIBLE );
    }

    @Override
    public void updateProgress(int progress, String url, int tag) {
        // The bar's maximum is 100, set in instantiateItem.
        mImageProgressBarArray[tag].setProgress( progress );
    }
}
