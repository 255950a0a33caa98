/*
 * Exercises the app's content provider through the application's ContentResolver. checkTable runs
 * one insert, query, update and delete sequence on a table and checks the returned URIs and counts
 * after each step, and one test runs it on the products and orders tables. The other test sends
 * all four operations to an unmatched path and expects each to throw.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DbContract;

/**
 * Job 17: LKContentProvider on products, products/#, orders and orders/#.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    /**
     * checkTable's id assertions rely on each table being empty when the test starts, so that the
     * first two inserts get ids 1 and 2.
     */
    private final ContentResolver resolver = app().getContentResolver();

    /**
     * With no trailing arguments, args is an empty array. For example, count(table, null) counts
     * every row in the table.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    private void checkTable(Uri table, String column, String value, String newValue) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // The same values are inserted twice, giving two rows. Each returned item URI is the table
        // URI plus "/" and the new _id.
        Uri first = resolver.insert(table, values);
        Uri second = resolver.insert(table, values);
        assertEquals(table + "/1", first.toString());
        assertEquals(table + "/2", second.toString());

        // Querying the item URI must narrow the result to that single _id, even though the table
        // holds two rows.
        try (Cursor cursor = resolver.query(second, new String[]{"_id", column}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getLong(0));
        }

        // values now carries newValue. The update by item URI touches row 1 only, and the
        // table-wide update then rewrites both rows, returning 2.
        values.put(column, newValue);
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(1, count(table, column + " = ?", newValue));
        assertEquals(2, resolver.update(table, values, null, null));

        // Deleting by item URI leaves row 2, which already holds newValue, so the selection delete
        // removes exactly that row and leaves 0.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(table, null));
        assertEquals(1, resolver.delete(table, column + " = ?", new String[]{newValue}));
        assertEquals(0, count(table, null));
    }

    @Test
    public void insertQueryUpdateAndDeleteOnEachTable() {
        checkTable(DbContract.ProductsTable.CONTENT_URI, "frame_size", "Small", "Large");
        checkTable(DbContract.Orders.CONTENT_URI, "request_identifier", "101", "102");
    }

    @Test
    public void unknownUriIsRejected() {
        // The provider does not match the customers path, so every operation on it must be
        // refused.
        Uri unknown = Uri.parse("content://com.zendeza.lite.provider/customers");
        ContentValues values = new ContentValues();
        values.put("name", "x");
        // fail throws an AssertionError, which the IllegalArgumentException catch does not take,
        // so any operation that is accepted fails the test with its index.
        for (int operation = 0; operation < 4; operation++) {
            try {
                switch (operation) {
                    case 0:
                        resolver.insert(unknown, values);
                        break;
                    case 1:
                        resolver.query(unknown, null, null, null, null);
                        break;
                    case 2:
                        resolver.update(unknown, values, null, null);
                        break;
                    default:
                        resolver.delete(unknown, null, null);
                }
                fail("operation " + operation + " accepted " + unknown);
            } catch (IllegalArgumentException expected) {
                assertEquals("Cannot resolve Uri : " + unknown, expected.getMessage());
            }
        }
    }
}
