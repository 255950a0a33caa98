/*
 * Tests how saved orders change status through three routes: OrderSyncService polling the per-test
 * API server, incoming SMS broadcasts built by receiveSms, and alarms that
 * DelayedNotificationService turns into notifications. saveOrder and loadOrder write and reread
 * rows in the orders table through the content provider, and the assertions run on those reloaded
 * rows. alarms and fireAlarm read the shadow AlarmManager, so tests can count the scheduled
 * notices and fire them synchronously.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.service.DelayedNotificationService;
import com.zendeza.lite.service.OrderSyncService;
import com.zendeza.lite.ui.OrdersActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DbContract;

/**
 * Jobs 14 to 16: order status from the API, order SMS, and the notices both schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    /**
     * Each test gets its own server. deliverToApi queues status messages on it, and stop makes
     * later requests fail.
     */
    @Rule
    public final TestSupport.ApiServer api = new TestSupport.ApiServer();

    /**
     * Saves an order row as the shipping screen does; eyeglasses come with single vision lenses.
     */
    static String saveOrder(String requestId, String... productIds) throws Exception {
        List<Product> products = new ArrayList<>();
        for (String id : productIds) {
            Product product = TestSupport.catalogueProduct(id);
            // Only eyeglass products get a lens package. Other product types are stored as the
            // catalogue returns them.
            if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
                product.setLensPackage(product.getSingleVisionPackage());
            }
            products.add(product);
        }
        ContentValues values = new ContentValues();
        values.put("request_identifier", requestId);
        values.put("products", AppUtils.toJson(products));
        // The fixed grand total of 2510.0 is what My orders later shows as "₹2510".
        values.put("grand_total", 2510.0);
        values.put("placed_at", System.currentTimeMillis());
        values.put("has_power_follow_up", 0);
        values.put("data", "");
        // The last segment of the inserted row's URI is its _id, for example "1" for the first
        // row. Callers pass it to loadOrder and to _id selections.
        return app().getContentResolver().insert(DbContract.Orders.CONTENT_URI, values).getLastPathSegment();
    }

    /**
     * moveToFirst assumes the row exists. Order.fromCursor then reads whatever row the cursor is
     * on.
     */
    static Order loadOrder(String dbId) {
        try (Cursor cursor = app().getContentResolver().query(DbContract.Orders.CONTENT_URI, null, "_id = ?",
                new String[]{dbId}, null)) {
            cursor.moveToFirst();
            return Order.fromCursor(cursor);
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static void receiveSms(String body) throws Exception {
        // Only messages from this default sender change orders. The test that uses other sender
        // bytes expects the order row to stay unchanged.
        receiveSms(new byte[]{0x19, 0x09, 0x00, 0x00, 0x00, 0x00}, body);
    }

    /**
     * An incoming SMS as the carrier delivers it: a GSM SMS-DELIVER PDU with a UCS-2 body. The
     * sender is 12 digits in swapped semi-octets; +919000000000, the order gateway, by default.
     */
    static void receiveSms(byte[] sender, String body) throws Exception {
        // The PDU is built as fixed header bytes, then the sender, then fixed fields, then a
        // one-byte body length and the body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x0C, (byte) 0x91});
        pdu.write(sender);
        pdu.write(new byte[]{0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low eight bits, so the length byte is correct only for bodies
        // up to 127 characters. For example, "LK Success;1200077" has 18 characters, which is 36
        // bytes.
        pdu.write(text.length);
        pdu.write(text);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        // The "pdus" array and the "3gpp" format are the extras an SMS_RECEIVED_ACTION intent
        // carries. idle lets the receiver run before the caller asserts.
        app().sendBroadcast(intent);
        TestSupport.idle();
    }

    @Test
    public void orderSyncAppliesEachStatusToItsOrder() throws Exception {
        // Request 101 gets a PO and an SA message, request 102 only a PO, and request 103 nothing.
        // The test expects 101 placed, 102 still pending and not failed, and 103 failed.
        TestSupport.deliverToApi(api.server, "LK 1704032:PO:101|E101:1500:1:SINGLE_VISION:SV-AG");
        TestSupport.deliverToApi(api.server, "LK 1704032:SA:101|Asha Rao;560001;12 MG Road;9876543210");
        TestSupport.deliverToApi(api.server, "LK 1704032:PO:102|S201:1999:1::");
        String placed = saveOrder("101", "E101");
        String waiting = saveOrder("102", "S201");
        String lost = saveOrder("103", "S202");

        // startCommand(0, 1) only starts the sync. The rows change later, so the test polls with
        // waitUntil.
        Robolectric.buildService(OrderSyncService.class).create().startCommand(0, 1);
        waitUntil("the statuses", () -> loadOrder(placed).getOrderId() > 0 && loadOrder(lost).getHasOrderFailedAsBoolean());

        Order success = loadOrder(placed);
        assertEquals(api.server.getOrder("101").orderId, success.getOrderId());
        assertEquals(1, success.getOrderPlacementStatus());
        assertEquals(1, success.getShippingAddressAddedStatus());
        assertEquals(0, loadOrder(waiting).getOrderId());
        assertEquals(false, loadOrder(waiting).getHasOrderFailedAsBoolean());
        assertEquals("Order not received", loadOrder(lost).getOrderFailureMsg());
        // Two orders end placed or failed, and two alarms are expected. The still-pending order
        // adds none.
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void orderSmsUpdatesTheOrderItNames() throws Exception {
        String first = saveOrder("201", "E101");
        String second = saveOrder("202", "S201");

        // The body format is "LK Success;order id;request id". It sets the order id and a power
        // follow-up status of 1 on the row whose request_identifier matches.
        receiveSms("LK Success;1200042;201");
        assertEquals(1200042, loadOrder(first).getOrderId());
        assertEquals(1, loadOrder(first).getPowerFollowupStatus());

        // The body format is "LK Failed;message;request id". It stores the message and marks the
        // order failed.
        receiveSms("LK Failed;Address not serviceable;202");
        assertEquals("Address not serviceable", loadOrder(second).getOrderFailureMsg());
        assertEquals(true, loadOrder(second).getHasOrderFailedAsBoolean());
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void orderSmsWithoutRequestIdUpdatesTheLastOrderAndOtherSmsChangeNothing() throws Exception {
        String first = saveOrder("301", "E101");
        String last = saveOrder("302", "S201");

        // Neither a non-LK text nor the Shipped status sets an order id or schedules an alarm.
        receiveSms("Your OTP is 1234");
        receiveSms("LK Shipped;1200077;302");
        assertEquals(0, loadOrder(last).getOrderId());
        assertEquals(0, alarms().getScheduledAlarms().size());

        receiveSms(new byte[]{0x19, 0x08, 0x07, 0x06, 0x05, 0x04}, "LK Success;1200066;302");
        assertEquals(0, loadOrder(last).getOrderId());

        // With no request id, the status goes to the most recently saved order, 302, and order 301
        // is left untouched.
        receiveSms("LK Success;1200077");
        assertEquals(1200077, loadOrder(last).getOrderId());
        assertEquals(0, loadOrder(first).getOrderId());
        assertEquals("Your order of Harbor Lane has been placed successfully. Order id is 1200077.",
                fireAlarm().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void orderSyncStopsWhenNothingIsPendingOrTheRequestFails() throws Exception {
        // With no order pending, the service stops itself right after starting.
        assertTrue(shadowOf(Robolectric.buildService(OrderSyncService.class).create().startCommand(0, 1).get()).isStoppedBySelf());

        saveOrder("311", "E101");
        api.server.stop();
        OrderSyncService service = Robolectric.buildService(OrderSyncService.class).create().startCommand(0, 1).get();
        // When the server is stopped, the request fails and the service must still stop itself.
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Fires the next alarm as the system would and returns the notices shown so far.
     */
    private List<Notification> fireAlarm() {
        // getNextScheduledAlarm removes the alarm, so each call fires a different one.
        // handleIntent runs the notice synchronously. The returned list holds every notice shown
        // so far, which is why callers use get(0) and size.
        PendingIntent operation = alarms().getNextScheduledAlarm().operation;
        Intent intent = shadowOf(operation).getSavedIntent();
        Robolectric.buildIntentService(DelayedNotificationService.class, intent).create().handleIntent();
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent lastIntentOf(PendingIntent pendingIntent) {
        // The last of the saved intents is the one checked as the screen the notice opens.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void successNoticeNamesTheBrandsAndOpensMyOrders() throws Exception {
        String dbId = saveOrder("401", "E101", "S202", "E104");
        ContentValues values = new ContentValues();
        values.put("order_id", 1200007);
        // The order id is set directly, so the success notice has an id to quote without a sync.
        app().getContentResolver().update(DbContract.Orders.CONTENT_URI, values, "_id = ?", new String[]{dbId});

        DelayedNotificationService.scheduleSuccessNotification(app(), "401");
        // peek leaves the alarm in place so fireAlarm can fire it. The notice is due about 15000
        // ms after scheduling, with 1000 ms allowed for the time between scheduling and reading
        // the clock.
        long due = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertEquals(15000, due, 1000);
        Notification notice = fireAlarm().get(0);

        assertEquals("YAY! Order Placed!", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order of Harbor Lane, Tamsin Hale & Brisko has been placed successfully. Order id is 1200007.",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(OrdersActivity.class.getName(), lastIntentOf(notice.contentIntent).getComponent().getClassName());
    }

    @Test
    public void failureNoticeOpensMyOrdersAndAnUnknownOrderShowsNone() throws Exception {
        saveOrder("501", "S201", "E101");

        DelayedNotificationService.scheduleFailureNotification(app(), "501");
        Notification notice = fireAlarm().get(0);
        assertEquals("Your order of Harbor Lane & Harbor Lane has failed. Please try again.",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(OrdersActivity.class.getName(), lastIntentOf(notice.contentIntent).getComponent().getClassName());

        // Request 999 matches no order, so firing its alarm adds no notice and the list still
        // holds only the failure notice.
        DelayedNotificationService.scheduleSuccessNotification(app(), "999");
        assertEquals(1, fireAlarm().size());
    }
}
