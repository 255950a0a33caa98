/*
 * Represents a placed order stored in a local database table. getAsContentValues turns the fields
 * into a row and fromCursor rebuilds an Order from the current row, using the same column names,
 * so the two must change together. The three int status columns, status_po, status_sa and
 * status_pf, are copied through unchanged. The product list travels as one JSON string through
 * AppUtils.
 */
package com.zendeza.lite.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppUtils;
import com.google.gson.reflect.TypeToken;

public class Order {

    /**
     * An int field that is never set defaults to 0, the same value as STATUS_SUCCESS.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    private long orderId;
    /**
     * The row _id is read by fromCursor but never written by getAsContentValues, so a newly built
     * Order keeps 0 here until it is read back from a row.
     */
    private long databaseId;

    private String requestIdentifierId;
    private int orderPlacementStatus;
    private int shippingAddressAddedStatus;

    /**
     * Kept as a boolean in memory but stored as 1 or 0; the setter takes the stored int form.
     */
    private boolean hasPowerFollowup;
    private int powerFollowupStatus;

    /**
     * Stored as an int flag; getHasOrderFailedAsBoolean treats only 1 as failed.
     */
    private int hasOrderFailed;
    private String orderFailureMsg;

    private double grandTotal;
    private long placedAt;

    private List<Product> products;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public String getDatabaseIdAsString() {
        return String.valueOf(databaseId);
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getRequestIdentifierId() {
        return requestIdentifierId;
    }

    public void setRequestIdentifierId(String requestIdentifierId) {
        this.requestIdentifierId = requestIdentifierId;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * Only 1 maps to true; 0, 2 or -1 all give false.
     */
    public void setHasPowerFollowup(int hasPowerFollowup) {
        this.hasPowerFollowup = hasPowerFollowup == 1;
    }

    public int getOrderPlacementStatus() {
        return orderPlacementStatus;
    }

    public void setOrderPlacementStatus(int orderPlacementStatus) {
        this.orderPlacementStatus = orderPlacementStatus;
    }

    public int getShippingAddressAddedStatus() {
        return shippingAddressAddedStatus;
    }

    public void setShippingAddressAddedStatus(int shippingAddressAddedStatus) {
        this.shippingAddressAddedStatus = shippingAddressAddedStatus;
    }

    public int getPowerFollowupStatus() {
        return powerFollowupStatus;
    }

    public void setPowerFollowupStatus(int powerFollowupStatus) {
        this.powerFollowupStatus = powerFollowupStatus;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public long getPlacedAt() {
        return placedAt;
    }

    public void setPlacedAt(long placedAt) {
        this.placedAt = placedAt;
    }

    /**
     * Treats placedAt as epoch milliseconds, as java.util.Date expects, and prints an abbreviated
     * month and two-digit day with no year, using the default locale's month names.
     */
    public String getPlacedAtAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
        return sdf.format(new Date(placedAt));
    }

    public int getHasOrderFailed() {
        return hasOrderFailed;
    }

    public boolean getHasOrderFailedAsBoolean() {
        return this.hasOrderFailed == 1;
    }

    public void setHasOrderFailed(int hasOrderFailed) {
        this.hasOrderFailed = hasOrderFailed;
    }

    public String getOrderFailureMsg() {
        return orderFailureMsg;
    }

    public void setOrderFailureMsg(String orderFailureMsg) {
        this.orderFailureMsg = orderFailureMsg;
    }

    /**
     * Builds one row for insert or update; _id is left out, and the data column is always written
     * as an empty string.
     */
    public ContentValues getAsContentValues() {
        final ContentValues values = new ContentValues();

        values.put("order_id", orderId);
        values.put("request_identifier", requestIdentifierId);
        values.put("has_power_follow_up", hasPowerFollowup ? 1 : 0);
        values.put("grand_total", grandTotal);
        values.put("placed_at", placedAt);

        values.put("status_po", orderPlacementStatus);
        values.put("status_sa", shippingAddressAddedStatus);
        values.put("status_pf", powerFollowupStatus);

        values.put("has_order_failed", hasOrderFailed);
        values.put("order_failure_msg", orderFailureMsg);

        // Products go into a single JSON text column, which fromCursor parses back with a
        // TypeToken.
        values.put("products", AppUtils.toJson(products));

        values.put("data", "");

        return values;
    }

    public static Order fromCursor(Cursor cursor) {
        final Order order = new Order();

        // getColumnIndex returns -1 for a column the cursor lacks, so every column named here must
        // be in the query's projection.
        order.setDatabaseId(cursor.getLong(cursor.getColumnIndex("_id")));
        order.setOrderId(cursor.getLong(cursor.getColumnIndex("order_id")));
        order.setRequestIdentifierId(cursor.getString(cursor.getColumnIndex("request_identifier")));
        order.setHasPowerFollowup(cursor.getInt(cursor.getColumnIndex("has_power_follow_up")));
        order.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("grand_total")));
        order.setPlacedAt(cursor.getLong(cursor.getColumnIndex("placed_at")));

        order.setOrderPlacementStatus(cursor.getInt(cursor.getColumnIndex("status_po")));
        order.setShippingAddressAddedStatus(cursor.getInt(cursor.getColumnIndex("status_sa")));
        order.setPowerFollowupStatus(cursor.getInt(cursor.getColumnIndex("status_pf")));

        order.setHasOrderFailed(cursor.getInt(cursor.getColumnIndex("has_order_failed")));
        order.setOrderFailureMsg(cursor.getString(cursor.getColumnIndex("order_failure_msg")));

        // The anonymous TypeToken subclass keeps the ArrayList<Product> type argument at runtime,
        // which erasure would otherwise drop, so the JSON array can be parsed into Product
        // elements.
        final Type productListType = new TypeToken<ArrayList<Product>>(){}.getType();
        final List<Product> products = AppUtils.fromJson(cursor.getString(cursor.getColumnIndex("products")), productListType);
        order.setProducts(products);

        return order;
    }


}
