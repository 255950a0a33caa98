/*
 * Builds the app's server requests and reports on the device's network connection. Each factory
 * method creates a GET or POST ApiRequest with a path or URL, query parameters or a JSON body, and
 * headers where needed. The request is returned without being run, so the caller attaches a
 * listener and calls execute itself. The two network helpers read the active network from
 * ConnectivityManager: one answers whether Wi-Fi or mobile data is active, and the other names the
 * connection generation.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zendeza.lite.R;
import com.zendeza.lite.model.ConfigurationData;
import com.zendeza.lite.model.OrderStatus;
import com.zendeza.lite.model.Products;

import java.util.HashMap;
import java.util.List;

public class ApiRequests {

    public static final String TAG = LogUtils.tagFor(ApiRequests.class);

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile. Any other
     * type, such as Ethernet, or no active network at all, gives false. Only the type is checked
     * here, not whether the network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return false;
    }

    /**
     * Returns a GET request typed to Products, with no parameters and no headers set.
     */
    public static ApiRequest<Products> productsRequest(final Context context) {
        return new GetApiRequest<Products>(context, Products.class, "sync/products?");
    }

    /**
     * Sends an already built order text to the server so it does not have to go out as an SMS. The
     * device's Android ID goes under the "msisdn" key, and the response is read as a plain Object.
     */
    public static ApiRequest<?> processSmsRequest(Context context,String message){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("content", message);
        params.put("msisdn", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("invocationMethod", "api");
        ApiRequest<?> request = new PostApiRequest<Object>(context, Object.class, "processSms?");
        request.setParams(params);
        return request;
    }

    public static ApiRequest<OrderStatus> orderStatusRequest(Context context, List<String> orderNumbers) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Joins the order numbers with commas and no spaces, so ["A1","B2","C3"] becomes
        // "A1,B2,C3". An empty list still sends the parameter, with an empty string as its value.
        StringBuilder sb = new StringBuilder();
        for (String orderNumber : orderNumbers){
            if (sb.length() != 0){
                sb.append(",");
            }
            sb.append(orderNumber);
        }
        params.put("requestidentifiers", sb.toString());
        ApiRequest<OrderStatus> request = new GetApiRequest<OrderStatus>(context, OrderStatus.class, "orderstatus?");
        request.setParams(params);
        return request;
    }

    /**
     * Unlike the other builders, this one posts a JSON body to a full URL instead of a relative
     * path, and sets its own headers.
     */
    public static ApiRequest<Object> configurationRequest(Context context, String deviceToken, String appVersion,
                                                          String storeId) {
        ConfigurationData data = new ConfigurationData();
        data.setAppVersion(appVersion);
        data.setDeviceToken(deviceToken);
        data.setStoreId(storeId);
        ApiLog.log(TAG, AppUtils.toJson(data));

        ApiRequest<Object> request = new PostApiRequest<Object>(context, Object.class,
                "https://www.shop.example/juno/services/v2/configuration?");
        // String.getBytes() with no argument encodes the body in the platform's default charset.
        request.setPayload(AppUtils.toJson(data).getBytes());

        HashMap<String, String> headers = new HashMap<String, String>();
        // The Content-Type header must match the JSON payload set above. The client name and key
        // are read from string resources.
        headers.put("Content-Type", "application/json");
        headers.put("X-Api-Client", context.getString(R.string.header_x_api_client));
        headers.put("api_key", context.getString(R.string.header_lenskart_lite_api_key));
        request.setHeaders(headers);
        return request;
    }

    /**
     * Returns "WiFi" only for a Wi-Fi network that is both active and connected. In every other
     * case it ignores the active network and asks TelephonyManager for the radio type, so a device
     * whose mobile data is off can still report "3G".
     */
    public static String getNetworkGeneration(Context context) {
        String generation;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() ==ConnectivityManager.TYPE_WIFI
                && activeNetwork.isConnected()) {
            generation = "WiFi";
        } else {
            TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Maps the radio type to a generation, for example HSPA to "3G" and LTE to "4G". Any
            // type not listed here gives "Unknown".
            switch (teleMan.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    generation = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    generation = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    generation = "4G";
                    break;
                default:
                    generation = "Unknown";
            }
        }
        return generation;
    }
}
