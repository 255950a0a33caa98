/*
 * Checks product sync and the image prefetch that follows it. It starts services the way the app
 * does, by reading the started-service intent from the application shadow, and reads the stored
 * products back through the content provider. A connectivity broadcast starts SyncService only
 * when a network is active; a finished sync stores a last-sync time and then starts
 * ImageSyncService. Tests change the server's catalogue, minimum client version or image links to
 * force each branch.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.runStartedService;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zendeza.lite.model.Product;
import com.zendeza.lite.service.ImageSyncService;
import com.zendeza.lite.service.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.OfflineApiServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.DbContract;

/**
 * Jobs 12 and 13: product sync from the stand-in API, and the image prefetch that follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSyncTest {

    /**
     * A fresh server per test, with the app's base URL pointed at it; one test repoints it at a
     * failing server.
     */
    @Rule
    public final TestSupport.ApiServer api = new TestSupport.ApiServer();

    /**
     * Reads product_id from every stored row, so duplicates are counted rather than collapsed.
     */
    private List<String> storedProductIds() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(DbContract.ProductsTable.CONTENT_URI,
                new String[]{"product_id"}, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Idling lets the receiver run, which may start SyncService.
     */
    private void connectivityChanges() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    @Test
    public void connectivityBroadcastReplacesTheProductsWithTheCatalogue() throws Exception {
        // E101 is stored first, so after the sync the ten rows, with E101 only once, show the old
        // row replaced rather than kept beside the catalogue copy.
        TestSupport.insertProducts(Collections.singletonList(TestSupport.catalogueProduct("E101")));

        connectivityChanges();
        // Returns null when nothing was started and throws when a different service was.
        runStartedService(SyncService.class);
        // A last-sync time above zero marks a finished sync.
        waitUntil("the sync to finish", () -> AppPreferences.getLastProductSync(app()) > 0);

        List<String> ids = storedProductIds();
        assertEquals(10, ids.size());
        assertEquals(1, Collections.frequency(ids, "E101"));
        assertTrue(ids.contains("S200"));
        assertEquals(Collections.singletonList("GET /offline/sync/products"), api.server.getRequests());
        // A finished sync is expected to start ImageSyncService next.
        assertTrue(runStartedService(ImageSyncService.class) != null);
    }

    @Test
    public void syncRunsOnlyWithANetworkAndWhenDue() {
        // With no active network, the broadcast must start no service.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        connectivityChanges();
        assertNull(shadowOf(app()).getNextStartedService());

        // Recording a sync just now makes the next one not due, so even a direct start sends no
        // request within five simulated seconds.
        AppPreferences.saveLastProductSync(app());
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(api.server.getRequests().isEmpty());
    }

    @Test
    public void failingServerIsTriedThreeTimesInAll() throws Exception {
        // The catalogue path does not exist, so the server answers every sync/products request
        // with 500.
        OfflineApiServer failing = OfflineApiServer.start(Paths.get("stubs", "no-such-catalogue.json"));
        ApiConfig.getInstance().setBaseUrl(failing.getBaseUrl());

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // After the third request, extra simulated and real time shows that no fourth attempt
        // follows.
        waitUntil("three attempts", () -> failing.getRequests().size() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        TestSupport.idle();
        failing.stop();

        assertEquals(3, failing.getRequests().size());
        assertTrue(storedProductIds().isEmpty());
        // A failed sync leaves the last-sync time at zero, so it stays due.
        assertEquals(0, AppPreferences.getLastProductSync(app()));
    }

    @Test
    public void status417FlagsAMandatoryUpdate() {
        // The server answers 417 to any request whose X-Client-Version is below this. The one sync
        // request is expected to set the update flag and store nothing.
        api.server.setMinimumClientVersion(1704033);

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitUntil("the update flag", () -> AppPreferences.isMandatoryUpdateRequired(app()));

        assertEquals(1, api.server.getRequests().size());
        assertTrue(storedProductIds().isEmpty());
    }

    @Test
    public void imageSyncFetchesTheImagesOfNonDefaultProductsOnly() throws Exception {
        // the default products' pictures ship in assets; here they point at the server too, so
        // that a fetch of one would show
        String host = api.server.getBaseUrl().replace("/offline/", "");
        for (Product product : TestSupport.catalogue()) {
            // The catalogue's {host} placeholder becomes this server. The default product's bare
            // file name becomes a server URL, so fetching it would show up in the request log.
            String json = AppUtils.toJson(product).replace("http://{host}", host)
                    .replace("\"default_frame.png\"", "\"" + host + "/images/default_frame.png\"");
            ContentValues values = AppUtils.<Product>fromJson(json, Product.class).getAsContentValues();
            app().getContentResolver().insert(DbContract.ProductsTable.CONTENT_URI, values);
        }

        // The instance is kept to check that the service stops itself.
        ImageSyncService service = Robolectric.buildService(ImageSyncService.class).create().startCommand(0, 1).get();
        waitUntil("both images", () -> api.server.getRequests().contains("GET /images/eyeglass_frame.png")
                && api.server.getRequests().contains("GET /images/sunglass_frame.png"));
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        // Gives any late request time to arrive before the absence check.
        Thread.sleep(500);

        assertFalse(api.server.getRequests().contains("GET /images/default_frame.png"));
    }
}
