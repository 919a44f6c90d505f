/*
 * Shows two product thumbnails side by side in one RecyclerView row. The constructor inflates the
 * row, finds each slot's views through paired resource ids, sizes the square thumbnails from the
 * screen width, and wires a click handler per slot. setProductInfo fills up to two slots, sets the
 * price, sale or stock badge and local-currency estimate, then asks ServerCenter for each image
 * with tag mHolderTag+i. receiveImage turns the tag back into a slot index and applies the bitmap
 * only if the slot still expects that URL, so a recycled row ignores downloads meant for an
 * earlier product.
 */
package com.zaltevik.app.shop.UI.subview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltevik.app.shop.R;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.util.Locale;

class ProductListViewHolder extends RecyclerView.ViewHolder  implements ServerCenter.ReceiveImageDelegate{

    /**
     * Base download tag for this row: slot i requests with mHolderTag+i and receiveImage subtracts
     * it again, e.g. base 10 gives tags 10 and 11, and a callback tagged 11 maps to slot 1.
     */
    private int mHolderTag = 0;

    /**
     * Exactly two slots, indexed the same as the view tags set in the constructor.
     */
    private ProductUIElement[] mProductUIArray = new ProductUIElement[2];

    private OnProductSelectedListener mOnProductSelected;

    /**
     * Plain data passed to setProductInfo; isVisible false is shown as sold out regardless of
     * prices.
     */
    static class ProductInfo {
        String collectionID;
        String productName;
        String productImageURL;
        float originPrice;
        float price;
        boolean isVisible;
    }

    interface OnProductSelectedListener {
        void OnProductSelected(String collectionID);
    }


