/*
 * Collects mobile, pincode, name and address at checkout, checks the pincode against a list in the
 * app's assets, and places the order in two sends through SmsOrderSender, each given commMedium.
 * validateAndSubmit checks the fields in order and stops at the first problem; with a network it
 * calls placeOrder directly, otherwise an SMS cost dialog leads to a SEND_SMS permission check.
 * placeOrder sends the cart after one second and, on success, saves the order, clears the stored
 * cart and, a second later, sends the shipping details, whose success opens a confirmation screen.
 * Both delays run on the handler that onDestroy clears.
 */
package unnamed;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.ui.OrderCompleteActivity;
import com.zendeza.lite.ui.PrescriptionActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class ShippingAddressFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = LogUtils.tagFor(ShippingAddressFragment.class);

    private EditText mobileEdit;
    private EditText nameEdit;
    private EditText pincodeEdit;
    private EditText addressEdit;

    /**
     * Asset contents are read on the first full-length pincode check and kept here, one pincode
     * per line, each line ending in a line break.
     */
    private String pincodeList;
    private ProgressDialog progressDialog;

    private RadioGroup paymentGroup;

    /**
     * Set on every submit and kept in a field because the delayed sends and openConfirmation read
     * it later.
     */
    private int commMedium;

    public static ShippingAddressFragment newInstance(double grandTotal, boolean hasPowerFollowUp) {
        ShippingAddressFragment fragment = new ShippingAddressFragment();

        Bundle bundle = new Bundle();
        bundle.putDouble("grand_total", grandTotal);
        bundle.putBoolean("show_power_followup", hasPowerFollowUp);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // The host activity must implement SmsStatusMonitor.ConnectionListener, or this cast
        // throws ClassCastException on attach.
        orderCallback = (SmsStatusMonitor.ConnectionListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsSender = new SmsOrderSender(getActivity());
        // saveOrder overwrites dbId once the cart send succeeds.
        dbId = getArguments().getString("db_id");
        hasPowerFollowUp = getArguments().getBoolean("show_power_followup");
        grandTotal = getArguments().getDouble("grand_total");
        handler = new Handler();
        cart = AppPreferences.getCart(getContext());
        // Falls back to an empty Cart, so the later code never sees a null cart.
        cart = cart == null ? new Cart() : cart;
        // nextInt(900) gives 0 to 899, so the identifier is a three-digit number from 100 to 999,
        // shared by both sends and the saved row.
        requestIdentifierId = String.valueOf(new Random().nextInt(900) + 100);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_shipping_address, container, false);
        mobileEdit = (EditText) rootView.findViewById(R.id.edit_mobile);
        nameEdit = (EditText) rootView.findViewById(R.id.edit_name);
        pincodeEdit = (EditText) rootView.findViewById(R.id.edit_pincode);
        addressEdit = (EditText) rootView.findViewById(R.id.edit_address);
        progressDialog = DialogUtils.createProgressDialog(getContext(), getString(R.string.msg_cart_placing_order));
        paymentGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        paymentGroup.clearCheck();

        rootView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                validateAndSubmit();
            }
        });

        rootView.findViewById(R.id.layout_shipping_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard(view);
            }
        });

        // Checks the pincode as soon as the field loses focus, so an error dialog appears before
        // submit is pressed.
        pincodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (!hasFocus) {
                    isPincodeServiceable(pincodeEdit.getText().toString());
                }
            }
        });

        // The stored phone number is filled in 200 ms later, through a Handler of its own rather
        // than the handler field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mobileEdit.setText(AppPreferences.getPhoneNumber(getContext()));
            }
        }, 200);

        setUpViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onStop in onPause; once sendShippingSms replaces smsSender, these calls
        // reach the replacement.
        smsSender.onStart();
    }

    @Override
    public void onPause() {
        smsSender.onStop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A send still waiting for its delay is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Checks run in order: mobile (non-empty, at least 10 characters), pincode (non-empty, at
     * least 6, serviceable), name, address; any failure returns without sending.
     */
    private void validateAndSubmit() {
        mobile = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_enter_mobile), Toast.LENGTH_SHORT).show();
            return;
        } else if (mobile.length() < 10) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_invalid_mobile), Toast.LENGTH_SHORT).show();
            return;
        }

        pincode = pincodeEdit.getText().toString();
        if (TextUtils.isEmpty(pincode)) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_enter_pin), Toast.LENGTH_SHORT).show();
            return;
        } else if (pincode.length() < 6) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_invalid_pin), Toast.LENGTH_SHORT).show();
            return;
        } else if (!isPincodeServiceable(pincode)) {
            return;
        }

        name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_enter_name), Toast.LENGTH_SHORT).show();
            return;
        }

        address = addressEdit.getText().toString();
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(getContext(), getString(R.string.msg_shipping_address_enter_address), Toast.LENGTH_SHORT).show();
            return;
        }

        // 2 when the network is available, 1 when the order goes by SMS
        commMedium = ApiRequests.isNetworkAvailable(getContext()) ? 2 : 1;
        // Without a network the user has to accept the SMS cost first; with one the order goes out
        // at once.
        if (commMedium == 1) {
            showSmsCostDialog();
        } else {
            placeOrder();
        }
    }

    /**
     * Returns false without any message for an empty pincode, and after an error dialog for a
     * short or unlisted one.
     */
    private boolean isPincodeServiceable(final String pincode) {
        boolean result = false;
        if (!TextUtils.isEmpty(pincode)) {
            if (pincode.length() < 6) {
                showErrorDialog(getString(R.string.msg_shipping_address_invalid_pin));
            } else {
                if (pincodeList == null) {
                    pincodeList = readPincodes();
                }

                // Line breaks on both sides make this an exact line match: with a list
                // "110001\n110002\n", 110001 matches "\n110001\n", but 1100012 does not. The
                // leading break lets the first line match.
                if (!("\n" + pincodeList).contains("\n" + pincode + "\n")) {
                    showErrorDialog(getString(R.string.msg_shipping_address_pincode_cod_not_available));
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Inserts the order row through the content resolver and returns the new row id, taken from
     * the last path segment of the returned URI; has_power_follow_up is stored as 1 or 0 and data
     * as an empty string.
     */
    private String saveOrder() {
        final ContentValues values = new ContentValues();
        values.put("request_identifier", requestIdentifierId);
        values.put("products", AppUtils.toJson(cart.getProducts()));
        values.put("grand_total", grandTotal);
        values.put("placed_at", System.currentTimeMillis());
        values.put("has_power_follow_up", hasPowerFollowUp ? 1 : 0);
        values.put("data", "");
        return getActivity().getContentResolver().insert(DbContract.Orders.CONTENT_URI, values).getLastPathSegment();
    }

    private SmsOrderSender smsSender;
    private String dbId;
    private boolean hasPowerFollowUp;
    private String name;
    private String pincode;
    private String address;
    private String orderInfo;
    private String mobile;
    private String requestIdentifierId;
    private double grandTotal;
    private Cart cart;
    private SmsStatusMonitor.ConnectionListener orderCallback;
    private Handler handler;

    private void placeOrder() {
        LogUtils.logDebug(TAG, "Sending Place order request....");
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The send starts one second after the progress dialog appears; because it is posted on
        // the handler field, onDestroy cancels it if the screen closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                smsSender.sendCartSms(commMedium, cart, mobile, requestIdentifierId, orderInfo, new SmsOrderSender.SmsOrderCallback() {
                    @Override
                    public void onSuccess(final int type) {
                        LogUtils.logDebug(TAG, "SMS sent successful ");
                        // Only a successful cart send saves the order and clears the cart, so
                        // after a failure the cart is still there for another try.
                        dbId = saveOrder();
                        AppPreferences.clearCart(getContext());
                        sendShippingSms();
                    }

                    @Override
                    public void onFailure(final String error) {
                        LogUtils.logDebug(TAG, " " + error);
                        // The dialog is dismissed here only on failure; on success it stays up
                        // through the shipping send.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), "Unable to place order. Try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, 1000);
    }

    private void sendShippingSms() {
        LogUtils.logDebug(TAG, "Sending Shipping address SMS....");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the sender used for the cart and makes a new one for the shipping send;
                // onPause and onResume act on the new one from then on.
                if (smsSender != null) {
                    smsSender.onStop();
                }
                smsSender = new SmsOrderSender(getActivity());
                smsSender.sendOrderSms(commMedium, name, mobile, pincode, address, requestIdentifierId, new SmsOrderSender.SmsOrderCallback() {
                    @Override
                    public void onSuccess(final int type) {
                        LogUtils.logDebug(TAG, "SMS sent successful ");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), "Order placed", Toast.LENGTH_SHORT).show();
                        // Reached only after both sends succeed.
                        openConfirmation();
                    }

                    @Override
                    public void onFailure(final String error) {
                        LogUtils.logDebug(TAG, "SMS sent failed :  " + error);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), "Unable to place order. Try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, 1000);
    }

    private void openConfirmation() {
        Intent intent = new Intent();

        // With power follow-up the prescription screen opens and also gets the medium; otherwise
        // the order-complete screen opens. Both get the saved row id and the phone number.
        if (hasPowerFollowUp) {
            intent.setClass(getContext(), PrescriptionActivity.class);
            intent.putExtra("comm_medium", commMedium);
        } else {
            intent.setClass(getContext(), OrderCompleteActivity.class);
        }
        intent.putExtra("db_id", dbId);
        intent.putExtra("is_from_prescription", false);
        intent.putExtra("phone_no", mobile);
        startActivity(intent);
    }

    private void setUpViews() {

    }

    private void hideKeyboard(final View view) {
        InputMethodManager keyboard = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader loader = null;
        // Only loader id 100 is handled, and any other id gives null; it selects the order row
        // whose _id equals dbId.
        if (id == 100) {
            String[] projection = new String[]{
                    "_id",
                    "order_id",
                    "request_identifier",
                    "products",
                    "has_power_follow_up",
                    "grand_total",
                    "placed_at",
                    "status_po",
                    "status_sa",
                    "status_pf",
                    "has_order_failed",
                    "order_failure_msg"
            };
            loader = new CursorLoader(getContext(),
                    DbContract.Orders.CONTENT_URI,
                    projection,
                    "_id = ?",
                    new String[]{dbId},
                    null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Do Nothing
    }

    public void checkSmsPermission() {
        LogUtils.logDebug(TAG, "Checking for permission");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            // With the permission granted the order is placed at once; otherwise the host
            // listener's onReady is called instead.
            placeOrder();
        } else {
            orderCallback.onReady();
        }
    }

    private void showSmsCostDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_sms_cost_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final AlertDialog dialog = builder.setView(view).show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // A dim amount of 0.8 makes the screen behind the dialog mostly dark.
        lp.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(lp);
        view.findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.button_check_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Checkout closes the dialog and goes on through the permission check; closing
                // with the X image sends nothing.
                checkSmsPermission();
            }
        });
    }

    private void showErrorDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setPositiveButton(R.string.label_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Returns focus to the pincode field so the user can correct it.
                        pincodeEdit.requestFocus();
                    }
                })
                .show();
    }

    /**
     * Reads pincodes.csv from assets as UTF-8 and appends each line with a line break after it.
     * On IOException it returns whatever was read before the error.
     */
    private String readPincodes() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream stream = getContext().getAssets().open("pincodes.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
