/*
 * Refreshes the local product catalogue from the server when more than 12 hours have passed since
 * the last recorded sync, then triggers image caching. onStartCommand reads the last sync time
 * from AppPreferences. If a sync is due, startProductSync sends the products request; otherwise
 * the service stops. A non-empty response goes to ProductSyncTask, which deletes the stored
 * products and inserts the new list in one batch. On success it records the sync time and starts
 * ImageSyncService, then stops this service. A failed request is retried after one second while
 * failureCount stays below 3, and an HTTP 417 only flags a mandatory update.
 */
package com.zendeza.lite.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.Products;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequest;
import unnamed.ApiRequests;
import unnamed.AppPreferences;
import unnamed.DbContract;
import unnamed.LogUtils;
import unnamed.RequestCallback;

public class SyncService extends Service {

    public static final String TAG = LogUtils.tagFor(SyncService.class);
    private ApiRequest<Products> productsTask;
    /**
     * Consecutive failed attempts for this service instance. It is reset on a non-empty response
     * or a 417 and compared against 3 in onFailure. It lives only in memory, so a new instance
     * starts at 0.
     */
    private int failureCount = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        super.onStartCommand(intent, flags, startid);
        LogUtils.logDebug(TAG, "onStart Command");
        if (isSyncDue()) {
            startProductSync();
        } else {
            terminate();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /*************************************************** Syncing **********************************************************/
    private boolean isSyncDue() {
        long lastSync = AppPreferences.getLastProductSync(getBaseContext());
        //sync is due after 12 hours
        if (System.currentTimeMillis() - lastSync > 43200000L) {
            return true;
        }
        return false;
    }

    private void startProductSync() {
        // While a request is pending or running this call does nothing, so a second start does not
        // send a duplicate request.
        if (productsTask == null || (productsTask.getStatus() != AsyncTask.Status.PENDING &&
                productsTask.getStatus() != AsyncTask.Status.RUNNING)) {
            if (productsTask != null) {
                //previous products sync task has finished. Cancelling it.
                productsTask.cancel(true);
            }
            productsTask = ApiRequests.productsRequest(getBaseContext());
            productsTask.setListener(new RequestCallback<Products>() {
                @Override
                public void onSuccess(ApiRequest<Products> productsApiRequest, int responseCode, Products products) {
                    // A null or empty product list counts as a failure but stops the service at
                    // once, with no retry.
                    if (products == null || products.getProduct() == null || products.getProduct().size() == 0) {
                        //weird case. products not received
                        incrementFailureCount();
                        terminate();
                    } else {
                        LogUtils.logDebug(TAG, "Products fetched : " + products.getProduct().size());
                        //products received. Inserting these in database
                        new ProductSyncTask(products.getProduct()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Reset as soon as the insert task is started, not after it finishes.
                        resetFailureCount();
                    }

                }

                @Override
                public void onFailure(ApiRequest apiRequest, int failureStatus, Object errorDetail) {
                    if (failureStatus == 417) {
                        //Status 417: flagging mandatory update
                        AppPreferences.setMandatoryUpdateRequired(getBaseContext());
                        resetFailureCount();
                    } else {
                        //Request failed. Retry up to 3 times then stop.
                        incrementFailureCount();
                        // Counting from 0, the first and second failures reach 1 and 2 and each
                        // schedule a retry after 1000 ms; the third reaches 3 and stops the
                        // service, so one run makes at most three requests.
                        if (failureCount < 3) {
                            // The no-argument Handler binds to the calling thread's Looper, so
                            // this callback has to run on a thread that has one.
                            Handler handler = new Handler();
                            Runnable delayedTask = new Runnable() {
                                @Override
                                public void run() {
                                    startProductSync();
                                }
                            };
                            handler.postDelayed(delayedTask, 1000);
                        } else {
                            terminate();
                        }
                    }
                }
            });

            productsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /*************************************************** Syncing **********************************************************/

    private void terminate() {
        LogUtils.logDebug(TAG, "Terminating Service");
        stopSelf();
    }

    private void resetFailureCount() {
        failureCount = 0;
    }

    private void incrementFailureCount() {
        failureCount++;
    }

    /**
     * Replaces the stored product table with the fetched list off the main thread, then reports
     * the outcome through onSyncComplete.
     */
    class ProductSyncTask extends AsyncTask<Void, Void, Boolean> {

        private List<Product> products;

        ProductSyncTask(List<Product> products) {
            this.products = products;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSyncComplete(result);
        }

        /**
         * This method will be called once the sync task ends
         *
         * @param syncSuccess
         */
        protected void onSyncComplete(Boolean syncSuccess) {
            if (syncSuccess) {
                //sync was successful. Saving timestamp for latest sync in shared prefs.
                AppPreferences.saveLastProductSync(getBaseContext());
                //And then start image download service
                startService(new Intent(getBaseContext(), ImageSyncService.class));
            }
            // Stops the service whether or not the insert succeeded.
            terminate();
        }

        /**
         * Returns true only when applyBatch completes; a null or empty list returns false without
         * touching the table. The delete runs before the inserts are built and applied, so if
         * either step throws, the table stays empty until a later sync succeeds.
         */
        protected Boolean insertProducts(Void... params) {

            ContentResolver mResolver = getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            Boolean result = false;
            if (products != null && products.size() != 0) {
                //deleting previous products as it will be overridden now
                mResolver.delete(DbContract.ProductsTable.CONTENT_URI, null, null);
                //inserting new products
                try {
                    for (Product product : products) {
                        // withYieldAllowed(true) marks each insert as a yield point that the
                        // provider may use to split a long batch into shorter transactions.
                        operations.add(ContentProviderOperation.newInsert(DbContract.ProductsTable.CONTENT_URI)
                                .withValues(product.getAsContentValues())
                                .withYieldAllowed(true)
                                .build());
                    }
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                    return false;
                }

                try {
                    mResolver.applyBatch("com.zendeza.lite.provider", operations);
                    result = true;
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Delegates to insertProducts; its Boolean result reaches onPostExecute and then
            // onSyncComplete.
            return insertProducts(params);
        }
    }

}
