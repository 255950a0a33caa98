package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.Products;
import com.zendeza.lite.model.utils.SortOrder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of products of one type, read from the local products table that product sync fills:
 * the rows matching the frame_type and frame_size filters, in catalogue order or sorted on a
 * column, starting at the offset.
 */
public class ProductRequest extends ApiRequest<Products> {

    private static final int PAGE_SIZE = 20;

    private final int productType;
    private final int offset;
    private String sortOrder = "_id";
    private HashMap<String, List<String>> filters;

    public ProductRequest(Context context, int productType, int offset) {
        super(context, Products.class, DbContract.ProductsTable.CONTENT_URI.toString());
        this.productType = productType;
        this.offset = offset;
    }

    /**
     * Ties keep catalogue order, so pages never overlap.
     */
    public void setSort(String column, SortOrder order) {
        sortOrder = column + (order == SortOrder.SORT_ORDER_DESCENDING ? " DESC" : " ASC") + ", _id";
    }

    /**
     * An empty or missing list for a column leaves that column unfiltered.
     */
    public void setFilters(HashMap<String, List<String>> filters) {
        this.filters = filters;
    }

    @Override
    protected Products executeRequest(Void... params) {
        StringBuilder selection = new StringBuilder("type = ?");
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(productType));
        appendFilter(selection, selectionArgs, "frame_type");
        appendFilter(selection, selectionArgs, "frame_size");

        List<Product> page = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(DbContract.ProductsTable.CONTENT_URI,
                new String[]{"data"}, selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
        if (cursor != null) {
            if (cursor.moveToPosition(offset)) {
                do {
                    page.add(Product.fromCursor(cursor));
                } while (page.size() < PAGE_SIZE && cursor.moveToNext());
            }
            cursor.close();
        }

        Products products = new Products();
        products.setProduct(page);
        return products;
    }

    private void appendFilter(StringBuilder selection, List<String> selectionArgs, String column) {
        List<String> values = filters == null ? null : filters.get(column);
        if (values != null && !values.isEmpty()) {
            selection.append(" AND ").append(column).append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                selection.append(i == 0 ? "?" : ", ?");
                selectionArgs.add(values.get(i));
            }
            selection.append(")");
        }
    }

    /**
     * The page is read locally, so there is no HTTP status: a read is a success.
     */
    @Override
    protected void onPostExecute(Products products) {
        if (getListener() != null) {
            getListener().onSuccess(this, HttpURLConnection.HTTP_OK, products);
        }
    }
}
