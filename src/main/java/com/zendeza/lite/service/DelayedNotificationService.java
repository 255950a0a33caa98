/*
 * Shows the user a notification about an order's final result about fifteen seconds after that
 * result is reported. The static schedule methods build an Intent aimed back at this service and
 * tag it with a success or failure action and the request identifier. scheduleIntent then hands
 * the Intent to AlarmManager. When the alarm fires, onHandleIntent runs on the IntentService
 * worker thread and loads the newest order row with that identifier through the content provider.
 * If a row exists, it posts a notification listing the order's product brand names: a success
 * opens the orders screen on top of the product list, and a failure opens the orders screen alone.
 */
package com.zendeza.lite.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendeza.lite.R;
import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.ui.OrdersActivity;
import com.zendeza.lite.ui.ProductListActivity;

import java.util.Random;

import android.support.v4.content.ContextCompat;
import unnamed.DbContract;
import unnamed.LogUtils;
import android.support.v4.app.NotificationCompat;

public class DelayedNotificationService extends IntentService {

    public static final String TAG = LogUtils.tagFor(DelayedNotificationService.class);

    public DelayedNotificationService() {
        super("DelayedNotificationService");
    }


    /**
     * Queues the success notification for requestIdentifier. The action string must match the one
     * onHandleIntent compares against, or the alarm is delivered and then ignored.
     */
    public static void scheduleSuccessNotification(Context context, String requestIdentifier) {
        Intent serviceIntent = new Intent(context, DelayedNotificationService.class);
        serviceIntent.setAction("com.zendeza.lite.receiver.action.successnotification");
        serviceIntent.putExtra("req_id", requestIdentifier);
        scheduleIntent(context, serviceIntent);
    }

    /**
     * Same flow as the success variant, differing only in the action string, which makes
     * onHandleIntent choose showFailureNotification when the alarm fires.
     */
    public static void scheduleFailureNotification(Context context, String requestIdentifier) {
        Intent serviceIntent = new Intent(context, DelayedNotificationService.class);
        serviceIntent.setAction("com.zendeza.lite.receiver.action.failurenotification");
        serviceIntent.putExtra("req_id", requestIdentifier);
        scheduleIntent(context, serviceIntent);
    }

