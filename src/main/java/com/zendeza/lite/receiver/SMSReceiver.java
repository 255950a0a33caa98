/*
 * Watches incoming SMS for order results sent back from the order number. onReceive joins the
 * parts of a message into one text and records the sender; when the sender matches
 * SmsSender.ORDER_NUMBER, handleMessage parses texts of the form "LK <type>;<field>;<requestId>".
 * It looks up the order row by request identifier through the content resolver, falling back to
 * the last row in the orders table. It then writes status columns through updateOrder and
 * schedules a success or failure notification with DelayedNotificationService. Any exception along
 * the way is caught and printed, so a malformed broadcast does not escape onReceive.
 */
package com.zendeza.lite.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.zendeza.lite.model.Order;
import com.zendeza.lite.service.DelayedNotificationService;

import unnamed.DbContract;
import unnamed.LogUtils;
import unnamed.SmsSender;

public class SMSReceiver extends BroadcastReceiver {

    public static final String TAG = LogUtils.tagFor(SMSReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.logDebug(TAG, "SMS Received");

        Bundle extras = intent.getExtras();

        // Without extras there is no message data, and the broadcast is dropped silently.
        if (extras != null) {

            try {
                String msg = null;
                String num = null;
                StringBuilder sb = new StringBuilder();

                // From KitKat on, the platform helper decodes the PDUs; on older versions, the raw
                // "pdus" extra is decoded one part at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                        // A long SMS arrives as several parts; their bodies are appended in order,
                        // and num ends up holding the address of the last part.
                        sb.append(sms.getDisplayMessageBody());
                        if (sb != null) {
                            num = sms.getDisplayOriginatingAddress();
                        }
                    }
                } else {
                    // If this extra is absent, pdus is null and reading its length throws, which
                    // the catch below absorbs.
                    Object[] pdus = (Object[]) extras.get("pdus");
                    final SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        sb.append(messages[i].getDisplayMessageBody());
                        if (sb != null) {
                            num = messages[i].getDisplayOriginatingAddress();
                        }
                    }
                }

                msg = sb.toString();
                LogUtils.logDebug(TAG, "SMS : " + msg);
                LogUtils.logDebug(TAG, "SMS Number : " + num);

