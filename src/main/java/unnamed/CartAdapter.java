/*
 * Shows the stored cart as a list of product rows and lets the user delete one. Each row is filled
 * from a Product: brand, quantity, frame price, a lens line for eyeglasses, and an image. Tapping
 * a row's delete icon opens a confirmation dialog. On yes, removeProduct drops that position from
 * this adapter's own Cart copy, saves it through AppPreferences, removes the row from the
 * adapter's list and notifies the one registered listener, which is how the host learns that the
 * totals must change.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Cart;
import com.zendeza.lite.model.PowerPackage;
import com.zendeza.lite.model.Product;

public class CartAdapter extends SelectableAdapter {
    public static final String TAG = LogUtils.tagFor(CartAdapter.class);

    /**
     * Loaded from AppPreferences when the adapter is built, apart from any Cart the host holds.
     * Its product order must match the adapter's items, because removeProduct uses one index for
     * both.
     */
    private Cart cart;
    private ImageLoader imageLoader;
    private OnItemRemovedListener itemRemovedListener;

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
        bindItemHolder((CartItemViewHolder) holder, position, viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public CartAdapter(Context context) {
        super(context);

        imageLoader = new ImageLoader(context);
        cart = AppPreferences.getCart(context);
        // Turns off the base adapter's selection, so rows can only be shown and deleted.
        setSelectionEnabled(false);
    }

    public CartItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView  = inflater.inflate(R.layout.item_cart_list, parent, false);
        return new CartItemViewHolder(itemView);
    }


    /**
     * Fills a recycled row for the product at position. Both branches of the eyeglass test set the
     * lens views' visibility, so a holder reused from an eyeglass row does not keep its lens lines
     * when it shows a product of another type.
     */
    public void bindItemHolder(final CartItemViewHolder cartItemHolder, int position, int viewType) {
        final Product product = getItem(position);

        cartItemHolder.brandText.setText(product.getBrandName());
        // The quantity is passed as text into the label_cart_qunatity format string; a selected
        // quantity of 2 is formatted with "2".
        cartItemHolder.quantityText.setText(mContext.getResources().getString(R.string.label_cart_qunatity, String.valueOf(product.getSelectedQuantity())));

        // frame price
        DialogUtils.setPriceText(mContext, cartItemHolder.framePriceText, product.getMarketPrice().getPriceWithCurrency(), product.getFinalPrice().getPriceWithCurrency(), false);

        // lens name and price
        if (product.getTypeCode() == Product.PRODUCT_TYPE_EYE_GLASS) {
            String powerType = product.getSelectedLensPackage().getPowerType();
            // A zero power package shows a fixed label instead of the active lens label.
            // powerType must be non-null for equals.
            if (powerType.equals(PowerPackage.POWER_TYPE_ZERO_POWER)) {
                cartItemHolder.lensNameText.setText("Zero Power");
            } else {
                cartItemHolder.lensNameText.setText(product.getSelectedLensPackage().getActiveLens().getLabel());
            }

            // Lens prices always come from the active lens, even when the label reads zero power.
            DialogUtils.setPriceText(mContext, cartItemHolder.lensPriceText, product.getSelectedLensPackage().getActiveLens().getMarketPrice().getPriceWithCurrency(), product.getSelectedLensPackage().getActiveLens().getFinalPrice().getPriceWithCurrency(), false);

            cartItemHolder.lensNameText.setVisibility(View.VISIBLE);
            cartItemHolder.lensPriceText.setVisibility(View.VISIBLE);
        } else {
            cartItemHolder.lensNameText.setVisibility(View.GONE);
            cartItemHolder.lensPriceText.setVisibility(View.GONE);
        }

        // ITEM IMAGE
        imageLoader.load(new ImageLoader.ImageRequestBuilder()
                .withTarget(cartItemHolder.productImage)
                .withUrl(product.getImageUrl())
                .build());

        // DELETE ICON
        cartItemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logDebug(TAG, "Layout Position : " + cartItemHolder.getLayoutPosition());
                // The position is read at click time from getLayoutPosition, not from the
                // bind-time position, so it still points at this row after earlier rows were
                // removed.
                confirmDelete(cartItemHolder.getLayoutPosition());
            }
        });
    }

    /**
     * Asks before deleting. The position captured here is used as is when yes is pressed, and no
     * just closes the dialog.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.msg_cart_delete_product)
                .setPositiveButton(R.string.label_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeProduct(position);
                    }
                })
                .setNegativeButton(R.string.label_button_no, null)
                .show();

    }

    /**
     * The stored cart is changed and saved first, then the adapter's list, and then the listener
     * is told, so a listener that reads AppPreferences already sees the cart without this product.
     * Removing position 1 of [A, B, C] leaves [A, C] both in storage and on screen.
     */
    private void removeProduct(int position) {
        cart.getProducts().remove(position);
        AppPreferences.saveCart(mContext, cart);

        remove(position);

        if (itemRemovedListener != null) {
            itemRemovedListener.onItemRemoved(position);
        }
    }

    /**
     * Only one is kept, and a later call replaces it.
     */
    public void setOnItemRemovedListener(OnItemRemovedListener listener) {
        this.itemRemovedListener = listener;
    }

    /**
     * Looks up the views of one inflated item_cart_list row once, so binding does not search for
     * them again.
     */
    static class CartItemViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        ImageView deleteButton;
        TextView brandText, frameNameText, framePriceText;
        TextView lensNameText, lensPriceText;
        TextView quantityText;

        public CartItemViewHolder(View itemView) {
            super(itemView);

            productImage = (ImageView) itemView.findViewById(R.id.image);
            deleteButton = (ImageView) itemView.findViewById(R.id.image_delete);

            brandText = (TextView) itemView.findViewById(R.id.text_title);
            frameNameText = (TextView) itemView.findViewById(R.id.text_frame_name);
            framePriceText = (TextView) itemView.findViewById(R.id.text_frame_price);

            lensNameText = (TextView) itemView.findViewById(R.id.text_lens_name);
            lensPriceText = (TextView) itemView.findViewById(R.id.text_lens_price);

            quantityText = (TextView) itemView.findViewById(R.id.text_quantity);
        }
    }

    /**
     * Called after a product has been removed and saved, with the position it had.
     */
    public interface OnItemRemovedListener {
        void onItemRemoved(int position);
    }
}
