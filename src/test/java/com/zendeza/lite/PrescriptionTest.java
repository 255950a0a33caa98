/*
 * Drives the prescription screen through an order of two E101 units, one S201 and one E104, with
 * the order row written straight to the content provider. The open helper sets the step count:
 * each single-vision eyeglass unit gets a step, and S201 gets none. step, select and submit always
 * act on whichever step fragment is current. nextScreen waits for the activity that follows. The
 * tests check the sent prescriptions either in the local API server's order record or in the last
 * SMS shadowed by Robolectric.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.OrderCompleteActivity;
import com.zendeza.lite.ui.PrescriptionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DbContract;
import unnamed.PrescriptionProductFragment;

/**
 * Job 9: one prescription step per selected unit, then the PF message and order complete.
 */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionTest {

    /**
     * Each test gets a fresh server with the app's base URL pointed at it, so orders and requests
     * never carry over between tests.
     */
    @Rule
    public final TestSupport.ApiServer api = new TestSupport.ApiServer();

    /**
     * Kept so that a test can drive the lifecycle itself, as the leaving test does with pause,
     * stop and destroy.
     */
    private ActivityController<PrescriptionActivity> screen;
    private PrescriptionActivity activity;

    @Before
    public void setUp() {
        // Clears any earlier SMS so the SMS test's wait can only be satisfied by a message sent in
        // this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * An order of E101 single vision, S201, and E104 single vision or zero power.
     */
    private void open(String requestId, int commMedium, int firstQuantity, boolean secondWithPrescription)
            throws Exception {
        List<Product> products = new ArrayList<>();
        for (String id : new String[]{"E101", "S201", "E104"}) {
            Product product = TestSupport.catalogueProduct(id);
            // Only eyeglasses get a lens package, so S201 never gets a step.
            if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
                // E101 is always single vision; E104 is single vision only when
                // secondWithPrescription is set. For example, firstQuantity 2 with true gives
                // three steps (E101, E101, E104), and 1 with false gives one.
                product.setLensPackage(id.equals("E101") || secondWithPrescription
                        ? product.getSingleVisionPackage() : product.getZeroPowerPackage());
            }
            product.setSelectedQuantity(id.equals("E101") ? firstQuantity : 1);
            products.add(product);
        }
        // The row that saveOrder returns is then given this three-product list as JSON, and the
        // activity finds it through db_id.
        String dbId = OrderStatusTest.saveOrder(requestId, "E101");
        ContentValues values = new ContentValues();
        values.put("products", AppUtils.toJson(products));
        app().getContentResolver().update(DbContract.Orders.CONTENT_URI, values, "_id = ?", new String[]{dbId});

        // Tests pass comm_medium 1 when the prescriptions are expected by SMS and 2 when they are
        // expected at the API server.
        Intent intent = new Intent(app(), PrescriptionActivity.class).putExtra("db_id", dbId)
                .putExtra("phone_no", "9876543210").putExtra("comm_medium", commMedium);
        screen = Robolectric.buildActivity(PrescriptionActivity.class, intent).setup();
        activity = screen.get();
        // The step fragment is added through fragment transactions on the main looper, so its view
        // exists only after the looper has run.
        waitUntil("the first step", () -> step() != null && step().getView() != null);
    }

    /**
     * The step is nested inside the host fragment's child manager. A successful submit replaces
     * it, which is why tests compare fragment identity.
     */
    private Fragment step() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return host.getChildFragmentManager().findFragmentById(R.id.child_fragment_container);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) step().getView().findViewById(spinnerId)).setSelection(position);
    }

    /**
     * Idling after the click lets the toast, the step replacement and any posted work run before
     * the test asserts.
     */
    private void submit() {
        step().getView().findViewById(R.id.button_submit).performClick();
        TestSupport.idle();
    }

    /** Fills spherical power (positions 33 and 30: 0.00 and -0.75) and submits. */
    private void fillStep() {
        select(R.id.spinner_spherical_power_left, 33);
        select(R.id.spinner_spherical_power_right, 30);
        submit();
    }

    /**
     * The start can follow background work such as the HTTP send, so the test polls first.
     * getNextStartedActivity then consumes the intent.
     */
    private Intent nextScreen() {
        waitUntil("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachUnitGetsAStepAndTheLastSendsThePrescriptions() throws Exception {
        // Places order 701 at the server first; a PF message for a reference with no order would
        // get a 400.
        TestSupport.deliverToApi(api.server, "LK 1704032:PO:701|E101:1500:2:SINGLE_VISION:SV-AG");
        open("701", 2, 2, true);

        View view = step().getView();
        assertTrue(step() instanceof PrescriptionProductFragment);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_product_details).getVisibility());
        assertEquals("Harbor Lane", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Select", ((Spinner) view.findViewById(R.id.spinner_axis_left)).getSelectedItem());

        // spherical power on both eyes, and with the cylindrical box, cylinder and axis on both
        String incomplete = activity.getString(R.string.msg_power_followup_complete_prescription_values);
        // Kept to prove that a rejected submit leaves the same step showing.
        Fragment first = step();
        select(R.id.spinner_spherical_power_left, 33);
        submit();
        assertEquals(incomplete, ShadowToast.getTextOfLatestToast());
        select(R.id.spinner_spherical_power_right, 30);
        ((android.widget.CheckBox) view.findViewById(R.id.checkbox_add_cylindrical_power)).setChecked(true);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_cylindrical_power).getVisibility());
        select(R.id.spinner_cylinder_left, 2);
        select(R.id.spinner_cylinder_right, 4);
        select(R.id.spinner_axis_left, 90);
        // Resetting makes the next check see only a toast from this submit, not the one shown
        // earlier.
        ShadowToast.reset();
        submit();
        assertEquals(incomplete, ShadowToast.getTextOfLatestToast());
        assertTrue(first == step());
        // With the right axis set the step is complete; positions 2, 4, 90 and 180 come out as
        // -0.50, -1.00, 90 and 180 in the first sent entry.
        select(R.id.spinner_axis_right, 180);
        submit();
        assertNotSame(first, step());

        // Second E101 unit, without cylinder, so its cylinder and axis fields are sent empty.
        fillStep();
        // The third and last step (E104) labels its button for completing the order.
        assertEquals("Complete order", ((Button) step().getView().findViewById(R.id.button_submit)).getText().toString());
        fillStep();

        Intent next = nextScreen();
        assertEquals(OrderCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_from_prescription", false));
        assertTrue(activity.isFinishing());
        // The server keeps PF entries in the order they arrive, so index 0 to 2 follow the steps.
        List<String[]> sent = api.server.getOrder("701").prescriptions;
        assertEquals(Arrays.asList("E101", "SINGLE_VISION", "0.00", "-0.75", "-0.50", "-1.00", "90", "180"),
                Arrays.asList(sent.get(0)));
        assertEquals(Arrays.asList("E101", "SINGLE_VISION", "0.00", "-0.75", "", "", "", ""), Arrays.asList(sent.get(1)));
        assertEquals("E104", sent.get(2)[0]);
    }

    @Test
    public void oneUnitGoesBySmsWithoutProductDetails() throws Exception {
        // Granting SEND_SMS lets the app take the SMS path.
        shadowOf(app()).grantPermissions(android.Manifest.permission.SEND_SMS);
        // E104 has zero power and S201 no lens: E101 is the one step
        open("702", 1, 1, false);
        // With a single step, the product details are hidden and the first step is already the
        // last.
        assertEquals(View.GONE, step().getView().findViewById(R.id.layout_product_details).getVisibility());
        assertEquals("Complete order", ((Button) step().getView().findViewById(R.id.button_submit)).getText().toString());
        fillStep();

        waitUntil("the PF SMS", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        String message = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // One PF entry of eight fields, the four cylinder and axis fields empty, ending with ";".
        assertEquals("LK 1704032:PF:702|E101:SINGLE_VISION:0.00:-0.75::::;", message);
        // Fires the sent PendingIntent with RESULT_OK, as the radio would report the SMS sent. The
        // order-complete screen is expected only after this.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app(), Activity.RESULT_OK, null);
        assertEquals(OrderCompleteActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void leavingBeforeThePrescriptionsGoOutSendsNothing() throws Exception {
        // No PO is delivered for 704, and the single step is filled before the screen is torn
        // down.
        open("704", 2, 1, false);
        fillStep();
        screen.pause().stop().destroy();
        // Three simulated seconds for delayed main-looper work and half a real second for
        // background threads, so any send would already have reached the server.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(500);
        TestSupport.idle();
        assertTrue(api.server.getRequests().isEmpty());
    }

    @Test
    public void dontKnowPowerSkipsToOrderCompleteAndBackOnlyReminds() throws Exception {
        // Three steps, as in the first test, but no PO is placed.
        open("703", 2, 2, true);

        // Back only shows the reminder; the activity must stay open.
        activity.onBackPressed();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_power_followup_complete_prescription),
                ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        reminder.dismiss();

        // Asking for a call back, then confirming, skips the remaining steps.
        step().getView().findViewById(R.id.button_request_call_back).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Intent next = nextScreen();
        assertEquals(OrderCompleteActivity.class.getName(), next.getComponent().getClassName());
        // Unlike the completed flow, the order-complete screen is told it was not reached from the
        // prescriptions.
        assertFalse(next.getBooleanExtra("is_from_prescription", true));
        // The server holds no order for 703.
        assertTrue(api.server.getOrder("703") == null);
    }
}
