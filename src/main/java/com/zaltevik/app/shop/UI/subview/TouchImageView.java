package com.zaltevik.app.shop.UI.subview;

import android.content.Context;
import android.widget.ImageView;

/**
 * The picture of a product page, which can be zoomed.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public void setZoom(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }
}
