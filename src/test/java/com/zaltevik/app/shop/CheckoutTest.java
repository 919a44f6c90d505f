/*
 * Drives the shop's cart, address, payment, notes and place-order flows through the home screen's
 * views, and checks what the screens show and what mServer records. Each test launches the app
 * with start(), fills the cart through product pages with addToCart, then works the right-hand
 * cart menu with tap, type and pickInDialog, reading results back as joined strings so one assert
 * covers a whole row or summary. placeOrder waits for the result dialog and the history reload
 * before returning the dialog's text, so later asserts on mServer.orders() and the history see the
 * finished order. mHome holds the current home screen and is replaced when a test starts it again.
 */
package com.zaltevik.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.zaltevik.app.server.ShopSDKServerModel.ShopSDKCreditCardInfo;
import com.zaltevik.app.shop.UI.HomeActivity;
import com.zaltevik.app.shop.UI.ProductDetailActivity;
import com.zaltevik.app.shop.misc.ServerCenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests are independent: each calls start() first, and those that need a successful payment switch
 * Braintree payments on before starting.
 */
public class CheckoutTest extends ShopTestCase {

    /**
     * A 16-digit number that the payment form accepts; shorter numbers get the length error, as
     * paymentFormRejectsWrongCardLengthCodeLengthAndPastExpiry shows.
     */
    private static final String VISA = "4111111111111111";

    /**
     * The home screen every helper reads views from; start() and startHome() set it.
     */
    private HomeActivity mHome;

    @Test
    public void cartDrawerListsItemsDeletesOneAndTotals() {
        start();
        addToCart("Classic Heritage", 1, "Color", "Black", "Strap", "Steel");
        addToCart("Sport Chrono", 2, "Color", "Blue");
        openCart();
        // Prices are per unit: the chrono row shows $89.00 for a quantity of 2.
        assertEquals(List.of("Classic Heritage | Color: Black | Strap: Steel | Qty: 1 | $120.00 USD",
                "Sport Chrono | Color: Blue | Qty: 2 | $89.00 USD"), cartLines());
        click(cartRow(0).findViewById(R.id.product_description_row_delete_button));
        assertEquals(List.of("Sport Chrono | Color: Blue | Qty: 2 | $89.00 USD"), cartLines());
        // The badge counts cart rows, not units: one row of quantity 2 still reads "1".
        assertEquals("1", text(R.id.idHomeCartNumberTextView));
        tap(R.id.idRightMenuTotalButton);
        // Subtotal 2 × $89.00 = $178.00, plus $10.00 shipping, gives $188.00.
        assertEquals("$178.00 USD | $10.00 USD | $188.00 USD", totals());
        assertEquals("$188.00 USD", text(R.id.idRightMenuTotalTextView));
    }

    @Test
    public void cartDeletesARowWhilePicturesDownload() {
        start();
        addToCart("Classic Heritage", 1, "Color", "Black", "Strap", "Steel");
        addToCart("Sport Chrono", 1, "Color", "Blue");
        // Emptied so the rows must download their pictures again while the delete happens.
        clearImageCache();
        openCart();
        ListView list = mHome.findViewById(R.id.idRightMenuItemCartListView);
        cartRow(1); // the list draws the second row too, which fetches its picture
        click(list.getChildAt(0).findViewById(R.id.product_description_row_delete_button));
        // Passes only once the picture lands on the row that remains after the delete.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.product_description_row_icon).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Sport Chrono | Color: Blue | Qty: 1 | $89.00 USD"), cartLines());
    }

    @Test
    public void cartShowsAndDeletesAProductTheStoreNoLongerLists() {
        start();
        addToCart("Leather Strap", 2);
        storeDropsItsStraps();
        openCart();
        // A product the store no longer lists shows the name "Product" and no type lines, but
        // keeps its quantity and price.
        assertEquals(List.of("Product | Qty: 2 | $25.00 USD"), cartLines());
        click(cartRow(0).findViewById(R.id.product_description_row_delete_button));
        assertEquals(List.of(), cartLines());
    }

