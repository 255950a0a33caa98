/*
 * Binds products to list rows from a SelectableAdapter, with selection switched off. Each row
 * shows brand name, price, an optional offer line and an image loaded through ImageLoader, and the
 * buy button reports its row position to the adapter's item click listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Product;

public class ProductListAdapter extends SelectableAdapter {
    public static final String TAG = LogUtils.tagFor(ProductListAdapter.class);

    private ImageLoader imageLoader;

    ProductListAdapter(final Context context) {
        super(context);
        setSelectionEnabled(false);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position, final int viewType) {
        bindProduct((ProductViewHolder) holder, position, viewType);
    }

    public ProductViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = inflater.inflate(R.layout.item_product_list, parent, false);
        return new ProductViewHolder(itemView);
    }

    public void bindProduct(final ProductViewHolder holder, final int position, final int viewType) {
        final Product model = getItem(position);

        holder.nameText.setText(model.getBrandName());
        // get(0) requires each product to have at least one price entry.
        holder.priceText.setText(model.getPrices().get(0).getPrice());

        // Both branches are needed because rows are recycled: a view hidden for one product has to
        // be made visible again for the next, and GONE keeps an empty offer from taking space.
        if (TextUtils.isEmpty(model.getOfferText())) {
            holder.offerText.setVisibility(View.GONE);
        } else {
            holder.offerText.setText(model.getOfferText());
            holder.offerText.setVisibility(View.VISIBLE);
        }

        holder.buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Reports the position captured at bind time, and expects an item click listener
                // to be set before any click.
                getOnItemClickListener().onItemClick(view, position);
            }
        });

        DialogUtils.setPriceText(mContext, holder.priceText, model.getMarketPrice().getPriceWithCurrency(), model.getFinalPrice().getPriceWithCurrency(), true);
        // A new request is built on every bind, with the row's image view as target, since
        // ImageLoader.load requires one.
        imageLoader.load(new ImageLoader.ImageRequestBuilder().withTarget(holder.image)
                .withUrl(model.getImageUrl()).build());
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView nameText;
        TextView priceText;
        TextView offerText;
        Button buyNowButton;

        ProductViewHolder(final View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            nameText = (TextView) v.findViewById(R.id.text_name);
            priceText = (TextView) v.findViewById(R.id.text_price);
            offerText = (TextView) v.findViewById(R.id.text_offer);
            buyNowButton = (Button) v.findViewById(R.id.button_buy_now);
        }
    }
}