                // Order texts come only from the number that orders are sent to.
                if (PhoneNumberUtils.compare(num, SmsSender.ORDER_NUMBER)) {
                    handleMessage(context, msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Check for lk message
     */
    private boolean isLkMessage(String message) {
        // Requires the exact prefix "LK " with a trailing space; texts such as "lk ..." or
        // "LK;..." are not handled.
        return !TextUtils.isEmpty(message) && message.startsWith("LK ");
    }

    /**
     * Handle the sms message for the application.
     */
    private void handleMessage(Context context, String message) {

        if (isLkMessage(message)) {
            //Message is LK message - Order Complete/ Order Failure
            String msg = message.replace("LK ", "");
            // For example, "LK Success;5001;r42" gives the tokens Success, 5001 and r42.
            // String.split drops trailing empty strings, so "LK Failed;;" yields only Failed.
            String[] tokens = msg.split(";");
            String type = tokens[0];
            String requestId = null;

            if (tokens.length > 2) {
                //Request id is present
                requestId = tokens[2];
            }
            // Types other than Success and Failed are ignored, and nothing is updated.
            if (TextUtils.equals(type, "Success")) {

                // For Success, the second token is the order id; "LK Success;;r42" leaves an empty
                // token here, so order_id is not written to the row.
                String orderId = tokens.length > 1 ? tokens[1] : null;

                //Order is Successful
                Order order;
                // With no request id, the last row returned for the orders table is taken as the
                // order this text answers.
                if (TextUtils.isEmpty(requestId)) {
                    order = getLastOrder(context);
                } else {
                    order = getOrderByRequestId(context, requestId);
                }

                if (order != null) {
                    // All three status fields are set to 1 on the object first, then copied into
                    // the values, so the stored row matches the object.
                    order.setOrderPlacementStatus(1);
                    order.setShippingAddressAddedStatus(1);
                    order.setPowerFollowupStatus(1);

                    ContentValues values = new ContentValues();
                    if (!TextUtils.isEmpty(orderId))
                        values.put("order_id", orderId);

                    values.put("status_po", order.getOrderPlacementStatus());
                    values.put("status_sa", order.getShippingAddressAddedStatus());
                    values.put("status_pf", order.getPowerFollowupStatus());

                    // The row is matched by the _id loaded with the order, not by the order id
                    // carried in the text.
                    updateOrder(context, order.getDatabaseIdAsString(), values);

                    DelayedNotificationService.scheduleSuccessNotification(context, order.getRequestIdentifierId());
                }
            } else if (TextUtils.equals(type, "Failed")) {

                Order order;
                if (TextUtils.isEmpty(requestId)) {
                    order = getLastOrder(context);
                } else {
                    order = getOrderByRequestId(context, requestId);
                }

                if (order != null) {
                    order.setHasOrderFailed(1);

                    // A bare "LK Failed" parses no message here, so order_failure_msg is rewritten
                    // with whatever the loaded Order already held.
                    if (tokens.length > 1) {
                        //The message has error message for placing order.
                        String failureMsg = tokens[1];
                        order.setOrderFailureMsg(failureMsg);
                    }

                    //storing the values to db.
                    ContentValues values = new ContentValues();
                    values.put("has_order_failed", order.getHasOrderFailed());
                    values.put("order_failure_msg", order.getOrderFailureMsg());
                    updateOrder(context, order.getDatabaseIdAsString(), values);

                    DelayedNotificationService.scheduleFailureNotification(context, order.getRequestIdentifierId());
                }
            }
        }
    }

    /**
     * Fetch the last order from db.
     */
    private Order getLastOrder(Context context) {
        Order order = null;

        String[] projection = {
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


        LogUtils.logDebug(TAG, "Fetching order last from db : ");

        ContentResolver resolver = context.getContentResolver();
        // The query has no selection and no sort order, so "last" means the final row in the order
        // the provider returns them.
        Cursor cursor = resolver.query(DbContract.Orders.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            // On an empty table this is moveToPosition(-1), which leaves the cursor before the
            // first row.
            cursor.moveToPosition(cursor.getCount() - 1);
            order = Order.fromCursor(cursor);
            cursor.close();
        }
        return order;
    }

    /**
     * Fetch the order from the db.
     */
    private Order getOrderByRequestId(Context context, String requestId) {
        Order order;

        LogUtils.logDebug(TAG, "Fetching order from db : " + requestId);

        String[] projection = {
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

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(DbContract.Orders.CONTENT_URI, projection,
                "request_identifier = ? ", new String[]{requestId}, null);
        // A null cursor and an empty result both fall back to the last order overall, so an
        // unknown request id is applied to the last order in the table.
        if (cursor == null) {
            order = getLastOrder(context);
        } else {
            // moveToFirst on an empty cursor leaves isAfterLast true, which is how the no-match
            // case is detected.
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                order = getLastOrder(context);
            } else {
                // If several rows share the request id, the last one is used.
                cursor.moveToPosition(cursor.getCount() - 1);
                order = Order.fromCursor(cursor);
            }
            cursor.close();
        }
        return order;
    }


    /**
     * Update the db order item.
     */
    private void updateOrder(Context context, String orderId, ContentValues values) {
        LogUtils.logDebug(TAG, "Updating to db : " + orderId);
        // Targets the orders collection URI with an _id selection rather than an item URI; values
        // holds only the columns the caller set.
        context.getContentResolver().update(DbContract.Orders.CONTENT_URI, values,
                "_id = ? ", new String[]{orderId});
    }


}
