/*
 * Lists saved orders, each as a card with status, optional order id, grand total, date and a
 * nested summary for each product. bindOrderHolder picks the status from two Order fields: the
 * failure flag wins, then a positive order id means success, and anything else counts as
 * processing. Product summaries are inflated into the holder's own container. The contact and
 * cancel buttons both dial the same fixed number, the cancel button only after a dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Product;

public class OrdersAdapter extends SelectableAdapter {

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        bindOrderHolder((OrderViewHolder) holder, position, viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return createOrderHolder(parent, viewType);
    }

    public OrdersAdapter(Context context) {
        super(context);

        setSelectionEnabled(false);
    }

    public OrderViewHolder createOrderHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(itemView);
    }

    public void bindOrderHolder(final OrderViewHolder orderHolder, int position, int viewType) {
        final Order order = getItem(position);

        // An order id of 0 or less hides the id line.
        if (order.getOrderId() > 0) {
            orderHolder.orderIdText.setText(getContext().getString(R.string.label_my_orders_order_id, String.valueOf(order.getOrderId())));
            orderHolder.orderIdText.setVisibility(View.VISIBLE);
        } else {
            orderHolder.orderIdText.setVisibility(View.GONE);
        }

        // Status cases: a failed order shows "Failed" in red. One that has not failed, with id 5,
        // shows "Success" in blue. One that has not failed, with id 0, shows "Processing" in the
        // body text colour.
        if (order.getHasOrderFailedAsBoolean()) {
            orderHolder.statusText.setText(getContext().getString(R.string.label_my_orders_order_status, "Failed"));
            orderHolder.statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            orderHolder.cancelButton.setVisibility(View.GONE);
        } else {
            if (order.getOrderId() > 0) {
                orderHolder.statusText.setText(getContext().getString(R.string.label_my_orders_order_status, "Success"));
                orderHolder.statusText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
            } else {
                orderHolder.statusText.setText(getContext().getString(R.string.label_my_orders_order_status, "Processing"));
                orderHolder.statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.body_text_1));
            }
            orderHolder.cancelButton.setVisibility(View.GONE);
        }

        // The cast drops any fraction, so 2510.75 shows as 2510 after the currency symbol.
        orderHolder.grandTotalText.setText(DialogUtils.getCurrencySymbol() + String.valueOf((int) order.getGrandTotal()));
        orderHolder.dateText.setText(order.getPlacedAtAsString());

        // Holders are recycled, so the container is emptied before this order's products are
        // added; otherwise rows of an earlier order would stay. A null product list leaves it
        // empty.
        orderHolder.productsContainer.removeAllViews();
        if (order.getProducts() != null) {
            for (Product product : order.getProducts()) {
                // item_product_summary must have a CardView root, or this cast fails.
                CardView container = (CardView) inflater.inflate(R.layout.item_product_summary, orderHolder.productsContainer, false);
                bindProductSummary(container, product);

                orderHolder.productsContainer.addView(container);
            }
        }

        orderHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        orderHolder.contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dialNumber(getContext(), "+910000000000");
            }
        });
    }

    /**
     * Fills one product card: zero elevation so it draws no shadow inside the order card, then
     * brand, product id, frame price, a lens line only for eyeglasses, and the image. The lens
     * label is always the fixed text "Lens Price", while the cart row names the lens.
     */
    private void bindProductSummary(CardView view, Product product) {
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView titleText = (TextView) view.findViewById(R.id.text_title);
        TextView framePriceText = (TextView) view.findViewById(R.id.text_frame_price);
        TextView lensNameText = (TextView) view.findViewById(R.id.text_lens_name);
        TextView lensPriceText = (TextView) view.findViewById(R.id.text_lens_price);
        TextView pidText = (TextView) view.findViewById(R.id.text_product_id);

        // card view style
        view.setCardElevation(0);

        // frame brand
        titleText.setText(product.getBrandName());

        //pid
        pidText.setVisibility(View.VISIBLE);
        pidText.setText("PID : " + product.getId());

        // frame price
        DialogUtils.setPriceText(getContext(), framePriceText, product.getMarketPrice().getPriceWithCurrency(), product.getFinalPrice().getPriceWithCurrency(), false);

        // lens name and price
        if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
            lensNameText.setText("Lens Price");
            // Uses the same lens prices as the cart row, through setPriceTextWithOptions with one
            // more false flag.
            DialogUtils.setPriceTextWithOptions(getContext(), lensPriceText, product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceWithCurrency(), product.getSelectedLensPackage().getActiveLens().getFinalPrice().getPriceWithCurrency(), false, false);

            lensNameText.setVisibility(View.VISIBLE);
            lensPriceText.setVisibility(View.VISIBLE);
        } else {
            lensNameText.setVisibility(View.GONE);
            lensPriceText.setVisibility(View.GONE);
        }

        // item image
        ImageLoader imageLoader = new ImageLoader(getContext());
        imageLoader.load(new ImageLoader.ImageRequestBuilder()
                .withTarget(imageView)
                .withUrl(product.getImageUrl())
                .build());
    }

    /**
     * Asks before dialing. The call button dials the same number as the contact button, and not
     * now just closes the dialog.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.my_order_cancel_order_title)
                .setMessage(R.string.my_order_cancel_order_desc)
                .setPositiveButton(R.string.label_button_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.dialNumber(getContext(), "+910000000000");
                    }
                })
                .setNegativeButton(R.string.label_button_not_now, null)
                .show();
    }

    /**
     * Holds one order card's views; productsContainer receives the product summaries added in
     * bindOrderHolder.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView statusText;
        TextView orderIdText;
        TextView grandTotalText;
        TextView dateText;
        LinearLayout productsContainer;
        Button contactButton;
        Button cancelButton;

        public OrderViewHolder(View itemView) {
            super(itemView);

            statusText      = (TextView) itemView.findViewById(R.id.text_order_status);
            orderIdText     = (TextView) itemView.findViewById(R.id.text_order_id);
            grandTotalText  = (TextView) itemView.findViewById(R.id.text_grand_total);
            dateText        = (TextView) itemView.findViewById(R.id.text_order_date);

            productsContainer = (LinearLayout) itemView.findViewById(R.id.container_order_items);

            contactButton = (Button) itemView.findViewById(R.id.button_contact_us);
            cancelButton = (Button) itemView.findViewById(R.id.button_order_cancel);
        }
    }
}
