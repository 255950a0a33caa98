/*
 * Polls the server for orders still awaiting a result, writes each outcome into the local orders
 * table and schedules a user notification per settled order. checkPendingOrders scans the order
 * rows and collects the request identifiers of orders that have not failed and have no positive
 * order id. If none qualify, the service stops. startStatusSync sends the collected identifiers in
 * one status request. The returned status lines go to OrderStatusUpdateTask, which parses each
 * into a content provider update, applies them as one batch and then stops the service. A failed
 * request or a null response body stops the service too.
 */
package com.zendeza.lite.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zendeza.lite.model.Order;
import com.zendeza.lite.model.OrderStatus;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequest;
import unnamed.ApiRequests;
import unnamed.DbContract;
import unnamed.LogUtils;
import unnamed.RequestCallback;

public class OrderSyncService extends Service {

    public static final String TAG = LogUtils.tagFor(OrderSyncService.class);
    /**
     * Kept across start commands so a new status request starts only when none is pending or
     * running.
     */
    private ApiRequest<OrderStatus> statusTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        super.onStartCommand(intent, flags, startid);
        LogUtils.logDebug(TAG, "onStart Command");
        checkPendingOrders();

        // START_NOT_STICKY: a killed service is not restarted; pending orders are checked again
        // only on the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*************************************************** Syncing **********************************************************/
    private void terminate() {
        LogUtils.logDebug(TAG, "Terminating Service");
        stopSelf();
    }

