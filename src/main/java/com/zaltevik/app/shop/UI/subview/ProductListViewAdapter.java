/*
 * Feeds a RecyclerView grid in which each row holds two products. It works in one of two modes:
 * all products in array order, or one category. A category's collection IDs are looked up in the
 * product array, so its products appear in the category's order. setProductInfoArray loads the
 * data and resets to all products; showCategory switches mode; selection events from each row's
 * holder are forwarded to one OnProductSelected listener.
 */
package com.zaltevik.app.shop.UI.subview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKStoreInfo;
import com.zaltevik.app.shop.R;

/**
 * The adapter position is a row, not a product; product indexes are derived as position times two.
 */
public class ProductListViewAdapter extends RecyclerView.Adapter<ProductListViewHolder> {

    private Context mContext;
    private ShopSDKProductInfo[] mProductInfoArray;
    /**
     * Each category lists collection IDs that must match collectionID values in mProductInfoArray.
     */
    private ShopSDKStoreInfo.CategoryInfo[] mCategoryInfoArray;

    private float mLocalCurrencyRate = 0;
    private String mLocalCurrencyName;
    /**
     * Any negative index means "show every product"; showCategory maps invalid indexes here.
     */
    public static final int CATEGORY_ALL_INDEX = -1;
    private int mCurrentCategoryIndex = CATEGORY_ALL_INDEX;

    private OnProductSelected mOnProductSelected;

    public ProductListViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores shallow copies of both arrays, so later changes to the caller's arrays do not change
     * the adapter, and always resets to all products. It does not notify the view; callers such as
     * clear() do that.
     */
    public void setProductInfoArray(ShopSDKProductInfo[] productInfo,
            ShopSDKStoreInfo.CategoryInfo[] categoryInfoArray) {
        if (productInfo != null) {
            mProductInfoArray = productInfo.clone();
        } else {
            mProductInfoArray = null;
        }

        if (categoryInfoArray != null) {
            mCategoryInfoArray = categoryInfoArray.clone();
        } else {
            mCategoryInfoArray = null;
        }

        mCurrentCategoryIndex = CATEGORY_ALL_INDEX;
    }

    public void clear() {
        setProductInfoArray(null, null);
        notifyDataSetChanged();
    }

    /**
     * A null category array, an index at or past its length, or a negative index all fall back to
     * showing every product.
     */
    public void showCategory(int categoryIndex) {
        if (mCategoryInfoArray == null ||
                mCategoryInfoArray.length <= categoryIndex ||
                categoryIndex < 0) {
            mCurrentCategoryIndex = CATEGORY_ALL_INDEX;
        } else {
            mCurrentCategoryIndex = categoryIndex;
        }
        notifyDataSetChanged();
    }

