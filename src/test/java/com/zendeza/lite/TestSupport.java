package com.zendeza.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zendeza.lite.model.Product;
import com.zendeza.lite.model.Products;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.OfflineApiServer;
import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.DbContract;

/**
 * What the tests share: the stand-in API, the products as the catalogue holds them, running the
 * main looper while background work finishes, running a started service as the system would.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The stand-in API for one test, with the app pointed at it.
     */
    static final class ApiServer extends ExternalResource {
        OfflineApiServer server;

        @Override
        protected void before() throws Exception {
            server = OfflineApiServer.start();
            ApiConfig.getInstance().setBaseUrl(server.getBaseUrl());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * The SMS gateway's part: hands a message the phone sent on to the API's processSms. Returns
     * the SMS it sends back, if any.
     */
    static String deliverToApi(OfflineApiServer server, String message) throws Exception {
        URL url = new URL(server.getBaseUrl() + "processSms?invocationMethod=sms&msisdn=9876543210&content="
                + URLEncoder.encode(message, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("processSms refused " + message);
        }
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonElement reply = JsonParser.parseReader(reader).getAsJsonObject().get("reply");
            return reply == null ? null : reply.getAsString();
        }
    }

    static List<Product> catalogue() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs", "catalogue.json")), StandardCharsets.UTF_8);
        Products products = AppUtils.fromJson(json, Products.class);
        return products.getProduct();
    }

    static Product catalogueProduct(String id) throws Exception {
        for (Product product : catalogue()) {
            if (product.getId().equals(id)) {
                return product;
            }
        }
        throw new AssertionError("no product " + id);
    }

    /**
     * Stores products as product sync does.
     */
    static void insertProducts(List<Product> products) {
        ContentResolver resolver = app().getContentResolver();
        for (Product product : products) {
            resolver.insert(DbContract.ProductsTable.CONTENT_URI, product.getAsContentValues());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with the clock moving on, until the condition holds; background
     * threads get real time meanwhile.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the next service the app started, as the system would; null when none was started.
     */
    static <T extends Service> T runStartedService(Class<T> serviceClass) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        if (!intent.getComponent().getClassName().equals(serviceClass.getName())) {
            throw new AssertionError("started " + intent.getComponent() + ", not " + serviceClass);
        }
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * The texts of the shown TextViews under a view.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