    private void checkPendingOrders() {
        String[] columns = {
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

        // No selection is passed; the pending check runs in Java on each row of the full orders
        // table.
        Cursor cursor = getContentResolver().query(DbContract.Orders.CONTENT_URI, columns, null, null, null);
        if(cursor != null && cursor.getCount() != 0) {
            //Found orders. Looking for pending ones
            List<String> requestParams = new ArrayList<>();
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Order order = Order.fromCursor(cursor);
                if(!order.getHasOrderFailedAsBoolean() && order.getOrderId() <= 0) {
                    //Order has not failed and still are order id is not available. This implies that order status is
                    //still pending. So check its status
                    requestParams.add(String.valueOf(order.getRequestIdentifierId()));
                }
                cursor.moveToNext();
            }

            if(requestParams.size() > 0) {
                //There are pending request params. Checking its status
                startStatusSync(requestParams);
            } else {
                terminate();
            }
        } else {
            terminate();
        }
        // The identifiers were copied into requestParams as strings, so the request no longer
        // needs the cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void startStatusSync(List<String> requestParams) {
        // If a request is still in flight, the new identifier list is dropped, and this start
        // command neither sends a request nor stops the service.
        if(statusTask == null || (statusTask.getStatus() != AsyncTask.Status.PENDING &&
                statusTask.getStatus() != AsyncTask.Status.RUNNING)) {

            if(statusTask != null) {
                statusTask.cancel(true);
            }
            statusTask = ApiRequests.orderStatusRequest(this, requestParams);
            statusTask.setListener(new RequestCallback<OrderStatus>() {
                @Override
                public void onSuccess(ApiRequest<OrderStatus> orderStatusApiRequest, int responseCode, OrderStatus orderStatus) {
                    // A null body stops the service with no database change. Otherwise the service
                    // stops only after the update task has finished.
                    if(orderStatus != null) {
                        updateOrderStatuses(orderStatus.getOrdersStatus());
                    } else {
                        terminate();
                    }
                }

                @Override
                public void onFailure(ApiRequest<OrderStatus> orderStatusApiRequest, int failureStatus, Object errorDetail) {
                    terminate();
                }
            });
            // Runs on the thread pool executor, so the request does not wait behind other
            // AsyncTasks on the default serial executor.
            statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void updateOrderStatuses(List<String> ordersStatus) {
        // Starts the database work with execute(), which uses AsyncTask's default serial executor.
        new OrderStatusUpdateTask(this, ordersStatus).execute();
    }

    /**
     * Turns the server's status lines into row updates; it owns the Context used for both queries
     * and the batch.
     */
    class OrderStatusUpdateTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        List<String> requestIds;

        public OrderStatusUpdateTask(Context context, List<String> requestIds) {
            this.context = context;
            this.requestIds = requestIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Status lines that match no stored order yield null and are skipped. If nothing
            // remains, no batch is applied. A RemoteException or OperationApplicationException is
            // only printed, and onPostExecute still stops the service.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (String requestId : requestIds) {
                ContentProviderOperation operation = buildUpdateOperation(requestId);
                if (operation != null) {
                    operations.add(operation);
                }
            }
            if (operations.size() > 0) {
                ContentResolver mResolver = context.getContentResolver();
                try {
                    mResolver.applyBatch("com.zendeza.lite.provider", operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishSync(aVoid);
        }

        protected void finishSync(Void aVoid) {
            super.onPostExecute(aVoid);
            terminate();
        }

        /**
         * Parses one status line: every "LK " substring is removed, then the fields are split on
         * ";" as status;second field;request id. For example, "LK Success;9876;abc" becomes status
         * Success, order id 9876 and request id abc, while "Failed;Card declined;abc" becomes
         * status Failed with message "Card declined". A line with fewer than three fields has no
         * request id and returns null.
         */
        private ContentProviderOperation buildUpdateOperation(String statusLine) {
            ContentProviderOperation cpo = null;
            statusLine = statusLine.replace("LK ", "");
            String[] statusList = statusLine.split(";");
            String status = statusList[0];
            String requestId = null;
            if(statusList.length > 2) {
                requestId = statusList[2];
            }
            String orderId = null;
            if(!TextUtils.isEmpty(requestId)) {
                // The order is found by request identifier, but the update targets its _id, so
                // only that one row changes even when several rows share the identifier.
                Order order = loadOrder(context, requestId);
                if(order != null) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DbContract.Orders.CONTENT_URI);
                    builder.withSelection("_id = ? ", new String[] {order.getDatabaseIdAsString()});
                    if(TextUtils.equals(status, "Success")) {
                        //Order is placed successfully. Updating order status
                        orderId = statusList[1];

                        // All three stage flags are set to 1 together; these values fill
                        // status_po, status_sa and status_pf below.
                        order.setOrderPlacementStatus(1);
                        order.setShippingAddressAddedStatus(1);
                        order.setPowerFollowupStatus(1);

                        ContentValues values = new ContentValues();
                        if(!TextUtils.isEmpty(orderId)) {
                            //order id is present. Saving it.
                            values.put("order_id", orderId);
                        }
                        values.put("status_po", order.getOrderPlacementStatus());
                        values.put("status_sa", order.getShippingAddressAddedStatus());
                        values.put("status_pf", order.getPowerFollowupStatus());
                        builder.withValues(values);

                        //Schedule success notification task.
                        DelayedNotificationService.scheduleSuccessNotification(context, requestId);
                    } else if (TextUtils.equals(status, "Failed")) {
                        //Order is failed for some reason
                        order.setHasOrderFailed(1);
                        // Without a second field, the failure message loaded from the stored row
                        // is written back unchanged.
                        if(statusList.length > 1) {
                            String failureMessage = statusList[1];
                            order.setOrderFailureMsg(failureMessage);
                        }

                        ContentValues values = new ContentValues();
                        values.put("has_order_failed", order.getHasOrderFailed());
                        values.put("order_failure_msg", order.getOrderFailureMsg());
                        builder.withValues(values);

                        //Schedule failure notification task
                        DelayedNotificationService.scheduleFailureNotification(context, requestId);
                    }

                    // If build() throws IllegalArgumentException, cpo stays null and this status
                    // line is left out of the batch.
                    try {
                        cpo = builder.build();
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return cpo;
        }

        /**
         * Same lookup as DelayedNotificationService.fetchOrder: the last row the cursor returns
         * for this request identifier, or null when there is none.
         */
        private Order loadOrder(Context context, String requestId) {
            LogUtils.logDebug(TAG, "Fetching order from db : " + requestId);
            Order order = null;
            String[] columns = {"_id", "order_id",
                    "request_identifier", "products",
                    "has_power_follow_up", "grand_total",
                    "placed_at", "status_po",
                    "status_sa", "status_pf",
                    "has_order_failed", "order_failure_msg"};

            String where = "request_identifier = ? ";
            String[] whereArgs = new String[] {requestId};
            Cursor cursor = context.getContentResolver().query(DbContract.Orders.CONTENT_URI,
                    columns, where, whereArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    cursor.moveToPosition(cursor.getCount() - 1); //Fetching last order with this req ID
                    order = Order.fromCursor(cursor);
                }
                cursor.close();
            }
            return order;
        }
    }

}
