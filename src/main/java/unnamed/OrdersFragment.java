/*
 * Shows every saved order, newest first, from the orders content provider. onCreateView sets up
 * the list and starts the loader. Each delivery to onLoadFinished rebuilds the Order list from the
 * cursor, starts OrderSyncService when pending orders exist and the list was empty, and replaces
 * the adapter's contents. An empty result switches the empty view to a layout with continue
 * shopping and contact buttons.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.service.OrderSyncService;
import com.zendeza.lite.ui.widgets.AdvancedRecyclerView;
import com.zendeza.lite.ui.widgets.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = LogUtils.tagFor(OrdersFragment.class);

    private static final int LOADER_ID = 100;

    private OrdersAdapter adapter;
    private AdvancedRecyclerView recyclerView;
    private EmptyView emptyView;

    public static OrdersFragment newInstance() {
        OrdersFragment fragment = new OrdersFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        recyclerView = (AdvancedRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new OrdersAdapter(getContext());
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);

        // Started after the adapter and views are set up, since onLoadFinished uses both.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        if (id == LOADER_ID) {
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

            // No selection, so every row is returned; "_id DESC" puts the highest id first, for
            // example ids 3, 2, 1.
            cursorLoader = new CursorLoader(getContext(), DbContract.Orders.CONTENT_URI, projection, null, null, "_id DESC");
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Order> orders = new ArrayList<>();
        List<String> requestIdsToSync = new ArrayList<>();

        if (data != null && data.getCount() > 0) {
            data.moveToFirst();

            while (!data.isAfterLast()) {
                Order order = Order.fromCursor(data);
                orders.add(order);

                // Pending means not failed and with no positive order id. Only the count of these
                // ids is used below; the ids are not passed to the service.
                if (!order.getHasOrderFailedAsBoolean() && (order.getOrderId() <= 0)) {
                    requestIdsToSync.add(String.valueOf(order.getRequestIdentifierId()));
                }

                data.moveToNext();
            }

            LogUtils.logDebug(TAG, "Fetched Data. Count : " + data.getCount());
        }

        // The service starts only when a delivery arrives while the adapter is empty. A later
        // reload with orders already listed does not start it again.
        if (requestIdsToSync.size() > 0 && adapter.getItemCount() == 0) {
            Intent intent = new Intent(getContext(), OrderSyncService.class);
            getActivity().startService(intent);
        }

        // Cleared before adding, so each delivery replaces the list instead of adding to it.
        adapter.clear();

        if (orders.isEmpty()) {
            showEmptyState(emptyView);
        }

        adapter.addItems(orders);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Replaces the empty view's content with the no-orders layout and wires its two buttons:
     * continue shopping goes back, and contact dials the fixed number.
     */
    private void showEmptyState(EmptyView emptyView) {
        emptyView.setViewById(R.layout.empty_view_orders_no_item);
        emptyView.findViewById(R.id.button_continue_shopping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        emptyView.findViewById(R.id.button_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = "+910000000000";
                AppUtils.dialNumber(getContext(), mobileNumber);
            }
        });

        // Set on the list again after its content has changed.
        recyclerView.setEmptyView(emptyView);
    }
}
