/*
 * Exposes two SQLite tables, products and orders, through content URIs. A UriMatcher built once in
 * onCreate maps each URI to a code, and insert, query, update and delete switch on that code to
 * pick the table and, for item URIs, an _id restriction. Codes 100 and 200 address a whole table,
 * while 101 and 201 address a single row whose numeric id is the last path segment. Writes call
 * notifyChange on the URI they received, and query registers that same URI on its cursor, so
 * readers observing it are told to reload after a change.
 */
package com.zendeza.lite.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import unnamed.DatabaseHelper;
import unnamed.LogUtils;

public class LKContentProvider extends ContentProvider {

    public final static String TAG = LogUtils.tagFor(LKContentProvider.class);

    /**
     * Created in onCreate; each operation asks it for a database on every call rather than holding
     * one open in a field.
     */
    private DatabaseHelper databaseHelper;

    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {

        databaseHelper = new DatabaseHelper(getContext());
        // Must exist before any other method runs, since each operation starts by matching the URI
        // against it.
        uriMatcher = createUriMatcher();

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        // Any URI outside the four registered patterns yields NO_MATCH (-1) and falls to the
        // default branch, which throws.
        final int match = uriMatcher.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id;
        switch (match) {
            // Only collection URIs accept inserts; an item URI such as products/5 reaches the
            // default branch and throws.
            case 100:
                id = db.insert("products", null, contentValues);
                break;

            case 200:
                id = db.insert("orders", null, contentValues);
                break;

            default:
                throw new IllegalArgumentException("Cannot resolve Uri : " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // The new row id is appended to the request URI: inserting at .../orders with new id 12
        // returns .../orders/12. SQLiteDatabase.insert returns -1 on failure, and that value would
        // be appended the same way.
        Uri resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
        LogUtils.logDebug(TAG, "Data inserted at : " + resultUri);
        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sqlSelection, String[] selectionArgs, String sortOrder) {

        LogUtils.logDebug(TAG, "Data Query. Uri : " + uri);

        final int match = uriMatcher.match(uri);

        Cursor cursor;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        switch (match) {
            case 100:
                cursor = db.query("products", projection, sqlSelection, selectionArgs, null, null, sortOrder);
                break;

            case 101:
                // Restricts the query to the row id from the URI and ANDs in any caller selection,
                // so products/7 with "price > ?" becomes "_id = 7 AND price > ?". The "#" pattern
                // guarantees the segment is all digits, and selectionArgs still bind only the
                // caller's own placeholders.
                String itemSelection = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(sqlSelection) ? "" : (" AND " + sqlSelection));
                cursor = db.query("products", projection, itemSelection, selectionArgs, null, null, sortOrder);
                break;


            case 200:
                cursor = db.query("orders", projection, sqlSelection, selectionArgs, null, null, sortOrder);
                break;

            case 201:
                // Reuses the itemSelection declared in case 101: the whole switch body is one
                // scope, so the variable is assigned here, not redeclared.
                itemSelection = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(sqlSelection) ? "" : (" AND " + sqlSelection));
                cursor = db.query("orders", projection, itemSelection, selectionArgs, null, null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Cannot resolve Uri : " + uri);
        }

        // Ties the cursor to the requested URI so the notifyChange calls in insert, update and
        // delete can prompt its observers to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String sqlSelection, String[] selectionArgs) {

        final int match = uriMatcher.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rows;
        switch (match) {
            case 100:
                // rows is the count SQLiteDatabase reports as changed; an item URI whose id
                // matches nothing yields 0 without an error.
                rows = db.update("products", contentValues, sqlSelection, selectionArgs);
                break;

            case 101:
                String itemSelection = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(sqlSelection) ? "" : (" AND " + sqlSelection));
                rows = db.update("products", contentValues, itemSelection, selectionArgs);
                break;


            case 200:
                rows = db.update("orders", contentValues, sqlSelection, selectionArgs);
                break;

            case 201:
                itemSelection = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(sqlSelection) ? "" : (" AND " + sqlSelection));
                rows = db.update("orders", contentValues, itemSelection, selectionArgs);
                break;


            default:
                throw new IllegalArgumentException("Cannot resolve Uri : " + uri);
        }

        LogUtils.logDebug(TAG, "Data Updated . Rows : " + rows);
        // The change notification is sent even when no row was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final int match = uriMatcher.match(uri);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rows;
        switch (match) {
            case 100:
                rows = db.delete("products", selection, selectionArgs);
                break;

            case 101:
                String itemSelection = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : (" AND " + selection));
                rows = db.delete("products", itemSelection, selectionArgs);
                break;

            case 200:
                rows = db.delete("orders", selection, selectionArgs);
                break;

            case 201:
                // Follows the same id-plus-selection rule as query; it uses a separate variable
                // name, so this branch does not depend on the declaration in case 101.
                String itemSelection1 = "_id = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : (" AND " + selection));
                rows = db.delete("orders", itemSelection1, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Cannot resolve Uri : " + uri);
        }
        LogUtils.logDebug(TAG, "Data deleted . Rows : " + rows);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private UriMatcher createUriMatcher() {

        // URIs under any other authority or path map to NO_MATCH, which every operation treats as
        // an error.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.zendeza.lite.provider", "products", 100);
        // The "#" wildcard matches only a numeric segment, so products/abc gets NO_MATCH.
        matcher.addURI("com.zendeza.lite.provider", "products/#", 101);

        matcher.addURI("com.zendeza.lite.provider", "orders", 200);
        matcher.addURI("com.zendeza.lite.provider", "orders/#", 201);

        return matcher;
    }

}
