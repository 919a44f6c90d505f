package com.zaltevik.app.shop;

import android.widget.Spinner;
import android.widget.TextView;

import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import org.junit.Test;

/**
 * The start: does the host's part for the launcher activity against the stand-in server and
 * prints what the home screen shows. Run only by the README's start command; it asserts nothing.
 */
public class StartApp extends ShopTestCase {

    @Test
    public void start() {
        HomeActivity home = launch();
        // Waits for the rate so that the printed product lines include local prices.
        waitFor(() -> ServerCenter.getInstance(null).getCurrencyExchangeRate() > 0);
        System.out.println("Store: " + ServerCenter.getInstance(null).getStoreInfo().name);
        Spinner topLevel = home.findViewById(R.id.idHomeViewCategorySpinner);
        StringBuilder spinner = new StringBuilder();
        for (int i = 0; i < topLevel.getCount(); i++) {
            spinner.append(i > 0 ? ", " : "").append(topLevel.getItemAtPosition(i));
        }
        System.out.println("Categories: [" + spinner + "], category bar: " + shownCategories(home));
        for (String product : shownProducts(home)) {
            System.out.println("  " + product);
        }
        TextView cartNumber = home.findViewById(R.id.idHomeCartNumberTextView);
        // An empty badge means an empty cart and is printed as 0.
        System.out.println("Cart: " + (cartNumber.getText().length() == 0 ? "0" : cartNumber.getText()) + " item(s)");
    }
}
