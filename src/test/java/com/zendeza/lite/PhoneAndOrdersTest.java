/*
 * Tests the phone number screen and the My orders screen as Robolectric activities. submitPhone
 * types a number and clicks continue. The tests then check the toasts, the stored preference, the
 * RECEIVE_SMS request (direct or after a rationale dialog) and the start of the product list. My
 * orders is opened from the product list's account menu and filled from rows made with
 * OrderStatusTest.saveOrder and setOrderColumn. Its rows, status colours, empty state, started
 * sync service and dial intents are then checked.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.lite.service.OrderSyncService;
import com.zendeza.lite.ui.CapturePhoneNumberActivity;
import com.zendeza.lite.ui.OrdersActivity;
import com.zendeza.lite.ui.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.DbContract;

/**
 * Jobs 2 and 11: the phone number screen (the launcher) and My orders.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAndOrdersTest {

    private static void submitPhone(CapturePhoneNumberActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.edit_mobile)).setText(number);
        activity.findViewById(R.id.button_continue).performClick();
        // idle runs any work the click posted before the caller checks toasts, preferences or
        // started activities.
        TestSupport.idle();
    }

    @Test
    public void validNumberIsSavedAsksForReceiveSmsAndOpensHome() {
        CapturePhoneNumberActivity activity = Robolectric.setupActivity(CapturePhoneNumberActivity.class);

        submitPhone(activity, "");
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        // A nine-digit number is rejected like an empty one. Nothing is stored and no screen is
        // started.
        submitPhone(activity, "987654321");
        assertEquals("Please enter a valid 10 digit mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.getPhoneNumber(app()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        submitPhone(activity, "9876543210");
        assertEquals("9876543210", AppPreferences.getPhoneNumber(app()));
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is requested with code 101. The rationale test below expects the same
        // code after the dialog.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ProductListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new instance of the screen fills the field from the number saved in preferences.
        CapturePhoneNumberActivity again = Robolectric.setupActivity(CapturePhoneNumberActivity.class);
        assertEquals("9876543210", ((EditText) again.findViewById(R.id.edit_mobile)).getText().toString());
    }

    @Test
    public void receiveSmsIsExplainedFirstWhenDueAndNotAskedOnceGranted() {
        CapturePhoneNumberActivity activity = Robolectric.setupActivity(CapturePhoneNumberActivity.class);
        // When a rationale is due, submitting shows a dialog instead of requesting. Only its
        // positive button triggers the request.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);

        submitPhone(activity, "9876543210");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        CapturePhoneNumberActivity granted = Robolectric.setupActivity(CapturePhoneNumberActivity.class);
        // Once RECEIVE_SMS is granted, submitting makes no request at all.
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        submitPhone(granted, "9876543210");
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    private static void setOrderColumn(String dbId, String column, Object value) {
        ContentValues values = new ContentValues();
        // The value is stored as its string form, for example 1 becomes "1", through an update by
        // _id.
        values.put(column, String.valueOf(value));
        app().getContentResolver().update(DbContract.Orders.CONTENT_URI, values, "_id = ?", new String[]{dbId});
    }

    private static OrdersActivity openMyOrders() {
        ProductListActivity home = Robolectric.setupActivity(ProductListActivity.class);
        // The account menu item must start OrdersActivity. The same intent is then used to build
        // it, so any extras reach the screen, and setup runs it through to resumed.
        shadowOf(home).clickMenuItem(R.id.action_account);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
    }

    @Test
    public void myOrdersListsOrdersNewestFirstWithTheirStatus() throws Exception {
        String failed = OrderStatusTest.saveOrder("801", "S201");
        setOrderColumn(failed, "has_order_failed", 1);
        String success = OrderStatusTest.saveOrder("802", "E101", "S202");
        setOrderColumn(success, "order_id", 1200001);
        // The third order gets neither an order id nor a failure flag, so it stays pending. Newest
        // first puts 803, 802 and 801 at positions 0, 1 and 2.
        OrderStatusTest.saveOrder("803", "S203");

        OrdersActivity orders = openMyOrders();
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recycler_view);
        // Rows load asynchronously. The test waits for both laid-out children and an adapter count
        // of 3.
        waitUntil("the orders", () -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == 3);

        TextView processing = (TextView) list.getChildAt(0).findViewById(R.id.text_order_status);
        assertEquals("Status: Processing", processing.getText().toString());
        // A pending order has no id yet, so its order id view is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_order_id).getVisibility());
        List<String> second = TestSupport.texts(list.getChildAt(1));
        assertTrue(second.containsAll(Arrays.asList("Status: Success", "Order id: 1200001", "₹2510",
                "Harbor Lane", "PID : E101", "Tamsin Hale", "PID : S202")));
        // Position 2 may not be laid out yet, so the test scrolls to it and waits for its view
        // holder.
        list.scrollToPosition(2);
        waitUntil("the failed order", () -> list.findViewHolderForAdapterPosition(2) != null);
        TextView failedStatus = (TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.text_order_status);
        assertEquals("Status: Failed", failedStatus.getText().toString());
        assertEquals(ContextCompat.getColor(app(), android.R.color.holo_red_dark), failedStatus.getCurrentTextColor());

        // the pending order is asked after
        assertEquals(OrderSyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The contact button opens the dialer with a tel: URI through ACTION_DIAL and does not
        // place the call itself.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_contact_us).performClick();
        Intent dial = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+910000000000", dial.getDataString());
    }

    @Test
    public void noOrdersShowTheEmptyStateWithItsButtons() {
        OrdersActivity orders = openMyOrders();
        // The empty state appears only after loading finishes, so the test waits for its
        // continue-shopping button.
        waitUntil("the empty state", () -> orders.findViewById(R.id.button_continue_shopping) != null);
        assertTrue(TestSupport.texts(orders.findViewById(R.id.empty_view))
                .contains(orders.getString(R.string.label_my_orders_no_orders)));
        // With no pending orders, the sync service is not started.
        assertNull(shadowOf(app()).getNextStartedService());

        orders.findViewById(R.id.button_contact_us).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(orders).getNextStartedActivity().getAction());
        orders.findViewById(R.id.button_continue_shopping).performClick();
        // Continue shopping finishes My orders, which returns the user to the screen that opened
        // it.
        assertTrue(orders.isFinishing());
    }
}
