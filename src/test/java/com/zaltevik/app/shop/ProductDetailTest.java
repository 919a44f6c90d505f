/*
 * Tests the product page opened from the home list. Each test launches the app against the stub
 * server, opens a product by tapping its thumbnail, and then works its selectors, buttons and
 * dialogs. Results are checked in three places: the page's views, the ServerCenter cart, and the
 * requests the stub server records. The ServerCenter singleton is dropped before each test, so
 * every cart starts empty.
 */
package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKOrderProductInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKProductInfo;
import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.UI.ProductDetailActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductDetailTest extends ShopTestCase {

    @Test
    public void pageShowsTheProductWithItsSelectorsAndPagesItsPictures() {
        HomeActivity home = launch();
        // The second price line is checked below, so the exchange rate must be known before the
        // page is built.
        waitFor(() -> ServerCenter.getInstance(null).getCurrencyExchangeRate() > 0);
        ProductDetailActivity page = openProduct(home, "Classic Heritage");
        assertEquals("Classic Heritage", text(page, R.id.item_view_product_name));
        assertTrue(text(page, R.id.item_view_description).startsWith("A slim dress watch"));
        assertEquals("120.00 USD", text(page, R.id.item_view_product_price1));
        // Both price lines fit one rate of 31.25 TWD per USD, since 120 × 31.25 = 3750.
        assertEquals("approximately\n3750.00 TWD", text(page, R.id.item_view_product_price2));
        // One selector per product type; the other tests pick from its Color and Strap selectors.
        assertEquals(2, ((android.view.ViewGroup) page.findViewById(R.id.item_view_type_selectors)).getChildCount());
        assertEquals(10, ((Spinner) page.findViewById(R.id.item_view_quantity_button)).getCount());

        ViewPager pager = page.findViewById(R.id.item_view_image_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // With two pictures, one step forward reaches the last index, 1, where the next button is
        // hidden; one step back returns to 0.
        click(page.findViewById(R.id.item_view_next_pic_button));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, page.findViewById(R.id.item_view_next_pic_button).getVisibility());
        click(page.findViewById(R.id.item_view_pre_pic_button));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void buyPutsTheMatchingProductInTheCartAndOpensIt() {
        HomeActivity home = launch();
        ProductDetailActivity page = openProduct(home, "Sport Chrono");
        // selectType idles the main looper after each selection, so the page has taken the choice
        // before the next step.
        selectType(page, "Color", "Blue");
        ((Spinner) page.findViewById(R.id.item_view_quantity_button)).setSelection(1);
        // settle runs the main looper so the quantity selection is delivered before the buy tap.
        settle();
        click(page.findViewById(R.id.item_view_buy_button));
        // returnTo asserts that the page is finishing and hands its result to the home screen; the
        // cart badge and drawer checks below depend on that step.
        returnTo(home, page);

        ShopSDKOrderProductInfo item = ServerCenter.getInstance(null).getOrderCart().getProducts().get(0);
        // Blue Sport Chrono is physical product 1022, and it is priced at its sale price of 89,
        // not the 129 origin price shown in the list.
        assertEquals(Arrays.asList("1022", 2, 89.0f), Arrays.asList(item.physicalProductID, item.quantity, item.price));
        // The badge reads "1" although the quantity is 2.
        assertEquals("1", text(home, R.id.idHomeCartNumberTextView));
        assertTrue(((DrawerLayout) home.findViewById(R.id.idHomeDrawerLayout)).isDrawerOpen(Gravity.END));
    }

    @Test
    public void aTypeLeftUnselectedGivesTheSelectionError() {
        HomeActivity home = launch();
        ProductDetailActivity page = openProduct(home, "Classic Heritage");
        // Strap is left unselected on purpose.
        selectType(page, "Color", "Black");
        click(page.findViewById(R.id.item_view_add_cart_button));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.item_info_dialog_title_selection_error), shadowOf(dialog).getTitle().toString());
        // The message ends with the name of the type that still has no value.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" Strap."));
        assertFalse(page.isFinishing());
        assertEquals(Collections.emptyList(), ServerCenter.getInstance(null).getOrderCart().getProducts());
    }

    @Test
    public void aCombinationNoProductIsMadeInStaysOutOfTheCart() {
        HomeActivity home = launch();
        ShopSDKProductInfo heritage = ServerCenter.getInstance(null).getStoreInfo().productInfoArray[0];
        // Cutting the array to its first three physical products is done before openProduct, so
        // the page is built from the shortened list.
        heritage.phyProductArray = Arrays.copyOf(heritage.phyProductArray, 3); // no longer made in black on steel
        ProductDetailActivity page = openProduct(home, "Classic Heritage");
        selectType(page, "Color", "Black");
        selectType(page, "Strap", "Steel");
        // Unlike the unselected case, no dialog is checked here, only that the page stays open and
        // the cart stays empty.
        click(page.findViewById(R.id.item_view_add_cart_button));
        assertFalse(page.isFinishing());
        assertEquals(Collections.emptyList(), ServerCenter.getInstance(null).getOrderCart().getProducts());
    }

    @Test
    public void soldOutProductSendsAValidEmailRequest() {
        HomeActivity home = launch();
        ProductDetailActivity page = openProduct(home, "Diver Pro");
        // The stock button layout is hidden for a sold-out product.
        assertEquals(View.GONE, page.findViewById(R.id.idItemInfoStockButtonLayout).getVisibility());

        // The same dialog flow runs twice: first with an invalid address, then with a valid one.
        // Only the valid one may reach the server.
        for (String email : new String[] {"not an e-mail", "fan@watch.example"}) {
            click(page.findViewById(R.id.idItemInfoIWantThisButton));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(page.getString(R.string.item_info_dialog_title_want_this), shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(email);
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            // Lets the background request reach the stub server before the next round or the final
            // check.
            settle();
        }
        // Each recorded request is the address, the product id and the product name joined by "|";
        // one entry means the invalid address was not sent.
        assertEquals(Arrays.asList("fan@watch.example|103|Diver Pro"), mServer.soldOutRequests());
    }

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
