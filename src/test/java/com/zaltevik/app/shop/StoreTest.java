/*
 * Tests the home screen after start-up: the loaded store, the two-to-a-row product list, thumbnail
 * caching, image downloads, category filtering, local prices, search, and a store that fails to
 * load. Product lines come from shownProducts, which joins each visible text of a thumbnail with "
 * | ". withoutLocalPrices strips the trailing local price so most expectations hold whether or not
 * the exchange rate has arrived.
 */
package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoreTest extends ShopTestCase {

    /**
     * The store's products in list order, written as name, price, origin price when on sale, and
     * stock label. Sublists [1, 3) and [3, 5) are what the category filters expect.
     */
    private static final List<String> ALL_PRODUCTS = Arrays.asList(
            "Classic Heritage | $120.00 USD | In stock",
            "Sport Chrono | $89.00 USD | $129.00 USD | On sale",
            "Diver Pro | $210.00 USD | Sold out",
            "Leather Strap | $25.00 USD | In stock",
            "Steel Bracelet | $45.00 USD | In stock");

    @Test
    public void startOpensTheSampleStoreWithItsCountries() {
        HomeActivity home = launch();
        assertEquals("FM Watch Shop", ServerCenter.getInstance(null).getStoreInfo().name);
        // Only the second country is checked.
        assertEquals("Taiwan", ServerCenter.getInstance(null).getAllCountryArray()[1].name);
        assertTrue(home.findViewById(R.id.idHomeLoadingProgressBar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void storeShowsProductsTwoToARowWithBadgesAndCachedThumbnails() {
        HomeActivity home = launch();
        assertEquals(ALL_PRODUCTS, withoutLocalPrices(shownProducts(home)));
        ViewGroup recycler = home.findViewById(R.id.idHomeMiddleProductRecyclerView);
        // Five products at two per row fill three rows: 2, 2 and 1.
        assertEquals(3, ((ViewGroup) recycler.getChildAt(0)).getChildCount());

        final ImageView thumb = home.findViewById(R.id.thumb_image_1);
        // The thumbnail is set after a background download, so the test waits for it.
        waitFor(() -> thumb.getDrawable() != null);
        String url = ServerCenter.getInstance(null).getStoreInfo().productInfoArray[0].imageArray[0];
        // Cached pictures are stored in the files directory under the URL with every "/" turned
        // into "_", so "h/images/a.png" becomes "h_images_a.png".
        assertTrue(new File(home.getFilesDir(), url.replaceAll("/", "_")).exists());
    }

    @Test
    public void picturesComeAfterAForcedFetchAndWithoutALength() throws Exception {
        // A second local server on a port the system picks (port 0), which serves one picture
        // without a length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The picture folder is found by swapping "api/index.php" in the API URL for "images/".
        String url = mServer.apiUrl().replace("api/index.php", "images/");
        // The bytes of a real picture from the stub server, served again by the chunked server.
        byte[] png = new URL(url + "plain.png").openStream().readAllBytes();
        chunked.createContext("/", ex -> { // a length of 0 sends the picture chunked, with no Content-Length
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(png);
            ex.close();
        });
        chunked.start();
        // Results keyed by the tag passed to downloadImage.
        final Map<Integer, Bitmap> received = new HashMap<>();
        ServerCenter.ReceiveImageDelegate receiver = new ServerCenter.ReceiveImageDelegate() {
            @Override
            public void receiveImage(Bitmap image, String imageUrl, boolean isImmediately, int tag) {
                received.put(tag, image);
            }

            @Override
            public void updateProgress(int progress, String imageUrl, int tag) {
            }
        };
        ServerCenter center = ServerCenter.getInstance(RuntimeEnvironment.getApplication());
        center.downloadImage(receiver, url + "first.png", 1, true);
        center.downloadImage(receiver, url + "forced.png", 2, true); // cancels the first, still downloading
        center.downloadImage(receiver, "http://127.0.0.1:" + chunked.getAddress().getPort() + "/chunked.png", 3, false);
        // Only the last request is waited for; then both the forced picture and the chunked
        // picture must have arrived, while tag 1 is not checked.
        waitFor(() -> received.containsKey(3));
        // Stops the extra server at once, with no delay for open exchanges.
        chunked.stop(0);
        assertNotNull(received.get(2));
        assertNotNull(received.get(3));
    }

    @Test
    public void categoriesFilterTheProductList() {
        HomeActivity home = launch();
        Spinner topLevel = home.findViewById(R.id.idHomeViewCategorySpinner);
        assertEquals(View.VISIBLE, topLevel.getVisibility());

        // The second top-level entry shows a category bar and three of the five products.
        topLevel.setSelection(1);
        settle();
        assertEquals(Arrays.asList("All", "Classic", "Sport"), shownCategories(home));
        assertEquals(3, shownProducts(home).size());

        // Sport narrows the list to Sport Chrono and Diver Pro.
        click(categoryNamed(home, "Sport"));
        settle();
        assertEquals(ALL_PRODUCTS.subList(1, 3), withoutLocalPrices(shownProducts(home)));

        // The third top-level entry lists only the two straps.
        topLevel.setSelection(2);
        settle();
        assertEquals(ALL_PRODUCTS.subList(3, 5), withoutLocalPrices(shownProducts(home)));

        // The first top-level entry brings back all five products.
        topLevel.setSelection(0);
        settle();
        assertEquals(5, shownProducts(home).size());
    }

    @Test
    public void pricesShowTheirLocalCurrencyValue() {
        HomeActivity home = launch();
        waitFor(() -> ServerCenter.getInstance(null).getCurrencyExchangeRate() > 0);
        // The rate has arrived, so the main looper is idled once more to let the list show local
        // prices.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("TWD", ServerCenter.getInstance(null).getCurrencyName());
        // 89 USD × 31.25 = 2781.25 TWD, the same rate as on the product page.
        assertEquals("Sport Chrono | $89.00 USD | $129.00 USD | On sale | approximately 2781.25 TWD",
                shownProducts(home).get(1));
    }

    @Test
    public void searchFindsProductsOfTheLoadedStore() {
        HomeActivity home = launch();
        TabHost tabs = home.findViewById(R.id.idMiddleFragment);
        // The second tab is search, which shows no products until a query is made.
        tabs.setCurrentTab(1);
        settle();
        SearchView search = home.findViewById(R.id.idSearchBarSearchView);
        assertNotNull(search);
        assertEquals(0, shownProducts(home).size());

        // The upper-case "CHRONO" still finds Sport Chrono, so the query's case does not matter.
        search.setQuery("CHRONO water", true);
        settle();
        assertEquals(Arrays.asList("Sport Chrono | $89.00 USD | $129.00 USD | On sale"), withoutLocalPrices(shownProducts(home)));

        // A query with no match empties the list and shows the search result text.
        search.setQuery("tourbillon", true);
        settle();
        assertEquals(0, shownProducts(home).size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.idHomeSearchResultTextView).getVisibility());

        // Going back to the first tab restores all five products and hides the search result text.
        tabs.setCurrentTab(0);
        settle();
        assertEquals(5, shownProducts(home).size());
        assertTrue(home.findViewById(R.id.idHomeSearchResultTextView).getVisibility() != View.VISIBLE);
    }

    @Test
    public void storeFailingToLoadShowsTheFailedDialog() {
        // Points the app at a script that does not exist, so loading the store fails.
        System.setProperty("shopsdk.host", mServer.apiUrl().replace("index.php", "missing.php"));
        // startHome is used rather than launch, because launch would wait for store info that
        // never comes.
        HomeActivity home = startHome();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.home_dialog_message_load_store_failed), shadowOf(dialog).getMessage().toString());
        assertEquals(0, shownProducts(home).size());
    }

    /**
     * Throws if no item in the category bar shows that name.
     */
    private static View categoryNamed(HomeActivity home, String name) {
        ViewGroup bar = home.findViewById(R.id.idHomeMiddleCategoryLayout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(name)) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + name);
    }

    private static List<String> withoutLocalPrices(List<String> lines) {
        // The pattern drops " | approximately" and everything after it. The list is changed in
        // place and then returned.
        lines.replaceAll(line -> line.replaceAll(" \\| approximately.*", ""));
        return lines;
    }
}