    @Test
    public void shippingAddressTakesTheCountryPickerAndIsRefilledFromTheLastOrder() throws Exception {
        // Tests that leave this off get the failed purchase dialog, as
        // unpaidOrderGivesTheFailedDialog shows.
        Braintree.sPaymentsEnabled = true;
        start();
        addToCart("Leather Strap", 1);
        openCart();
        tap(R.id.idRightMenuAddressButton);
        // The country field starts at Taiwan before any choice.
        assertEquals("Taiwan", text(R.id.idShippingAddressCountryEditText));
        // Turning the country picker to value 2 gives Japan, per the next assert.
        pickInDialog(R.id.idShippingAddressCountryEditText, R.id.shipping_address_view_country_picker, 2);
        assertEquals("Japan", text(R.id.idShippingAddressCountryEditText));
        enterAddress("ann@example.com");
        assertEquals("Ann Lee", text(R.id.idRightMenuShipToTextView));
        // After Next on the address form the payment form is shown, with its Done button.
        assertTrue(mHome.findViewById(R.id.idPaymentDoneButton).isShown());
        enterCard(VISA, "123");
        placeOrder();
        assertEquals("Japan", mServer.orders().get(0).getString("country"));

        // the app starts again: a fresh ServerCenter, the same buyer
        resetServerCenter();
        // The new start must fill the address form from the last placed order, not from the cart
        // of the earlier run.
        start();
        openCart();
        tap(R.id.idRightMenuAddressButton);
        assertEquals("Ann Lee | Japan | ann@example.com", text(R.id.idShippingAddressNameEditText) + " | "
                + text(R.id.idShippingAddressCountryEditText) + " | " + text(R.id.idShippingAddressEmailEditText));
    }

    @Test
    public void paymentInfoTakesCardCodeAndExpiryAndShowsTheCardMasked() {
        start();
        openCart();
        tap(R.id.idRightMenuPaymentButton);
        // Two years ahead, so the expiry is never in the past.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        // The month picker is zero-based: value 2 shows as "03" on the next line.
        pickInDialog(R.id.idPaymentExpirationEditText, R.id.payment_view_date_picker_fragment_month, 2,
                R.id.payment_view_date_picker_fragment_year, year);
        assertEquals("03/" + year, text(R.id.idPaymentExpirationEditText));
        enterCard(VISA, "123");
        // Typed key by key, the number is grouped in fours as it is entered.
        assertEquals("4111 1111 1111 1111", text(R.id.idPaymentCardNumberEditText));
        // The cart summary masks all but the last four digits with twelve asterisks.
        assertEquals("************1111", text(R.id.idRightMenuPaymentTextView));
        // A card that passes checks closes the payment form.
        assertFalse(mHome.findViewById(R.id.idPaymentDoneButton).isShown());

        // the home screen is made again, the cart kept: Done without the picker keeps the card's expiry
        mHome = startHome();
        // The loading bar going away marks that the new home screen has finished its fetches.
        waitFor(() -> mHome.findViewById(R.id.idHomeLoadingProgressBar).getVisibility() != View.VISIBLE);
        openCart();
        tap(R.id.idRightMenuPaymentButton);
        assertEquals("03/" + year, text(R.id.idPaymentExpirationEditText));
        type(R.id.idPaymentSecurityCodeEditText, "123");
        tap(R.id.idPaymentDoneButton);
        ShopSDKCreditCardInfo card = ServerCenter.getInstance(null).getOrderCart().getCreditCard();
        // The stored month is one-based (3) while the picker value above was 2.
        assertEquals(VISA + " 3/" + year, card.creditCardNumber + " " + card.expireMonth + "/" + card.expireYear);
    }

    @Test
    public void deliveryNotesGoWithTheOrder() throws Exception {
        Braintree.sPaymentsEnabled = true;
        start();
        addToCart("Leather Strap", 1);
        checkout();
        assertEquals(str(R.string.prefer_delivery_daytime), text(R.id.idRightMenuNotesTextView));
        tap(R.id.idRightMenuNotesButton);
        ((ViewGroup) mHome.findViewById(R.id.idNotesDaytimeRadioButton).getParent()).getChildAt(1).performClick();
        type(R.id.idNotesMessageEditText, "Leave it at the door");
        tap(R.id.idNotesDoneButton);
        assertEquals(str(R.string.prefer_delivery_evening), text(R.id.idRightMenuNotesTextView));
        placeOrder();
        JSONObject order = mServer.orders().get(0);
        // Evening is sent as prefer_delivery 2, together with the typed message.
        assertEquals("2 | Leave it at the door", order.getInt("prefer_delivery") + " | " + order.getString("prefer_msg"));
    }