    ProductListViewHolder(ViewGroup parent,final @LayoutRes int resId) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(resId, parent, false));

        // Screen width in pixels drives the thumbnail size and the badge offsets below.
        Display display = ((WindowManager)(parent.getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;

        // Each pass builds slot i from the "1" ids when i is 0 and the "2" ids otherwise.
        for(int i = 0; i < 2; i++) {
            ProductUIElement ui = new ProductUIElement();

            final int thumbLayoutID = (i == 0 ? R.id.idThumbImageLayout1 : R.id.idThumbImageLayout2);
            final int progressBarID = (i == 0 ? R.id.idThumbProgessBar1 : R.id.idThumbProgessBar2);
            final int productThumbID = (i == 0 ? R.id.product_thumb_1 : R.id.product_thumb_2);
            final int imageViewID = (i == 0 ? R.id.thumb_image_1 : R.id.thumb_image_2);
            final int nameViewID = (i == 0 ? R.id.thumb_name_1 : R.id.thumb_name_2);
            final int originPriceViewID = (i == 0 ? R.id.thumb_origin_price_1 : R.id.thumb_origin_price_2);
            final int priceViewID = (i == 0 ? R.id.thumb_price_1 : R.id.thumb_price_2);
            final int localPriceViewID = (i == 0 ? R.id.thumb_local_price_1 : R.id.thumb_local_price_2);
            final int saleViewID = (i == 0 ? R.id.thumb_stock_1 : R.id.thumb_stock_2);
            final int stockPanelViewID = (i == 0 ? R.id.thumb_image_stock_1 : R.id.thumb_image_stock_2);

            ViewGroup linearLayout = (ViewGroup) itemView.findViewById(productThumbID);
            ui.thumbLayout = (RelativeLayout) linearLayout.findViewById(thumbLayoutID);
            ui.productImageView = (ImageView) linearLayout.findViewById(imageViewID);
            ui.progressBar = (ProgressBar) linearLayout.findViewById(progressBarID);
            ui.productNameTextView = (TextView) linearLayout.findViewById(nameViewID);
            ui.retailPriceTextView = (TextView) linearLayout.findViewById(priceViewID);
            ui.originPriceTextView = (TextView) linearLayout.findViewById(originPriceViewID);
            ui.localPriceTextView = (TextView) linearLayout.findViewById(localPriceViewID);
            ui.stockTextView = (TextView) linearLayout.findViewById(saleViewID);
            ui.stockPanelImageView = (ImageView) linearLayout.findViewById(stockPanelViewID);

            // Position the stock badge and its label relative to the square thumbnail
            int imageWidth = (int)(screenWidth * 0.45);
            // Horizontal inset of the badge within half the screen, e.g. width 1080 gives
            // imageWidth 486, (540 - 486) / 2 - 13 = 14, with a bottom padding of 48.
            int offsetStock = (screenWidth / 2 - imageWidth) / 2 - 13;
            ui.stockPanelImageView.setPadding(offsetStock,0,0,(int)(imageWidth * 0.1));
            // Relies on the stock badge already having a drawable from the layout, since its
            // intrinsic size places the label text over the badge.
            int yOffset = (int)(imageWidth * 0.1 + ui.stockPanelImageView.getDrawable().getIntrinsicHeight() * 0.32);
            int xOffset = (int)(ui.stockPanelImageView.getDrawable().getIntrinsicWidth() * 0.15);
            ui.stockTextView.setPadding(offsetStock + xOffset,0,0,yOffset);

            // Makes the thumbnail container square at 45% of the screen width.
            ui.thumbLayout.getLayoutParams().width = imageWidth;
            ui.thumbLayout.getLayoutParams().height = imageWidth;

            ui.productImageView.setImageDrawable(null);
            // The slot index stored as the tag is what the click handler reads back to pick the
            // slot.
            linearLayout.setTag(i);
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at click time, so clicks before
                    // setProductSelectedListener are only logged.
                    int index = (int)v.getTag();
                    if(index < mProductUIArray.length) {
                        Log.d("DEBUG","collection clicked: " + mProductUIArray[index].collectionID);
                        if(mOnProductSelected != null) {
                            mOnProductSelected.OnProductSelected(mProductUIArray[index].collectionID);
                        }
                    }
                }
            });
            ui.linearLayout = linearLayout;
            mProductUIArray[i] = ui;
        }
    }

    public void setProductSelectedListener(OnProductSelectedListener selected) {
        mOnProductSelected = selected;
    }


    /**
     * An empty array returns without touching any view, leaving the previous content; entries
     * beyond the second are ignored.
     */
    public void setProductInfo(Context context, ProductInfo[] productInfoArray , final float currencyRate,final String currencyName,int tag ) {

        if(productInfoArray.length == 0) {
            return;
        }

        mHolderTag = tag;

        int num = productInfoArray.length > 2 ? 2 : productInfoArray.length;

        for(int i = 0; i < num; ++ i ) {
            mProductUIArray[i].collectionID = productInfoArray[i].collectionID;
            mProductUIArray[i].productImageView.setVisibility(View.VISIBLE);
            // Clears the old picture and shows the spinner until receiveImage delivers the new
            // one, so a reused row never shows the previous product's image.
            mProductUIArray[i].productImageView.setImageDrawable(null);
            mProductUIArray[i].progressBar.setVisibility(View.VISIBLE);
            mProductUIArray[i].productNameTextView.setText(productInfoArray[i].productName);
            // Both prices use the default locale and append the store's currency ISO code from
            // ServerCenter.
            mProductUIArray[i].retailPriceTextView.setText(String.format(Locale.getDefault(), "$%.2f %s", productInfoArray[i].price, ServerCenter.getInstance(context).getStoreInfo().currencyISO));
            mProductUIArray[i].originPriceTextView.setText(String.format(Locale.getDefault(), "$%.2f %s", productInfoArray[i].originPrice,ServerCenter.getInstance(context).getStoreInfo().currencyISO));

            // Strike-through is always set on the original price; only its visibility changes per
            // case below.
            mProductUIArray[i].originPriceTextView.setPaintFlags(mProductUIArray[i].originPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );

            if(productInfoArray[i].isVisible) {
                // Treats a difference above 0.009 as a sale to tolerate float rounding, e.g. 20.00
                // against 19.99 is on sale while equal prices show in stock.
                if((productInfoArray[i].originPrice - productInfoArray[i].price) > 0.009) {
                    mProductUIArray[i].stockTextView.setText(R.string.on_sale);
                    mProductUIArray[i].originPriceTextView.setVisibility(View.VISIBLE);
                    mProductUIArray[i].stockPanelImageView.setImageResource(R.mipmap.image_stock_red);
                } else {
                    mProductUIArray[i].stockTextView.setText(R.string.in_stock);
                    mProductUIArray[i].originPriceTextView.setVisibility(View.GONE);
                    mProductUIArray[i].stockPanelImageView.setImageResource(R.mipmap.image_stock);
                }
            } else {
                mProductUIArray[i].stockTextView.setText(R.string.sold_out);
                mProductUIArray[i].originPriceTextView.setVisibility(View.GONE);
                mProductUIArray[i].stockPanelImageView.setImageResource(R.mipmap.image_stock_gray);
            }
            // A non-positive rate hides the estimate with INVISIBLE, keeping its space; otherwise
            // e.g. price 10.00 at rate 7.5 shows 75.00 with currencyName.
            if(currencyRate <= 0) {
                mProductUIArray[i].localPriceTextView.setVisibility(View.INVISIBLE);
            } else {
                mProductUIArray[i].localPriceTextView.setVisibility(View.VISIBLE);
                mProductUIArray[i].localPriceTextView.setText(String.format(Locale.getDefault(),context.getString(R.string.item_info_approximately) + " %.2f %s", productInfoArray[i].price*currencyRate, currencyName));
            }
            // Re-enables the second slot on every pass, undoing the hiding done by an earlier
            // one-product bind of this reused holder.
            mProductUIArray[1].linearLayout.setVisibility(View.VISIBLE);
            mProductUIArray[1].linearLayout.setClickable(true);
            // Recorded before the request so receiveImage can tell whether an arriving image still
            // belongs to this slot.
            mProductUIArray[i].imageURL = productInfoArray[i].productImageURL;
            ServerCenter.getInstance(context).downloadImage(this,productInfoArray[i].productImageURL,mHolderTag+i,false);
        }
        // With one product the second slot is made INVISIBLE rather than GONE, so the first keeps
        // its half-width position, and it stops taking clicks.
        if(num == 1) {
            mProductUIArray[1].linearLayout.setVisibility(View.INVISIBLE);
            mProductUIArray[1].linearLayout.setClickable(false);
        }
    }

    /**
     * Download progress is not shown; the spinner stays until receiveImage hides it.
     */
    @Override
    public void updateProgress(int progress, String imageURL,int tag){

    }

    @Override
    public void receiveImage(Bitmap image,String imageURL,boolean isImmediately,int tag) {
        int index = tag  - mHolderTag;
        // The URL comparison drops images requested for a product this slot no longer shows after
        // rebinding.
        if(index >= 0 && mProductUIArray != null && mProductUIArray.length > index && mProductUIArray[index].productImageView != null && imageURL.equals(mProductUIArray[index].imageURL)) {
            mProductUIArray[index].productImageView.setImageBitmap(image);
            mProductUIArray[index].progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Per-slot view references plus the collection id reported on click and the image URL awaited
     * for that slot.
     */
    private class ProductUIElement {
        String collectionID;
        String imageURL;
        ViewGroup linearLayout;
        ImageView productImageView;
        RelativeLayout thumbLayout;
        ProgressBar progressBar;
        TextView productNameTextView;
        TextView retailPriceTextView;
        TextView originPriceTextView;
        TextView localPriceTextView;
        TextView stockTextView;
        ImageView stockPanelImageView;
    }

}
