/*
 * Configures the shared ApiConfig when the application process is created, before any activity or
 * service starts. It turns debug off and sets the base address, connect and read timeouts and the
 * Gson deserializer. It then builds one fixed map of extra headers for requests, holding client
 * version, encoding, install id, device id and network type.
 */
package com.zendeza.lite;

import android.app.Application;
import android.provider.Settings;

import java.util.HashMap;

import unnamed.AppPreferences;
import unnamed.ApiConfig;
import unnamed.GsonProvider;
import unnamed.LogUtils;
import unnamed.ApiRequests;

public class LenskartApplication extends Application {

    public static final String TAG = LogUtils.tagFor(LenskartApplication.class);

    @Override
    public void onCreate() {
        super.onCreate();

        final ApiConfig apiConfig = ApiConfig.getInstance();
        ApiConfig.setDebugEnabled(false);

        apiConfig.setBaseUrl("https://offlineapi.shop.example/offline/");
        apiConfig.setConnectTimeout(60 * 1000);
        apiConfig.setReadTimeout(60 * 1000);

        apiConfig.setDeserializer(GsonProvider.getInstance().getGson());

        final HashMap<String, String> extraHeaders = new HashMap<>();

        extraHeaders.put("X-Client-Version", String.valueOf(1704032));
        extraHeaders.put("Accept-Encoding", LenskartApplication.this.getString(R.string.header_accept_encoding));
        extraHeaders.put("X-Install-Id", AppPreferences.createInstallationId(this));
        extraHeaders.put("X-Device-Id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Every header value is read once here, so a later change of network type is not reflected
        // in X-Network-Type.
        extraHeaders.put("X-Network-Type", ApiRequests.getNetworkGeneration(this));

        apiConfig.setExtraHeaders(extraHeaders);
    }
}