    @Test
    public void placeOrderPaysPlacesTheOrderEmptiesTheCartAndReloadsTheHistory() throws Exception {
        Braintree.sPaymentsEnabled = true;
        start();
        addToCart("Sport Chrono", 2, "Color", "Blue");
        checkout();
        assertEquals(str(R.string.home_dialog_title_purchase_success) + ": " + str(R.string.home_dialog_message_purchase_success),
                placeOrder());
        // The first dialog shown during the sale is the processing view, which must hold a
        // ProgressBar and be closed once the result dialog is up.
        Dialog processing = ShadowDialog.getShownDialogs().get(0);
        assertTrue(((ViewGroup) processing.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        assertFalse(processing.isShowing());
        JSONObject order = mServer.orders().get(0);
        // The server gets the card type and its last four digits, and the $10.00 shipping charged
        // for this cart.
        assertEquals("Ann Lee | Visa 1111 | 10.00", order.getString("name") + " | " + order.getString("card_type") + " "
                + order.getString("card_number") + " | " + order.getString("shipping_price"));
        // The server's stock for the ordered item after the two units were sold.
        assertEquals(5, mServer.stock("1022"));
        // The newest history entry is the order just placed, so the history was reloaded.
        assertEquals(order.getString("id"), ServerCenter.getInstance(null).getHistoryOrder()[0].orderID);
        // An empty cart shows an empty badge, not "0".
        assertEquals("", text(R.id.idHomeCartNumberTextView));
    }

    @Test
    public void shippingIsFreeFromTheConfiguredAmountOn() {
        start();
        addToCart("Classic Heritage", 1, "Color", "Silver", "Strap", "Leather");
        addToCart("Steel Bracelet", 4, "Color", "Silver");
        openCart();
        tap(R.id.idRightMenuTotalButton);
        // Subtotal $300.00 gets free shipping, so the total equals the subtotal.
        assertEquals("$300.00 USD | $0.00 USD | $300.00 USD", totals());
        click(cartRow(0).findViewById(R.id.product_description_row_delete_button));
        // Without the watch, the four bracelets come to $180.00, below the free-shipping amount,
        // so $10.00 is charged again; the amount therefore lies above $180.00 and at most $300.00.
        assertEquals("$180.00 USD | $10.00 USD | $190.00 USD", totals());
        click(cartRow(0).findViewById(R.id.product_description_row_delete_button));
        // An empty cart is charged no shipping.
        assertEquals("$0.00 USD | $0.00 USD | $0.00 USD", totals());
    }

    @Test
    public void addressFormRejectsEmptyFieldsAndAnInvalidEmail() {
        start();
        openCart();
        tap(R.id.idRightMenuAddressButton);
        tap(R.id.idShippingAddressNextButton);
        // Next with all fields empty shows the fill-in tip.
        assertEquals(str(R.string.shipping_error_please_fill), tip(R.id.idShippingAddressTipTextView));
        // The empty email field also swaps its hint for an error text.
        assertEquals(str(R.string.shipping_error_email),
                ((EditText) mHome.findViewById(R.id.idShippingAddressEmailEditText)).getHint().toString());
        enterAddress("ann.example.com");
        // An email without "@" passes the empty check but fails the format check.
        assertEquals(str(R.string.shipping_invalid_email), tip(R.id.idShippingAddressTipTextView));
        // A rejected address leaves the cart's ship-to line empty.
        assertEquals("", text(R.id.idRightMenuShipToTextView));
    }

    @Test
    public void paymentFormRejectsWrongCardLengthCodeLengthAndPastExpiry() {
        start();
        openCart();
        // Twelve digits: too short for the length check.
        enterCard("411111111111", "123");
        assertEquals(str(R.string.payment_credit_card_number_length_error), tip(R.id.idPaymentTipButton));
        // A two-digit code fails the code length check.
        enterCard(VISA, "12");
        assertEquals(str(R.string.payment_credit_card_cvv_length_error), tip(R.id.idPaymentTipButton));
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Calendar months are zero-based like the month picker, so last month's Calendar values
        // can be fed in directly.
        pickInDialog(R.id.idPaymentExpirationEditText, R.id.payment_view_date_picker_fragment_month,
                lastMonth.get(Calendar.MONTH), R.id.payment_view_date_picker_fragment_year, lastMonth.get(Calendar.YEAR));
        enterCard(VISA, "123");
        assertEquals(str(R.string.payment_credit_card_expiration_error), tip(R.id.idPaymentTipButton));
        // None of the rejected cards reached the cart summary.
        assertEquals("", text(R.id.idRightMenuPaymentTextView));
    }

    @Test
    public void placeOrderAsksForAProductAnAddressAndACard() {
        start();
        openCart();
        // The checks run in order: a product first, then an address, then a card, each stopping
        // the order before the next.
        assertEquals(failed(R.string.right_menu_dialog_message_select_product), placeOrder());
        addToCart("Leather Strap", 1);
        assertEquals(failed(R.string.right_menu_dialog_message_fill_address), placeOrder());
        enterAddress("ann@example.com");
        assertEquals(failed(R.string.right_menu_dialog_message_fill_credit_card), placeOrder());
        // No rejected attempt reached the server.
        assertTrue(mServer.orders().isEmpty());
    }

    @Test
    public void unpaidOrderGivesTheFailedDialog() {
        start();
        addToCart("Leather Strap", 1);
        checkout();
        // With payments left off the payment fails, nothing is ordered and the cart stays as it
        // was.
        assertEquals(failed(R.string.home_dialog_message_purchase_failed) + " support@fmwatch.example.", placeOrder());
        assertTrue(mServer.orders().isEmpty());
        assertEquals("1", text(R.id.idHomeCartNumberTextView));
    }

    @Test
    public void orderBeyondTheStockIsRefused() {
        Braintree.sPaymentsEnabled = true;
        start();
        addToCart("Classic Heritage", 4, "Color", "Black", "Strap", "Steel");
        checkout();
        // Four ordered against a stock of three: the server refuses, keeps its stock and the cart
        // is kept.
        assertEquals(failed(R.string.home_dialog_message_purchase_failed) + " support@fmwatch.example.", placeOrder());
        assertTrue(mServer.orders().isEmpty());
        assertEquals(3, mServer.stock("1014"));
        assertEquals("1", text(R.id.idHomeCartNumberTextView));
    }

    /** Launches the app and waits also for the configuration and the countries. */
    private void start() {
        // Both values are loaded asynchronously; waitFor polls until ServerCenter has them.
        mHome = launch();
        waitFor(() -> ServerCenter.getInstance(null).getStoreConfiguration() != null
                && ServerCenter.getInstance(null).getAllCountryArray() != null);
    }

    /**
     * typeValues are pairs of type name and value, e.g. "Color", "Black".
     */
    private void addToCart(String name, int quantity, String... typeValues) {
        ProductDetailActivity page = openProduct(mHome, name);
        for (int i = 0; i < typeValues.length; i += 2) {
            selectType(page, typeValues[i], typeValues[i + 1]);
        }
        ((Spinner) page.findViewById(R.id.item_view_quantity_button)).setSelection(quantity - 1);
        // Lets the spinner's selection reach the page before Add to Cart reads it.
        idle();
        click(page.findViewById(R.id.item_view_add_cart_button));
        // Goes back to the home screen so the next product or cart step works on mHome.
        returnTo(mHome, page);
    }

    /** Opens the cart and enters a good address and card. */
    private void checkout() {
        openCart();
        enterAddress("ann@example.com");
        enterCard(VISA, "123");
    }

    private void enterAddress(String email) {
        tap(R.id.idRightMenuAddressButton);
        type(R.id.idShippingAddressNameEditText, "Ann Lee");
        type(R.id.idShippingAddressStreetEditText, "1-1 Umeda");
        type(R.id.idShippingAddressCityEditText, "Osaka");
        type(R.id.idShippingAddressZipEditText, "530-0001");
        type(R.id.idShippingAddressPhoneEditText, "+81 6 1234 5678");
        type(R.id.idShippingAddressEmailEditText, email);
        tap(R.id.idShippingAddressNextButton);
    }

    private void enterCard(String number, String securityCode) {
        tap(R.id.idRightMenuPaymentButton);
        type(R.id.idPaymentCardNumberEditText, number);
        type(R.id.idPaymentSecurityCodeEditText, securityCode);
        tap(R.id.idPaymentDoneButton);
    }

    /** Taps Place Order, waits for its dialog (and, after a sale, the history) and returns what the dialog said. */
    private String placeOrder() {
        tap(R.id.idRightMenuPlaceOrderButton);
        // The second check also waits for the history to catch up with the server's orders; after
        // a refused order both are unchanged, so only the dialog is waited for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ServerCenter.getInstance(null).getHistoryOrder().length == mServer.orders().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        // The dialog is closed and the looper idled so whatever its button starts has run before
        // the test goes on.
        dialog.dismiss();
        idle();
        return shown;
    }

    private String failed(int message) {
        return str(R.string.failed) + ": " + str(message);
    }

    private String str(int id) {
        return mHome.getString(id);
    }

    /** Types key by key into the emptied field. */
    private void type(int id, String text) {
        EditText field = mHome.findViewById(id);
        // Emptied first so a field already filled, as in repeated enterCard calls, is replaced and
        // not extended.
        field.setText("");
        for (char c : text.toCharArray()) {
            // Appending one character at a time fires the field's text watchers as a user's keys
            // would, which is how the card number gets its grouping.
            field.append(String.valueOf(c));
        }
    }

    /** Taps the field, turns the pickers (id, value, ...) of the dialog it opens, taps outside to close it. */
    private void pickInDialog(int fieldID, int... pickerValues) {
        // Focusing the field is what opens its picker dialog.
        assertTrue(mHome.findViewById(fieldID).requestFocus());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < pickerValues.length; i += 2) {
            NumberPicker picker = dialog.findViewById(pickerValues[i]);
            int old = picker.getValue();
            picker.setValue(pickerValues[i + 1]);
            // NumberPicker.setValue does not notify the listener, so the change is passed to it by
            // hand.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, pickerValues[i + 1]);
        }
        // Cancelling stands for a tap outside the dialog; the field must keep the picked value.
        dialog.cancel();
        idle();
    }

    /** A cart row as the list's adapter draws it (the list is only tall enough to show one). */
    private View cartRow(int position) {
        ListView list = mHome.findViewById(R.id.idRightMenuItemCartListView);
        // A null convertView makes the adapter build a fresh row, so rows off screen can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    /** The cart list, a line a row: name, types, quantity, price. */
    private List<String> cartLines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ListView) mHome.findViewById(R.id.idRightMenuItemCartListView)).getCount(); i++) {
            View row = cartRow(i);
            List<String> texts = new ArrayList<>();
            for (int id : new int[] {R.id.product_description_row_product_name, R.id.product_description_row_product_type_1,
                    R.id.product_description_row_product_type_2, R.id.product_description_row_product_quantity,
                    R.id.product_description_row_product_price}) {
                // Views a row does not have are skipped, so a product without types gives just
                // name, quantity and price.
                if (row.findViewById(id) != null) {
                    texts.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
            lines.add(String.join(" | ", texts));
        }
        return lines;
    }

    private String totals() {
        return text(R.id.idOrderPriceSubtotalTextView) + " | " + text(R.id.idOrderPriceShippingTextView) + " | "
                + text(R.id.idOrderPriceTotalTextView);
    }

    /** The form's error tip, when it shows. */
    private String tip(int id) {
        // A hidden tip reads as "", so asserts can tell no error from an error.
        return mHome.findViewById(id).isShown() ? text(id) : "";
    }

    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    /** Taps the home action bar's cart button. */
    private void openCart() {
        tap(R.id.home_view_cart_button);
    }

    private void tap(int id) {
        click(mHome.findViewById(id));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
