/*
 * Tests order history, the order detail page, order cancelling, the store declarations and how a
 * closed home screen ignores server events, working against mServer. placeOrder fills the cart
 * through product pages, then sets a fixed address and Visa card on ServerCenter's cart and places
 * the order directly, waiting until the history has grown by one. openHistory and openOrder then
 * open the left menu's list and the detail page built from the history row's intent. The texts and
 * shown helpers turn a view tree into " | "-joined strings of its visible texts, so one assert
 * checks a whole row or page section. api sends a raw request to the server so a test can change
 * or read server state as another device would.
 */
package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.zaltevik.app.server.ShopSDKDef.ShopSDKDeclarationType;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKAddressInfo;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCreditCardInfo;
import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.UI.OrderDetailActivity;
import com.zaltevik.app.shop.UI.subview.ProcessingView;
import com.zaltevik.app.shop.misc.ServerCenter;
import com.zaltevik.app.shop.model.OrderCart;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderTest extends ShopTestCase {

    /**
     * Each array is a product name followed by type/value pairs for the product page.
     */
    private static final String[] HERITAGE = {"Classic Heritage", "Color", "Black", "Strap", "Steel"};
    private static final String[] CHRONO = {"Sport Chrono", "Color", "Blue"};
    private static final String[] LEATHER = {"Leather Strap"};

    @Test
    public void historyListsOrdersNewestFirst() throws Exception {
        HomeActivity home = launch();
        // The same variant added twice becomes one line of quantity 2: 2 × $120.00 + $10.00
        // shipping = $250.00.
        placeOrder(home, HERITAGE, HERITAGE);
        // $89.00 + $10.00 shipping = $99.00.
        placeOrder(home, CHRONO);
        ListView list = openHistory(home);
        List<JSONObject> orders = mServer.orders();
        // The newer order, mServer's second, is listed first.
        assertEquals(Arrays.asList(
                "Sport Chrono | Order date: " + date(orders.get(1)) + " | Status: Received | $ 99.00 USD",
                "Classic Heritage | Order date: " + date(orders.get(0)) + " | Status: Received | $ 250.00 USD"), shown(list));
        // Row 1 is the older order, so its id is the one passed to the detail page.
        assertTrue(shadowOf(list).performItemClick(1));
        assertEquals(orders.get(0).getString("id"), shadowOf(home).getNextStartedActivity().getStringExtra("order_id"));
    }

    @Test
    public void historyShowsEachOrdersPictureOnceDownloaded() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, CHRONO);
        ListView list = openHistory(home);
        clearImageCache();
        // Drawn after the cache was cleared, so its picture must be downloaded again.
        View row = list.getAdapter().getView(0, null, list); // drawn anew, the row fetches its picture again
        list.getAdapter().getCount(); // as a layout pass does while the picture downloads
        // Passes once the download reaches the row that asked for it.
        waitFor(() -> row.findViewById(R.id.history_view_row_icon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReusedHistoryRowShowsNoPictureOfItsFormerOrder() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, CHRONO);
        placeOrder(home, LEATHER);
        ListView list = openHistory(home);
        // The picture's server path, used below to find its cached file.
        String picture = ServerCenter.getInstance(null).getStoreInfo().productInfoArray[1].imageArray[0];
        storeDropsItsStraps();
        clearImageCache();
        View row = list.getAdapter().getView(1, null, list); // the Sport Chrono order fetches its picture again
        list.getAdapter().getView(0, row, list); // the row is reused for the strap order before the picture comes
        // The cache file name is the path with each "/" turned into "_"; its presence marks the
        // download as finished.
        waitFor(() -> new File(home.getFilesDir(), picture.replaceAll("/", "_")).exists());
        // The row now shows the strap order, so the chrono picture that arrived late must not be
        // put on it.
        assertFalse(((ImageView) row.findViewById(R.id.history_view_row_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void detailShowsTheOrderAndCancelsIt() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, HERITAGE, HERITAGE, LEATHER);
        ListView list = openHistory(home);
        OrderDetailActivity page = openOrder(home, list, 0);
        String id = mServer.orders().get(0).getString("id");
        int done = R.drawable.progressing_bar_cicle_done;
        int notDone = R.drawable.progressing_bar_circle_not_done;

        // A received order has only the first dot done.
        assertEquals(Arrays.asList(done, notDone, notDone), dots(page));
        // Three units: two watches and one strap, totalling $275.00.
        assertEquals(id + " | $275.00 USD (3 item(s)) | We have received your order. | Not yet shipped | Date not available yet",
                texts(page, R.id.order_detail_view_order_id, R.id.order_detail_view_order_total_description,
                        R.id.order_detail_view_state_description, R.id.order_detail_view_shipping_date, R.id.order_detail_view_deliver_date));
        assertEquals(Arrays.asList("Classic Heritage | Color: Black | Strap: Steel | Qty: 2 | $120.00 USD",
                "Leather Strap | Qty: 1 | $25.00 USD"), shown(page.findViewById(R.id.order_detail_view_shipment_item_list)));
        // Subtotal 2 × $120.00 + $25.00 = $265.00; the empty state field leaves no part in the
        // address.
        assertEquals("Mei Lin | 1 Zhongshan Rd\nTaipei, 100\nTaiwan | mei@example.com | 0912345678"
                + " | $265.00 USD | $10.00 USD | $275.00 USD | Visa ending in 1111",
                texts(page, R.id.order_detail_view_name, R.id.order_detail_view_address, R.id.order_detail_view_email,
                        R.id.order_detail_view_phone, R.id.order_detail_view_sub_total, R.id.order_detail_view_shipping,
                        R.id.order_detail_view_order_total, R.id.order_detail_view_order_payment));

        tap(page.findViewById(R.id.order_detail_view_order_inquiry));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail intent is wrapped in a chooser titled for email apps.
        assertEquals(Intent.ACTION_CHOOSER + " Choose an email app", chooser.getAction() + " " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND + " message/rfc822 [support@fmwatch.example] Order inquiry #" + id, mail.getAction() + " "
                + mail.getType() + " " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));

        AlertDialog confirm = openCancelDialog(page);
        assertEquals(page.getString(R.string.order_detail_dialog_title_order_cancel), shadowOf(confirm).getTitle().toString());
        assertEquals(page.getString(R.string.order_detail_dialog_message_order_cancel), shadowOf(confirm).getMessage().toString());
        synchronized (mServer) { // the stand-in answers only after the processing view has been seen
            tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
            // Holding mServer's lock keeps the server's reply back, so the processing view is
            // certainly still up here.
            assertTrue(processingView(page).getDialog().isShowing());
        }
        // The processing view is removed once the server has answered.
        waitFor(() -> processingView(page) == null);
        assertEquals(Arrays.asList(notDone, notDone, notDone), dots(page));
        assertEquals("Your order has been cancelled. | Cancelled | Not available", texts(page,
                R.id.order_detail_view_state_description, R.id.order_detail_view_shipping_date, R.id.order_detail_view_deliver_date));
        assertEquals(View.GONE, page.findViewById(R.id.order_detail_view_cancel_button).getVisibility());
        // The server's order state and the stock of both ordered items are read after the cancel.
        assertEquals("4 3 25", mServer.orders().get(0).getString("order_state") + " " + mServer.stock("1014") + " " + mServer.stock("1041"));
        // The history list on the home screen updates to the cancelled status without the test
        // reopening it.
        waitFor(() -> shown(list).get(0).contains("Status: Cancelled"));
    }

    @Test
    public void detailShowsAnItemTheStoreNoLongerLists() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, LEATHER);
        storeDropsItsStraps();
        OrderDetailActivity page = openOrder(home, openHistory(home), 0);
        assertEquals(Arrays.asList("Product | Qty: 1 | $25.00 USD"), shown(page.findViewById(R.id.order_detail_view_shipment_item_list)));
    }

    @Test
    public void cancelGoesOnWhenTheOrderPageIsRecreated() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, CHRONO);
        assertTrue(shadowOf(openHistory(home)).performItemClick(0));
        ActivityController<OrderDetailActivity> page = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        AlertDialog confirm = openCancelDialog(page.get());
        synchronized (mServer) {
            tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
            page.recreate(); // the screen turns while the processing view shows
        }
        // The recreated ProcessingView has no context set, so it dismisses itself; the new page
        // must still end up showing the cancelled state.
        waitFor(() -> processingView(page.get()) == null
                && texts(page.get(), R.id.order_detail_view_state_description).equals("Your order has been cancelled."));
    }

    @Test
    public void orderStaysWhenCancelIsDeclinedOrNoLongerPossible() throws Exception {
        HomeActivity home = launch();
        placeOrder(home, CHRONO);
        OrderDetailActivity page = openOrder(home, openHistory(home), 0);
        String id = mServer.orders().get(0).getString("id");

        tap(openCancelDialog(page).getButton(DialogInterface.BUTTON_NEGATIVE));
        // Lets anything the declined dialog might start run before the server's state is read.
        settle();
        // Declining leaves the order in its received state on the server.
        assertEquals("1", mServer.orders().get(0).getString("order_state"));

        api("q=cancel_order&order_id=" + id); // from another device, while the page still shows it received
        AlertDialog confirm = openCancelDialog(page);
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for a dialog other than the confirmation, with the processing view gone.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && processingView(page) == null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.order_detail_dialog_title_cancel_order_error), shadowOf(error).getTitle().toString());
        assertEquals(page.getString(R.string.order_detail_dialog_message_cancel_order_error) + " support@fmwatch.example",
                shadowOf(error).getMessage().toString());
        // A failed cancel leaves the page's state text as it was.
        assertEquals("We have received your order.", texts(page, R.id.order_detail_view_state_description));
    }

    @Test
    public void declarationsShowTheServersText() throws Exception {
        HomeActivity home = launch();
        tap(home.findViewById(R.id.home_view_more_button));
        WebView web = home.findViewById(R.id.idDeclarationWebView);
        // Each row: the menu item's id, the declaration type sent to the server and the title the
        // screen must show.
        Object[][] menu = {{R.id.idAbout, "about", "About"}, {R.id.idFAQ, "faq", "FAQ"},
            {R.id.idRefund, "refund", "Refunds & Exchanges"}, {R.id.idShipping, "delivery", "Shipping & Delivery"}};
        for (Object[] item : menu) {
            // The server's own text for that type, fetched directly for comparison.
            String content = new JSONObject(api("q=declaration&type=" + item[1])).getString("data");
            tap(home.findViewById((Integer) item[0]));
            // Waits until the web view has loaded data that contains the server's text.
            waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(content));
            assertTrue(web.isShown());
            assertEquals(item[2], texts(home, R.id.idDeclarationTitleTextView));
            assertEquals("text/html; charset=utf-8", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
            // Closes the declaration so the next menu item is opened from the menu again.
            tap(home.findViewById(R.id.idDeclarationFragmentCancelButton));
        }
    }

    @Test
    public void aClosedHomeScreenNoLongerTakesServerEvents() throws Exception {
        ActivityController<HomeActivity> closed = homeController();
        HomeActivity home = closed.get();
        // Both fetches must be done before the screen is closed, so nothing from them arrives
        // later.
        waitFor(() -> ServerCenter.getInstance(null).getStoreInfo() != null && ServerCenter.getInstance(null).getHistoryOrder() != null);
        tap(home.findViewById(R.id.home_view_more_button));
        tap(home.findViewById(R.id.idAbout));
        WebView web = home.findViewById(R.id.idDeclarationWebView);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Runs the home screen through to destroyed.
        closed.pause().stop().destroy();

        // Marks the web view and loading bar so any change made by a late event would show.
        web.loadDataWithBaseURL(null, "closed", "text/html", "UTF-8", null);
        home.findViewById(R.id.idHomeLoadingProgressBar).setVisibility(View.VISIBLE);
        final List<Object> events = new ArrayList<>();
        // A receiver of its own tells when ServerCenter has sent both finish events.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getSerializableExtra("event"));
            }
        }, new IntentFilter("com.zaltevik.app.ServerCenterNotification"));
        ServerCenter.getInstance(null).fetchStore();
        ServerCenter.getInstance(null).fetchDeclaration(ShopSDKDeclarationType.SHOPSDK_SERVER_DECLARATION_TYPE_ABOUT);
        waitFor(() -> events.contains(ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_STORE)
                && events.contains(ServerCenter.ListenerEventType.EVENT_FETCH_FINISH_DECLARATION));
        // The destroyed screen left the web view and the loading bar untouched.
        assertEquals("closed", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, home.findViewById(R.id.idHomeLoadingProgressBar).getVisibility());
    }

    /** Puts the products (name, then type/value pairs) in the cart and has the app place the order, paid by Visa. */
    private void placeOrder(HomeActivity home, String[]... products) {
        ServerCenter center = ServerCenter.getInstance(null);
        // The history length before, so the wait below knows when this order has arrived.
        int before = center.getHistoryOrder().length;
        for (String[] product : products) {
            // copyOfRange drops the name and leaves the type/value pairs.
            addToCart(home, product[0], Arrays.copyOfRange(product, 1, product.length));
        }
        ShopSDKAddressInfo address = new ShopSDKAddressInfo();
        address.name = "Mei Lin";
        address.phone = "0912345678";
        address.email = "mei@example.com";
        address.country = "Taiwan";
        address.state = "";
        address.city = "Taipei";
        address.zip = "100";
        address.street = "1 Zhongshan Rd";
        ShopSDKCreditCardInfo card = new ShopSDKCreditCardInfo();
        card.creditCardNumber = "4111111111111111";
        card.cvv = "123";
        card.expireMonth = 12;
        // December of next year, so the card is never expired.
        card.expireYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        OrderCart cart = center.getOrderCart();
        cart.setAddress(address);
        cart.setCreditCard(card);
        Braintree.sPaymentsEnabled = true;
        // Placed through ServerCenter directly, not through the cart menu.
        center.placeOrder(home);
        waitFor(() -> center.getHistoryOrder().length == before + 1);
    }

    /** Opens the left menu's order history; returns its list once every order is shown. */
    private static ListView openHistory(HomeActivity home) {
        tap(home.findViewById(R.id.home_view_more_button));
        tap(home.findViewById(R.id.idOrderHistory));
        ListView list = home.findViewById(R.id.idHistoryItemListView);
        // The list must be shown and hold a child for each history order.
        waitFor(() -> list.isShown() && list.getChildCount() == ServerCenter.getInstance(null).getHistoryOrder().length);
        return list;
    }

    /** Taps the history row; returns the order page the host then opens. */
    private static OrderDetailActivity openOrder(HomeActivity home, ListView list, int position) {
        assertTrue(shadowOf(list).performItemClick(position));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup() runs the page through create, start and resume.
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    private static AlertDialog openCancelDialog(OrderDetailActivity page) {
        tap(page.findViewById(R.id.order_detail_view_cancel_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ProcessingView processingView(Activity activity) {
        // Null once no ProcessingView remains in the activity's fragment manager.
        return (ProcessingView) activity.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ProcessingView).findFirst().orElse(null);
    }

    /** What each child of the list (history rows, order items) shows. */
    private static List<String> shown(ViewGroup list) {
        List<String> children = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            children.add(texts(list.getChildAt(i)));
        }
        return children;
    }

    /** The drawables of the progress dots: received, in process, shipped. */
    private static List<Integer> dots(Activity page) {
        List<Integer> dots = new ArrayList<>();
        for (int id : new int[] {R.id.order_detail_view_receive_dot, R.id.order_detail_view_inprocess_dot, R.id.order_detail_view_shipped_dot}) {
            // The resource id the dot's background was made from tells done from not done.
            dots.add(shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId());
        }
        return dots;
    }

    private static String date(JSONObject order) throws Exception {
        // The server's create_time is parsed with a fixed US pattern, then formatted in the
        // device's medium date style, as the history row shows it.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(order.getString("create_time")));
    }

    /** The texts of the page's views with those ids, joined by " | ". */
    private static String texts(Activity page, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(texts(page.findViewById(id)));
        }
        return String.join(" | ", texts);
    }

    /** The texts a view shows, joined by " | ". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        // Views that are neither TextView nor ViewGroup give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Hidden children count as empty, and empty texts are dropped, so joins carry no blank
            // parts.
            String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" | ", texts);
    }

    /** Clicks a view the user can reach: shown and clickable. */
    private static void tap(View view) {
        // Unlike click, fails the test if the user could not reach the view.
        assertTrue(view.isShown() && view.isClickable());
        click(view);
    }

    /** A plain HTTP GET to the ShopSDK server with the store's keys, as another device would send it. */
    private String api(String query) throws Exception {
        // The query is appended to the server's API URL and the response read whole as UTF-8.
        try (InputStream in = new URL(mServer.apiUrl() + "?dk=YOUR_DEVELOPER_KEY&sk=YOUR_STORE_KEY&" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
