/*
 * Makes one background pass over the stored products to fill the image cache, then stops itself.
 * onStartCommand calls startImageSync, which checks connectivity and either launches an
 * ImageDownloadTask or stops the service at once. The task reads the product rows, skips default
 * products, and asks ImageLoader for each image from offline storage. When that lookup fails, it
 * falls back to a network fetch. The task's onPostExecute calls stopSelf once the scan loop has
 * returned.
 */
package com.zendeza.lite.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zendeza.lite.model.Product;

import unnamed.ApiRequests;
import unnamed.DbContract;
import unnamed.ImageLoader;
import unnamed.LogUtils;

public class ImageSyncService extends Service {

    public static final String TAG = LogUtils.tagFor(ImageSyncService.class);
    /**
     * The most recent scan task; startImageSync checks its status to decide whether a new scan may
     * start.
     */
    private ImageDownloadTask imageSyncTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        LogUtils.logDebug(TAG, "Starting Image Syncing");
        super.onStartCommand(intent, flags, startid);
        startImageSync();
        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed; only the next explicit start triggers another scan.
        return START_NOT_STICKY;
    }

    private void startImageSync() {
        if (ApiRequests.isNetworkAvailable(getBaseContext())) {
            // A new download task starts only when there is none or the previous one is no longer
            // pending or running, so repeated starts do not run two scans at once. Without a
            // network, the service stops; a finished scan stops it too.
            if(imageSyncTask == null || (imageSyncTask.getStatus() != AsyncTask.Status.PENDING && imageSyncTask.getStatus() != AsyncTask.Status.RUNNING)) {
                if(imageSyncTask != null) {
                    imageSyncTask.cancel(true);
                }
                imageSyncTask = new ImageDownloadTask();
                imageSyncTask.execute();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * The service is used only through startService; any bindService call reaches this throw.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onDestroy() {
        LogUtils.logDebug(TAG, "Terminating Service");
        super.onDestroy();
    }


    class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

        private ImageLoader imageLoader;

        public ImageDownloadTask() {
            // Created once per task, so every request in the scan and each failure callback use
            // the same loader.
            imageLoader = new ImageLoader(getBaseContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.logDebug(TAG, "Image Downloading is starting");
            String[] columns = {
                    "_id",
                    "product_id",
                    "type",
                    "data",
            };

            ContentResolver resolver = getContentResolver();
            // No selection is passed, so every product row is read. The column list limits what
            // Product.fromCursor can fill.
            Cursor cursor = resolver.query(DbContract.ProductsTable.CONTENT_URI, columns, null, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    Product product = Product.fromCursor(cursor);
                    // Default products get neither a cache lookup nor a download.
                    if(!product.isDefault()) {
                        final ImageLoader.ImageRequest request = new ImageLoader.ImageRequestBuilder()
                                .withUrl(product.getImageUrl())
                                .build();
                        // loadOffline reports through the callback. On failure the same request is
                        // passed to fetch, which is the only path here that downloads a missing
                        // image.
                        imageLoader.loadOffline(request, new ImageLoader.ImageCallback() {
                            @Override
                            public void onLoaded(ImageLoader.ImageRequest request) {
                                LogUtils.logDebug(TAG, "Image loaded successfully from cache: " + request.getUrl());
                            }

                            @Override
                            public void onFailed(ImageLoader.ImageRequest request) {
                                LogUtils.logDebug(TAG, "Image loading failed. Loading from network : " + request.getUrl());
                                imageLoader.fetch(request);
                            }
                        });
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask calls this on the main thread only after doInBackground returns normally;
            // a cancelled task gets onCancelled instead and does not stop the service here.
            stopSelf();
        }
    }
}
