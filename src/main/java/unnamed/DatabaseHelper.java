package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the products that product sync stores (each whole in data, with the columns
 * the list filters and sorts on) and the orders placed from this device.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "lite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE products ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "product_id TEXT, "
                + "type INTEGER, "
                + "is_default INTEGER NOT NULL DEFAULT 0, "
                + "final_price REAL, "
                + "frame_size TEXT, "
                + "frame_type TEXT, "
                + "data TEXT)");

        db.execSQL("CREATE TABLE orders ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "order_id INTEGER NOT NULL DEFAULT 0, "
                + "request_identifier TEXT, "
                + "products TEXT, "
                + "has_power_follow_up INTEGER NOT NULL DEFAULT 0, "
                + "grand_total REAL, "
                + "placed_at INTEGER, "
                + "status_po INTEGER NOT NULL DEFAULT 0, "
                + "status_sa INTEGER NOT NULL DEFAULT 0, "
                + "status_pf INTEGER NOT NULL DEFAULT 0, "
                + "has_order_failed INTEGER NOT NULL DEFAULT 0, "
                + "order_failure_msg TEXT, "
                + "data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far: there is nothing to migrate.
    }
}