    private static void scheduleIntent(Context context, Intent serviceIntent) {
        // A random request code gives each call its own PendingIntent. Android matches
        // PendingIntents by request code and Intent, ignoring extras, so with a fixed code and
        // flags 0 a second order would get back the first PendingIntent, and its req_id extra
        // would be lost.
        PendingIntent servicePendingIntent = PendingIntent.getService(context,
                new Random().nextInt(), serviceIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at wall-clock time now plus 15000 ms. Plain RTC does not wake the device, so a
        // sleeping device delivers the alarm only once something else wakes it.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 15000L, servicePendingIntent);

    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an action other than the two scheduled ones ends the call without a
        // notification.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zendeza.lite.receiver.action.successnotification".equals(action)) {

                String reqID = intent.getStringExtra("req_id");
                // fetchOrder returns null when no row carries this request identifier, and in that
                // case nothing is shown.
                Order order = fetchOrder(reqID);
                if (order != null) {
                    showSuccessNotification(order);
                }

            } else if ("com.zendeza.lite.receiver.action.failurenotification".equals(action)) {

                String reqID = intent.getStringExtra("req_id");
                Order order = fetchOrder(reqID);
                if (order != null) {
                    showFailureNotification(order);
                }

            }
        }
    }

    //Fetching recently placed order from db
    private Order fetchOrder(String reqID) {
        // Queries every order row with this request identifier and keeps the last one the cursor
        // returns. No sort order is passed, so that row is the last in whatever order the provider
        // yields.
        LogUtils.logDebug(TAG, "Fetching order from db : " + reqID);
        Order order = null;
        String[] columns = {"_id", "order_id",
                "request_identifier", "products",
                "has_power_follow_up", "grand_total",
                "placed_at", "status_po",
                "status_sa", "status_pf",
                "has_order_failed", "order_failure_msg"};

        String where = "request_identifier = ? ";
        String[] whereArgs = new String[] {reqID};
        Cursor cursor = getBaseContext().getContentResolver().query(DbContract.Orders.CONTENT_URI,
                columns, where, whereArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cursor.moveToPosition(cursor.getCount() - 1); //Fetching last order with this req ID
            order = Order.fromCursor(cursor);
        }
        // Closed whenever the query returned a cursor, including an empty result, before the Order
        // is returned.
        if (cursor != null) {
            cursor.close();
        }
        return order;
    }

    private void showSuccessNotification(Order order) {
        StringBuilder productsList = new StringBuilder();
        int index = 0;
        // Joins brand names with ", " and puts " & " before the last one: three brands A, B, C
        // give "A, B & C", two give "A & B", one gives "A". index always equals i, so index == l -
        // 1 marks the final product. No separator is added while nothing has been appended yet.
        for (int i = 0, l = order.getProducts().size(); i < l; i++) {
            Product product = order.getProducts().get(i);
            if (productsList.length() > 0) {
                if (index == l - 1) {
                    productsList.append(" & ");
                } else {
                    productsList.append(", ");
                }
            }
            productsList.append(product.getBrandName());
            index++;
        }

        // The prefix is inserted only after the loop so the length check above sees brand names
        // alone. If it came first, a separator would precede the first brand. Example result:
        // "Your order of A & B has been placed successfully. Order id is 42."
        productsList.insert(0, "Your order of ");
        productsList.append( " has been placed successfully. ");
        productsList.append("Order id is " + order.getOrderId() + ".");

        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        // The StringBuilder is passed as a CharSequence for both the collapsed text and the
        // expanded BigTextStyle body.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext())
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("YAY! Order Placed!")
                        .setColor(ContextCompat.getColor(this, R.color.theme_accent_2))
                        .setContentText(productsList)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(productsList));


        Intent resultIntent = new Intent(this, OrdersActivity.class);

        // Back stack with ProductListActivity at the root and OrdersActivity on top, so pressing
        // back from the orders screen lands on the product list.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent intent = new Intent(this, ProductListActivity.class);
        // These flags on the root intent make the launch replace any existing task of the app with
        // the built stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        stackBuilder.addNextIntent(intent);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent for every
        // success notification. The intents carry no extras, so each notification opens the same
        // stack.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        Random random = new Random();
        // A random id keeps each notification separate instead of replacing an earlier one posted
        // with the same id.
        int notificationId = random.nextInt();

        NotificationManager mNotifyMgr =
                (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    /**
     * Builds the brand list exactly as the success path does, for example "Your order of A & B has
     * failed. Please try again."
     */
    private void showFailureNotification(Order order) {
        StringBuilder productsList = new StringBuilder();
        int index = 0;

        for(int i = 0, l = order.getProducts().size(); i < l; i++) {
            Product product = order.getProducts().get(i);
            if (productsList.length() > 0) {
                if (index == l - 1) {
                    productsList.append(" & ");
                } else {
                    productsList.append(", ");
                }
            }
            productsList.append(product.getBrandName());
            index++;
        }

        productsList.insert(0, "Your order of ");
        productsList.append(" has failed. Please try again.");

        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("Oops! Your order has failed")
                        .setColor(ContextCompat.getColor(this, R.color.theme_accent_2))
                        .setContentText(productsList)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(productsList));


        Intent resultIntent = new Intent(this, OrdersActivity.class);
        // Only OrdersActivity is in this stack, started with NEW_TASK and CLEAR_TASK, so pressing
        // back from it leaves the app.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        Random random = new Random();
        int notificationId = random.nextInt();

        NotificationManager mNotifyMgr =
                (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }
}
