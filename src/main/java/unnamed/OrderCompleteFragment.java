/*
 * Shows the confirmation screen for one placed order. newInstance stores the order's database id
 * and a prescription flag in the arguments, and onCreate reads them back. onViewCreated starts a
 * CursorLoader for the row whose _id matches, and onLoadFinished turns the first row into an Order
 * and builds one summary view per product inside a container. The continue button opens the home
 * screen and finishes this activity.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Product;

public class OrderCompleteFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = LogUtils.tagFor(OrderCompleteFragment.class);

    /**
     * Loader id within this fragment's LoaderManager; onCreateLoader builds a loader only for this
     * id.
     */
    private static final int ORDER_DB_LOADER = 100;

    private String orderDbId;
    /**
     * Chooses the title that showOrderDetails sets: the prescription title when true, the shipping
     * title otherwise.
     */
    private boolean fromPrescription;
    private Order order;

    public static OrderCompleteFragment newInstance(String dbId, boolean fromPrescription) {
        OrderCompleteFragment fragment = new OrderCompleteFragment();

        Bundle args = new Bundle();
        args.putString("db_id", dbId);
        args.putBoolean("is_from_prescription", fromPrescription);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments both fields keep their defaults, null and false.
        if (args != null) {
            orderDbId = args.getString("db_id");
            fromPrescription = args.getBoolean("is_from_prescription");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_complete, container, false);
    }

    /**
     * initLoader reuses an existing loader with the same id when the view is created again, so the
     * query is not restarted and its last result is delivered again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View continueButton = view.findViewById(R.id.button_continue);
        if (continueButton != null) {
            continueButton.setOnClickListener(this);
        }

        // get data using loader
        getLoaderManager().initLoader(ORDER_DB_LOADER, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_continue:
                AppUtils.startHomeActivity(getContext());
                // The home activity is started before this one finishes.
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id gets null.
        CursorLoader cursorLoader = null;

        if (id == ORDER_DB_LOADER) {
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

            // Selects by _id with orderDbId as the bound argument, so at most one row is expected;
            // no sort order is given.
            cursorLoader = new CursorLoader(getContext(), DbContract.Orders.CONTENT_URI, projection, "_id = ?", new String[]{orderDbId}, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the screen as inflated, and only the first row is ever
        // read.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();

            order = Order.fromCursor(data);
            LogUtils.logDebug(TAG, "Fetched Data. Count : " + data.getCount());

            showOrderDetails();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Needs order to be set and the view to exist; it is called only from onLoadFinished, after
     * both hold. The container is emptied first because the loader can deliver again when the data
     * changes, and each delivery would otherwise add a second set of rows.
     */
    private void showOrderDetails() {
        LogUtils.logDebug(TAG, "Updating UI");

        LinearLayout productsContainer = (LinearLayout) getView().findViewById(R.id.container_order_items);
        productsContainer.removeAllViews();

        ((TextView)getView().findViewById(R.id.text_title)).setText(fromPrescription ? getString(R.string.label_order_placed_title_prescription) : getString(R.string.label_order_placed_title_shipping));

        for (Product product : order.getProducts()) {
            // INFLATE THE CONTAINER
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The container is passed for layout params but attachToRoot is false, so the addView
            // call at the end is what attaches the row.
            View productView = inflater.inflate(R.layout.item_product_summary, productsContainer, false);

            ImageView imageView = (ImageView) productView.findViewById(R.id.image);
            TextView titleText = (TextView) productView.findViewById(R.id.text_title);
            TextView framePriceText = (TextView) productView.findViewById(R.id.text_frame_price);
            TextView lensNameText = (TextView) productView.findViewById(R.id.text_lens_name);
            TextView lensPriceText = (TextView) productView.findViewById(R.id.text_lens_price);

            titleText.setText(product.getBrandName());
            // frame price
            DialogUtils.setPriceText(getContext(), framePriceText, product.getLenskartPrice().getPriceWithCurrency(), product.getFinalPrice().getPriceWithCurrency(), false);

            // Unlike the cart row, there is no zero power case here. Eyeglasses always show the
            // active lens label and need a selected lens package.
            if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
                lensNameText.setText(product.getSelectedLensPackage().getActiveLens().getLabel());

                // lens price
                DialogUtils.setPriceText(getContext(), lensPriceText, product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceWithCurrency(), product.getSelectedLensPackage().getActiveLens().getFinalPrice().getPriceWithCurrency(), false);

                lensNameText.setVisibility(View.VISIBLE);
                lensPriceText.setVisibility(View.VISIBLE);
            } else {
                lensNameText.setVisibility(View.GONE);
                lensPriceText.setVisibility(View.GONE);
            }

            // A new ImageLoader is made for each product, and each request loads that product's
            // image URL into that row's ImageView.
            ImageLoader imageLoader = new ImageLoader(getContext());
            imageLoader.load(new ImageLoader.ImageRequestBuilder()
                    .withTarget(imageView)
                    .withUrl(product.getImageUrl())
                    .build());

            productsContainer.addView(productView);
        }
    }
}
