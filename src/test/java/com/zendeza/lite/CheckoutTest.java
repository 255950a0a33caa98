/*
 * Covers the cart screen's rows and totals, the shipping form's checks, and placing an order
 * online through the stub API server or offline by SMS, ending at the order-complete screen.
 * saveCart writes carts straight into AppPreferences. openShipping opens the form with a fixed
 * grand total and follow-up flag, and fill types the four fields and submits. Outcomes are read
 * from the stub server, the Orders content provider, the saved cart, the next started activity and
 * the latest toast or dialog. On the SMS path, smsSent fires the sent PendingIntent, deliverToApi
 * passes the text to the stub server, and its reply comes back as an incoming SMS.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.CartActivity;
import com.zendeza.lite.ui.OrderCompleteActivity;
import com.zendeza.lite.ui.PrescriptionActivity;
import com.zendeza.lite.ui.ProductListActivity;
import com.zendeza.lite.ui.ShippingAddressActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.OfflineApiServer;
import unnamed.AppPreferences;
import unnamed.CartFragment;
import unnamed.DbContract;

/**
 * Jobs 7, 8 and 10: the cart, the shipping address with the order placed online or by SMS, and
 * the order complete screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * A JUnit rule holding the stub API server; its recorded requests and orders back the online
     * and SMS checks.
     */
    @Rule
    public final TestSupport.ApiServer api = new TestSupport.ApiServer();

    @Before
    public void setUp() {
        // The shipping form prefills its mobile field from this saved number, and openShipping
        // waits for it to appear.
        AppPreferences.savePhoneNumber(app(), "9876543210");
        // Cleared so a wait for the next order SMS cannot be satisfied by an earlier message.
        sms().clearLastSentTextMessageParams();
    }

    /**
     * A cart as the add to cart dialog leaves it: E101 with single vision (a prescription) twice,
     * and S201 once.
     */
    static Cart saveCart(boolean withEyeglasses) throws Exception {
        Cart cart = new Cart();
        if (withEyeglasses) {
            Product eyeglasses = TestSupport.catalogueProduct("E101");
            // Picks the product's own single-vision package as the selected lens.
            eyeglasses.setLensPackage(eyeglasses.getSingleVisionPackage());
            eyeglasses.setSelectedQuantity(2);
            cart.getProducts().add(eyeglasses);
        }
        cart.getProducts().add(TestSupport.catalogueProduct("S201"));
        AppPreferences.saveCart(app(), cart);
        return cart;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button on the newest dialog, then runs pending main-looper work so its effect is in
     * place before the next assertion.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }

    @Test
    public void cartShowsItsRowsAndTotalsAndADeleteMovesThem() throws Exception {
        saveCart(true);
        CartActivity cart = Robolectric.setupActivity(CartActivity.class);
        RecyclerView rows = (RecyclerView) cart.findViewById(R.id.recycler_view);
        waitUntil("the rows", () -> rows.getChildCount() > 0);

        assertEquals(cart.getString(R.string.label_cart_shipping_address_and_power_follow_up), text(cart, R.id.text_header_message));
        List<String> first = TestSupport.texts(rows.getChildAt(0));
        assertTrue(first.containsAll(Arrays.asList("Harbor Lane", "Quantity: 2", "Anti-glare single vision",
                "₹1500  ₹1200", "₹1500  ₹1000")));
        rows.scrollToPosition(2);
        // The price breakup sits lower in the list and is bound only after the scroll.
        waitUntil("the price breakup", () -> cart.findViewById(R.id.text_subtotal) != null);
        // subtotal (1500 + 1500) * 2 + 2999; discount (300 + 500) * 2 + 1000; taxes 5% of 6399
        assertEquals("₹8999", text(cart, R.id.text_subtotal));
        assertEquals(" - ₹2600", text(cart, R.id.text_discount));
        // The net amount is 8999 - 2600 - 10 = 6389. Taxes are 5% of 6399 = 319.95, shown as 319,
        // and the grand total is 6389 + 319.95 = 6708.95, shown as 6708.
        assertEquals(" - ₹10", text(cart, R.id.text_sms_discount));
        assertEquals("₹6389", text(cart, R.id.text_net_amount));
        assertEquals("₹319", text(cart, R.id.text_taxes));
        assertEquals("₹6708", text(cart, R.id.text_grand_total));

        rows.scrollToPosition(0);
        waitUntil("the first row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.getChildAt(0).findViewById(R.id.image_delete).performClick();
        // The negative button cancels the delete, so both items stay.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, AppPreferences.getCart(app()).getCartItemsCount());

        rows.getChildAt(0).findViewById(R.id.image_delete).performClick();
        assertEquals(cart.getString(R.string.msg_cart_delete_product),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming removes the first row, E101, and leaves S201 alone.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("S201", AppPreferences.getCart(app()).getProducts().get(0).getId());
        assertEquals(cart.getString(R.string.label_cart_shipping_address), text(cart, R.id.text_header_message));
        // S201 alone: subtotal 2999, less 1000 discount and 10 SMS discount gives 1989. Adding 5%
        // of 1999 (99.95) gives 2088.95, shown as 2088.
        assertEquals("₹2999", text(cart, R.id.text_subtotal));
        assertEquals("₹2088", text(cart, R.id.text_grand_total));

        cart.findViewById(R.id.button_check_out).performClick();
        Intent checkout = shadowOf(cart).getNextStartedActivity();
        assertEquals(ShippingAddressActivity.class.getName(), checkout.getComponent().getClassName());
        // Checkout carries the unrounded grand total, and no power follow-up once no eyeglasses
        // remain.
        assertEquals(2088.95, checkout.getDoubleExtra("grandTotal", 0), 0.001);
        assertFalse(checkout.getBooleanExtra("show_power_followup", true));
    }

    @Test
    public void cartWithoutSendSmsAsksForIt() throws Exception {
        saveCart(false);
        CartActivity cart = Robolectric.setupActivity(CartActivity.class);
        ((CartFragment) cart.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).checkSmsPermission();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(cart).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void emptyCartOffersToContinueShopping() {
        CartActivity cart = Robolectric.setupActivity(CartActivity.class);
        assertTrue(TestSupport.texts(cart.findViewById(R.id.empty_view)).contains(cart.getString(R.string.label_cart_empty)));
        cart.findViewById(R.id.button_continue_shopping).performClick();
        assertTrue(cart.isFinishing());
    }

    /**
     * Controller of the most recently opened shipping screen, kept so tests can drive its
     * lifecycle.
     */
    private ActivityController<ShippingAddressActivity> shippingScreen;

    private ShippingAddressActivity openShipping(boolean followUp) {
        Intent intent = new Intent(app(), ShippingAddressActivity.class)
                .putExtra("grandTotal", 6708.95).putExtra("show_power_followup", followUp);
        shippingScreen = Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup();
        ShippingAddressActivity shipping = shippingScreen.get();
        // The form counts as ready once the saved mobile number shows in its field.
        waitUntil("the saved mobile number", () -> text(shipping, R.id.edit_mobile).equals("9876543210"));
        return shipping;
    }

    private static void fill(Activity activity, String mobile, String pincode, String name, String address) {
        ((EditText) activity.findViewById(R.id.edit_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.edit_pincode)).setText(pincode);
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_address)).setText(address);
        activity.findViewById(R.id.button_submit).performClick();
        TestSupport.idle();
    }

    private static int orderRows() {
        // Counts every row in the Orders table; the cursor is closed by try-with-resources.
        try (Cursor cursor = app().getContentResolver().query(DbContract.Orders.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void eachMissingOrWrongFieldShowsItsMessageAndPlacesNothing() throws Exception {
        saveCart(true);
        ShippingAddressActivity shipping = openShipping(true);

        // Each row holds mobile, pincode, name, address and the expected toast, with exactly one
        // field empty or of the wrong length.
        String[][] cases = {
                {"", "560001", "Asha Rao", "12 MG Road", "Please enter your mobile number"},
                {"98765", "560001", "Asha Rao", "12 MG Road", "Please enter a valid 10 digit mobile number"},
                {"9876543210", "", "Asha Rao", "12 MG Road", "Please enter your pincode"},
                {"9876543210", "5600", "Asha Rao", "12 MG Road", "Please enter a valid 6 digit pincode"},
                {"9876543210", "560001", "", "12 MG Road", "Please enter your name"},
                {"9876543210", "560001", "Asha Rao", "", "Please enter your address"},
        };
        for (String[] fields : cases) {
            // Reset so that each case reads only its own toast.
            ShadowToast.reset();
            fill(shipping, fields[0], fields[1], fields[2], fields[3]);
            assertEquals(fields[4], ShadowToast.getTextOfLatestToast());
        }
        // 001400 spans the listed 110001 and 400001
        for (String pincode : new String[]{"999999", "001400"}) {
            fill(shipping, "9876543210", pincode, "Asha Rao", "12 MG Road");
            // A pincode outside the serviceable list brings up a dialog instead of a toast, and it
            // is dismissed before the next try.
            assertEquals(shipping.getString(R.string.msg_shipping_address_pincode_cod_not_available),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Advancing the looper 3 seconds lets any delayed work run; none of the rejected
        // submissions may reach the API or save an order.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(api.server.getRequests().isEmpty());
        assertEquals(0, orderRows());
    }

    private static Order lastOrder() {
        // Descending _id puts the newest order first.
        try (Cursor cursor = app().getContentResolver().query(DbContract.Orders.CONTENT_URI, null, null, null, "_id DESC")) {
            cursor.moveToFirst();
            return Order.fromCursor(cursor);
        }
    }

    @Test
    public void onlineOrderGoesToTheApiAndOpensThePowerFollowUp() throws Exception {
        saveCart(true);
        ShippingAddressActivity shipping = openShipping(true);
        fill(shipping, "9876543210", "560001", "Asha Rao", "12 MG Road");

        waitUntil("the next screen", () -> shadowOf(shipping).peekNextStartedActivity() != null);
        Intent next = shadowOf(shipping).getNextStartedActivity();
        assertEquals(PrescriptionActivity.class.getName(), next.getComponent().getClassName());
        // comm_medium 2 marks an order placed online; the SMS path sends 1.
        assertEquals(2, next.getIntExtra("comm_medium", 0));
        assertEquals("9876543210", next.getStringExtra("phone_no"));

        Order order = lastOrder();
        assertEquals(String.valueOf(order.getDatabaseId()), next.getStringExtra("db_id"));
        assertEquals(6708.95, order.getGrandTotal(), 0.001);
        assertEquals(Arrays.asList("E101", "S201"), Arrays.asList(order.getProducts().get(0).getId(),
                order.getProducts().get(1).getId()));
        // A placed order clears the saved cart.
        assertNull(AppPreferences.getCart(app()));

        OfflineApiServer.Order placed = api.server.getOrder(order.getRequestIdentifierId());
        // The server keeps each product as id, price, quantity, power type and lens code, and the
        // shipping details as name, pincode, address and mobile.
        assertEquals(Arrays.asList("E101", "1500", "2", "SINGLE_VISION", "SV-AG"), Arrays.asList(placed.products.get(0)));
        assertEquals(Arrays.asList("Asha Rao", "560001", "12 MG Road", "9876543210"), Arrays.asList(placed.shipping));
    }

    @Test
    public void orderWithoutFollowUpOpensOrderCompleteAndAFailedRequestSavesNothing() throws Exception {
        saveCart(false);
        ShippingAddressActivity shipping = openShipping(false);
        fill(shipping, "9876543210", "560001", "Asha Rao", "12 MG Road");
        waitUntil("the next screen", () -> shadowOf(shipping).peekNextStartedActivity() != null);
        assertEquals(OrderCompleteActivity.class.getName(),
                shadowOf(shipping).getNextStartedActivity().getComponent().getClassName());

        // The second attempt runs with the server stopped. It shows the failure toast, leaves the
        // one earlier order as the only row, keeps the cart and opens no screen.
        saveCart(false);
        api.server.stop();
        ShippingAddressActivity again = openShipping(false);
        fill(again, "9876543210", "560001", "Asha Rao", "12 MG Road");
        waitUntil("the failure", () -> "Unable to place order. Try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, orderRows());
        assertEquals(1, AppPreferences.getCart(app()).getCartItemsCount());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheOrderGoesOutSendsNothing() throws Exception {
        saveCart(false);
        openShipping(false);
        fill(shippingScreen.get(), "9876543210", "560001", "Asha Rao", "12 MG Road");
        // The screen is destroyed right after submit. The looper then runs for 3 seconds and other
        // threads get half a second, and still no request or order may appear.
        shippingScreen.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        TestSupport.idle();
        assertTrue(api.server.getRequests().isEmpty());
        assertEquals(0, orderRows());
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * The carrier's part: reports the last SMS as sent (or not) with the given result code.
     */
    private static void smsSent(int resultCode) throws Exception {
        // Clearing before firing lets the next wait detect the follow-up SMS rather than this one.
        PendingIntent sent = sms().getLastSentTextMessageParams().getSentIntent();
        sms().clearLastSentTextMessageParams();
        sent.send(app(), resultCode, null);
        TestSupport.idle();
    }

    private ShippingAddressActivity offlineCheckout(boolean followUp) {
        // With no active network the screen goes the SMS way, and its cost dialog must be
        // confirmed before anything is sent.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShippingAddressActivity shipping = openShipping(followUp);
        fill(shipping, "9876543210", "560001", "Asha Rao", "12 MG Road");
        Dialog costDialog = ShadowDialog.getLatestDialog();
        costDialog.findViewById(R.id.button_check_out).performClick();
        assertFalse(costDialog.isShowing());
        return shipping;
    }

    @Test
    public void offlineOrderAsksForSendSmsAndGoesOutBySms() throws Exception {
        saveCart(true);
        ShippingAddressActivity shipping = offlineCheckout(true);

        assertEquals(Manifest.permission.SEND_SMS, shadowOf(shipping).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 101 is the one the result is handed back with below.
        assertEquals(101, shadowOf(shipping).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // The permission result is delivered by calling the handler directly, after the grant has
        // been recorded on the application shadow.
        shipping.onRequestPermissionsResult(101, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        waitUntil("the order SMS", () -> sms().getLastSentTextMessageParams() != null);
        String cartMessage = sms().getLastSentTextMessageParams().getText();
        // The cart SMS has a fixed prefix and a three-digit request number, then products as
        // id:price:quantity:power type:lens code joined by ';'. Sunglasses leave the last two
        // fields empty.
        assertTrue(cartMessage, cartMessage.matches("LK 1704032:PO:\\d{3}\\|E101:1500:2:SINGLE_VISION:SV-AG;S201:1999:1::"));
        smsSent(Activity.RESULT_OK);
        // The stub server receives the text as if through the gateway; only after the first SMS is
        // reported sent does the address SMS follow.
        TestSupport.deliverToApi(api.server, cartMessage);

        waitUntil("the address SMS", () -> sms().getLastSentTextMessageParams() != null);
        String addressMessage = sms().getLastSentTextMessageParams().getText();
        assertTrue(addressMessage, addressMessage.endsWith("|Asha Rao;560001;12 MG Road;9876543210"));
        smsSent(Activity.RESULT_OK);
        String reply = TestSupport.deliverToApi(api.server, addressMessage);

        waitUntil("the next screen", () -> shadowOf(shipping).peekNextStartedActivity() != null);
        Intent next = shadowOf(shipping).getNextStartedActivity();
        assertEquals(PrescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("comm_medium", 0));
        assertNull(AppPreferences.getCart(app()));

        // the confirmation SMS the gateway sends back marks the order placed
        OrderStatusTest.receiveSms(reply);
        assertEquals(api.server.getOrder(lastOrder().getRequestIdentifierId()).orderId, lastOrder().getOrderId());
    }

    @Test
    public void smsThatFailsOrGetsNoResultPlacesNothing() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        saveCart(false);
        offlineCheckout(false);
        waitUntil("the order SMS", () -> sms().getLastSentTextMessageParams() != null);
        // A carrier error on the sent intent fails the order at once, with the failure toast.
        smsSent(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("Unable to place order. Try again", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        offlineCheckout(false);
        waitUntil("the order SMS", () -> sms().getLastSentTextMessageParams() != null);
        // With no result at all, nothing shows within 7 seconds but the failure toast is up by 9,
        // so the wait gives out between the two.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Unable to place order. Try again", ShadowToast.getTextOfLatestToast());

        // while the screen is away the wait stops, and it starts again on return
        ShadowToast.reset();
        sms().clearLastSentTextMessageParams();
        offlineCheckout(false);
        waitUntil("the order SMS", () -> sms().getLastSentTextMessageParams() != null);
        // Stopped for 9 seconds, the screen shows no toast. Resumed and given another 9 seconds,
        // it shows the failure, so the wait runs only while the screen is in front.
        shippingScreen.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowToast.getTextOfLatestToast());
        shippingScreen.restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("Unable to place order. Try again", ShadowToast.getTextOfLatestToast());

        // None of the three attempts saved an order, and the cart is still there.
        assertEquals(0, orderRows());
        assertEquals(1, AppPreferences.getCart(app()).getCartItemsCount());
    }

    @Test
    public void orderCompleteListsTheSavedOrderAndGoesHome() throws Exception {
        // saveOrder returns the database id the order-complete screen reads from its intent.
        String dbId = OrderStatusTest.saveOrder("601", "E101", "S201");

        Intent intent = new Intent(app(), OrderCompleteActivity.class).putExtra("db_id", dbId)
                .putExtra("is_from_prescription", true);
        OrderCompleteActivity complete = Robolectric.buildActivity(OrderCompleteActivity.class, intent).setup().get();
        // One item view per product in the saved order.
        waitUntil("the order", () -> ((android.view.ViewGroup) complete.findViewById(R.id.container_order_items)).getChildCount() == 2);

        List<String> texts = TestSupport.texts(complete.findViewById(R.id.container_order_items));
        assertTrue(texts.containsAll(Arrays.asList("Harbor Lane", "Anti-glare single vision", "₹1500  ₹1200")));
        // is_from_prescription picks the prescription variant of the title.
        assertEquals(complete.getString(R.string.label_order_placed_title_prescription), text(complete, R.id.text_title));

        complete.findViewById(R.id.button_continue).performClick();
        assertEquals(ProductListActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
        assertTrue(complete.isFinishing());

        // A fresh screen with the same intent checks that back also starts the home screen and
        // finishes.
        OrderCompleteActivity back = Robolectric.buildActivity(OrderCompleteActivity.class, intent).setup().get();
        back.onBackPressed();
        assertEquals(ProductListActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }
}