    @Override
    public final ProductListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductListViewHolder(parent, R.layout.item_product_thumb);
    }

    /**
     * Builds one or two ProductInfo entries for the row and passes them to the holder; rows past
     * the data return without binding.
     */
    @Override
    public final void onBindViewHolder(ProductListViewHolder holder, int position) {

        // Each row shows two products
        if (mCurrentCategoryIndex < 0 && mProductInfoArray != null) {
            // Row 2 uses products 4 and 5; with only 5 products, index 5 does not exist, so the
            // row gets a one-element array.
            int productInfoArrayIndex = position * 2;
            int nextIndex = productInfoArrayIndex + 1;
            if (mProductInfoArray.length <= productInfoArrayIndex) {
                return;
            }
            ProductListViewHolder.ProductInfo[] productInfo;
            if (mProductInfoArray.length > nextIndex) {
                productInfo = new ProductListViewHolder.ProductInfo[2];
            } else {
                productInfo = new ProductListViewHolder.ProductInfo[1];
            }

            for (int i = 0; i < productInfo.length; i++) {
                ShopSDKProductInfo pi = mProductInfoArray[i + productInfoArrayIndex];

                productInfo[i] = new ProductListViewHolder.ProductInfo();
                if (pi.imageArray.length > 0) {
                    productInfo[i].productImageURL = pi.imageArray[0];
                }
                productInfo[i].productName = pi.name;
                productInfo[i].price = pi.price;
                productInfo[i].originPrice = pi.originPrice;
                productInfo[i].collectionID = pi.collectionID;
                productInfo[i].isVisible = pi.isVisible;
            }

            // The last argument is the index of the row's first item: the product index here, and
            // the position within the category list in the category branch.
            holder.setProductInfo(mContext, productInfo, mLocalCurrencyRate, mLocalCurrencyName, productInfoArrayIndex);
            // The forwarding listener reads mOnProductSelected at click time, so a listener set
            // after binding still receives the clicks.
            holder.setProductSelectedListener(new ProductListViewHolder.OnProductSelectedListener() {
                @Override
                public void OnProductSelected(String collectionID) {
                    if (mOnProductSelected != null) {
                        mOnProductSelected.OnProductSelected(collectionID);
                    }
                }
            });

            return;
        }

        // Category branch: the same two-per-row layout, indexing the category's collection IDs
        // instead of the products.
        int collectionArrayIndex = position * 2;
        int nextIndex = collectionArrayIndex + 1;
        if (mCategoryInfoArray[mCurrentCategoryIndex].collectionIDArray.length <= collectionArrayIndex) {
            return;
        }


        ProductListViewHolder.ProductInfo[] productInfo;
        if (mCategoryInfoArray[mCurrentCategoryIndex].collectionIDArray.length > nextIndex) {
            productInfo = new ProductListViewHolder.ProductInfo[2];
        } else {
            productInfo = new ProductListViewHolder.ProductInfo[1];
        }
        for (int i = 0; i < productInfo.length; i++) {
            String collectionID = mCategoryInfoArray[mCurrentCategoryIndex].collectionIDArray[i + collectionArrayIndex];

            ShopSDKProductInfo pi = null;
            // Linear search by collectionID; the first matching product is used.
            for (ShopSDKProductInfo pii : mProductInfoArray) {
                if (pii.collectionID.equals(collectionID)) {
                    pi = pii;
                    break;
                }
            }
            // If any ID in the row has no matching product, the method returns without updating
            // this holder.
            if (pi == null) {
                return;
            }

            productInfo[i] = new ProductListViewHolder.ProductInfo();
            if (pi.imageArray.length > 0) {
                productInfo[i].productImageURL = pi.imageArray[0];
            }
            productInfo[i].productName = pi.name;
            productInfo[i].price = pi.price;
            productInfo[i].collectionID = pi.collectionID;
            productInfo[i].isVisible = pi.isVisible;
            productInfo[i].originPrice = pi.originPrice;
        }

        holder.setProductInfo(mContext, productInfo, mLocalCurrencyRate, mLocalCurrencyName, collectionArrayIndex);
        holder.setProductSelectedListener(new ProductListViewHolder.OnProductSelectedListener() {
            @Override
            public void OnProductSelected(String collectionID) {
                if (mOnProductSelected != null) {
                    mOnProductSelected.OnProductSelected(collectionID);
                }
            }
        });
    }

    public void updateLocalCurrencyRate(float localCurrencyRate, String localCurrencyName) {
        mLocalCurrencyRate = localCurrencyRate;
        mLocalCurrencyName = localCurrencyName;
        notifyDataSetChanged();
    }

    /**
     * Ids are just row positions, so they change whenever the mode or data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rounds up: 5 items give 5/2 + 5%2 = 3 rows. Counts category IDs when a category is shown,
     * and returns 0 whenever no product array is set.
     */
    @Override
    public int getItemCount() {
        if (mProductInfoArray == null) {
            return 0;
        }
        int totalCount = mProductInfoArray.length;
        if (mCurrentCategoryIndex >= 0) {
            totalCount = mCategoryInfoArray[mCurrentCategoryIndex].collectionIDArray.length;
        }
        return (totalCount / 2) + (totalCount % 2);
    }

    public interface OnProductSelected {
        void OnProductSelected(String collectionID);
    }

    public void setProductSelectedListener(OnProductSelected onProductSelected) {
        mOnProductSelected = onProductSelected;
    }

}
