/*
 * Both table URIs extend one base authority URI by a single path segment, the table name, and each
 * is built once when its nested class loads.
 */
package unnamed;

import android.net.Uri;

/**
 * Content URIs of the tables LKContentProvider serves.
 */
public class DbContract {

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://com.zendeza.lite.provider");

    public static class ProductsTable {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("products").build();
    }

    public static class Orders {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("orders").build();
    }
}
