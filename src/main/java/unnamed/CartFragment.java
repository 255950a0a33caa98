/*
 * Drives the cart screen: a list of cart products, a price breakup footer and a checkout button.
 * onCreate loads the Cart from AppPreferences and draws a random request id. onCreateView builds
 * the CartAdapter, the footer and the click handlers. onViewCreated and each removal call
 * refreshTotals, which adds frame and lens prices times quantity, subtracts the discounts and a
 * flat 10, adds 5 percent tax and stores grandTotal. openCheckout passes grandTotal and the power
 * follow-up flag to ShippingAddressActivity.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.ShippingAddressActivity;
import com.zendeza.lite.ui.widgets.AdvancedRecyclerView;

import java.util.Random;

public class CartFragment extends BaseFragment {
    public static final String TAG = LogUtils.tagFor(CartFragment.class);

    /**
     * Replaced by a fresh copy from AppPreferences after each removal, because the adapter deletes
     * from and saves its own copy.
     */
    private Cart cart;
    @Deprecated
    private SmsStatusMonitor smsStatusMonitor;
    @Deprecated
    private SmsStatusMonitor.ConnectionListener smsCallback;
    @Deprecated
    private Handler handler;
    private String requestIdentifierId;
    private CartAdapter adapter;
    /**
     * Set only by refreshTotals, never below 0, and sent to checkout under "grandTotal".
     */
    private double grandTotal;

    /**
     * Inflated once in onCreateView and kept. refreshTotals attaches or detaches it and writes the
     * figures into its text views.
     */
    private View footerView;
    private SmsOrderSender.SmsSendListener hostListener;

    public static CartFragment newInstance() {
        CartFragment fragment = new CartFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //setting host listener
        hostListener = (SmsOrderSender.SmsSendListener)context;
        // Both casts throw ClassCastException unless the attached context implements
        // SmsOrderSender.SmsSendListener and SmsStatusMonitor.ConnectionListener.
        smsCallback = (SmsStatusMonitor.ConnectionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cart = AppPreferences.getCart(getContext());
        // A missing stored cart becomes an empty one, so later code can use the cart without a
        // null check on the cart itself.
        if (cart == null) {
            cart = new Cart();
        }

        smsStatusMonitor = new SmsStatusMonitor(getActivity());
        handler = new Handler();

        // generate a random request id
        Random random = new Random();
        int initialValue = 100;
        int maxValue = 900;
        // nextInt(900) returns 0 to 899, so adding 100 gives a three digit id from 100 to 999.
        requestIdentifierId = String.valueOf(random.nextInt(maxValue) + initialValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);

        AdvancedRecyclerView recyclerView = (AdvancedRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));

        Button continueShoppingButton = (Button) view.findViewById(R.id.button_continue_shopping);
        if (continueShoppingButton != null) {
            continueShoppingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // setup adapter for cart
        adapter = new CartAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Products are added in their stored order, which the adapter needs because it deletes by
        // index from its own stored copy.
        adapter.addItems(cart.getProducts());
        adapter.setOnItemRemovedListener(new CartAdapter.OnItemRemovedListener() {
            @Override
            public void onItemRemoved(int position) {
                // refresh cart if an item is deleted
                cart = AppPreferences.getCart(getContext());
                // Runs after the adapter has saved the shorter cart, so reading it again gives
                // totals for the new product list.
                refreshTotals();
            }
        });

        view.findViewById(R.id.button_check_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No database id exists yet at this point, so null goes in as "db_id".
                openCheckout(null);
            }
        });

        // PRICE BREAKUP FOOTER
        footerView = inflater.inflate(R.layout.footer_cart_price_breakup, container, false);
        footerView.findViewById(R.id.text_sms_discount_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.msg_cart_sms_changes, Toast.LENGTH_LONG).show();
            }
        });

        footerView.findViewById(R.id.text_taxes_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.msg_cart_taxes_desc, Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs the view returned by onCreateView, because refreshTotals reads the header through
        // getView().
        refreshTotals();
    }

    public void checkSmsPermission() {
        LogUtils.logDebug(TAG, "Checking for permission");
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            requestSmsPermission();
        } else {
            smsCallback.onReady();
        }
    }

    @Override
    public void onPause() {
        // The monitor stops before the superclass pause and starts after the superclass resume, so
        // it runs only while the fragment is resumed.
        smsStatusMonitor.onStop();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        smsStatusMonitor.onStart();
    }


    /**
     * Recomputes every figure from the current cart and writes them into the header and the
     * footer. It must run after onCreateView, since it reads getView() and footerView.
     */
    private void refreshTotals() {

        TextView headerText = (TextView) getView().findViewById(R.id.text_header_message);
        headerText.setText(hasPowerFollowUp() ? R.string.label_cart_shipping_address_and_power_follow_up : R.string.label_cart_shipping_address);

        // An empty cart gets no footer, so the price breakup is hidden while the list is empty.
        if (cart.getProducts() == null || cart.getProducts().isEmpty()) {
            adapter.setFooterView(null);
        } else {
            adapter.setFooterView(footerView);
        }

        double subtotal = 0;
        double discount = 0;
        for (Product product : cart.getProducts()) {
            // For one unit, itemPrice is the frame market price plus the lens market price, and
            // itemDiscount is each market price minus its final price.
            int itemPrice = 0;
            int itemDiscount = 0;

            // FRAME PRICE
            itemPrice += product.getMarketPrice().getPriceInt();
            itemDiscount += product.getMarketPrice().getPriceInt() - product.getFinalPrice().getPriceInt();

            // Lens prices count only when a lens package is selected.
            if (product.hasSelectedLensPackage()) {
                itemPrice += product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceInt();
                itemDiscount += (product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceInt() - product.getSelectedLensPackage().getActiveLens().getFinalPrice().getPriceInt());
            }

            // price and discount depending on qunatity
            subtotal += (itemPrice * product.getSelectedQuantity());
            // Example: a frame at 1000 market and 800 final, a lens at 500 and 400, quantity 2.
            // itemPrice is 1500 and itemDiscount is 300, so 3000 is added to subtotal and 600 to
            // discount.
            discount += (itemDiscount * product.getSelectedQuantity());
        }

        // A flat 10 is taken off every cart and shown in the breakup.
        double smsDiscount = 10;
        double net = subtotal - discount - smsDiscount;
        // Tax is 5 percent of subtotal minus discount, taken before the 10 comes off. With the
        // example above, (3000 - 600) * 0.05 = 120, net is 2390 and the total is 2510.
        double taxes = (subtotal - discount) * (5 / 100.0);

        // The floor at 0 covers an empty cart. Net is -10 and taxes are 0, so the total shows 0
        // while the net text shows -10.
        grandTotal = Math.max(0, (net + taxes));

        // price breakup
        TextView subtotalText = (TextView) footerView.findViewById(R.id.text_subtotal);
        TextView discountText = (TextView) footerView.findViewById(R.id.text_discount);
        TextView smsDiscountText = (TextView) footerView.findViewById(R.id.text_sms_discount);

        TextView netText = (TextView) footerView.findViewById(R.id.text_net_amount);
        TextView taxText = (TextView) footerView.findViewById(R.id.text_taxes);
        TextView totalText = (TextView) footerView.findViewById(R.id.text_grand_total);

        // Each value is cast to int, which drops any fraction; taxes of 120.75 would show as 120.
        subtotalText.setText(DialogUtils.getCurrencySymbol() + String.valueOf((int) subtotal));
        discountText.setText(" - " + DialogUtils.getCurrencySymbol() + String.valueOf((int) discount));
        smsDiscountText.setText(" - " + DialogUtils.getCurrencySymbol() + String.valueOf((int) smsDiscount));

        netText.setText(DialogUtils.getCurrencySymbol() + String.valueOf((int) net));
        taxText.setText(DialogUtils.getCurrencySymbol() + String.valueOf((int) taxes));
        totalText.setText(DialogUtils.getCurrencySymbol() + String.valueOf((int) grandTotal));
    }

    @Deprecated
    private void requestSmsPermission() {

    }

    /**
     * Sends grandTotal as last computed by refreshTotals, plus whether any product needs a power
     * follow-up.
     */
    private void openCheckout(String dbId) {
        Intent checkoutIntent = new Intent(getContext(), ShippingAddressActivity.class);

        //Shipping Address Activity
        checkoutIntent.putExtra("db_id", dbId);
        checkoutIntent.putExtra("show_power_followup", hasPowerFollowUp());
        checkoutIntent.putExtra("grandTotal", grandTotal);

        startActivity(checkoutIntent);
    }

    /**
     * True if at least one product has a selected prescription. The loop visits every product
     * without stopping early, and an empty cart gives false.
     */
    private boolean hasPowerFollowUp() {
        boolean hasPowerFollowUp = false;

        for (Product product : cart.getProducts()) {
            hasPowerFollowUp = product.hasSelectedPrescription() ? true : hasPowerFollowUp;
        }

        return  hasPowerFollowUp;
    }
}
