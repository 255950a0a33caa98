/*
 * Keeps small pieces of app state in the default SharedPreferences: the cart as JSON, the time of
 * the last product sync, a mandatory-update flag, the last used app version, an installation ID
 * and a phone number. Each setter opens an editor and calls apply. The new value is visible to
 * reads at once, while the write to disk happens in the background. When a key is absent, the
 * getters fall back to null, 0 or false.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.zendeza.lite.model.Cart;

import java.util.UUID;

public class AppPreferences {

    public static final String TAG = LogUtils.tagFor(AppPreferences.class);

    /**
     * Stores the cart as one JSON string under "cart". getCart reads it back with the matching
     * AppUtils.fromJson.
     */
    public static void saveCart(Context context, Cart cart) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("cart", AppUtils.toJson(cart));
        editor.apply();
    }

    public static Cart getCart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no cart has been saved, this passes null to fromJson.
        return AppUtils.fromJson(prefs.getString("cart", null), Cart.class);
    }

    public static void clearCart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.remove("cart");
        editor.apply();
    }

    /**
     * Stores wall-clock milliseconds taken at the moment of the call. getLastProductSync returns 0
     * until this has run, and again after clearLastProductSync.
     */
    public static void saveLastProductSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putLong("last_prod_sync", System.currentTimeMillis());
        editor.apply();
    }

    public static void clearLastProductSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.remove("last_prod_sync");
        editor.apply();
    }

    public static long getLastProductSync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("last_prod_sync", 0);
    }

    /**
     * This flag is only ever written as true. clearMandatoryUpdateRequired removes the key, after
     * which isMandatoryUpdateRequired returns false again.
     */
    public static void setMandatoryUpdateRequired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("mandatory_update_required", true);
        editor.apply();
    }

    public static boolean isMandatoryUpdateRequired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("mandatory_update_required", false);
    }

    public static void clearMandatoryUpdateRequired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.remove("mandatory_update_required");
        editor.apply();
    }

    public static void saveLastUsedAppVersion(Context context, int appVersion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt("last_used_app_version", appVersion);
        editor.apply();
    }

    /**
     * Each call makes a new random UUID and overwrites any ID already stored. The returned string
     * is the same value that was saved.
     */
    public static String createInstallationId(Context context) {
        String id = UUID.randomUUID().toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("installation_id", id);
        editor.apply();
        return id;
    }

    public static void savePhoneNumber(Context context, String phoneNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("phone_number", phoneNumber);
        editor.apply();
    }

    /**
     * Returns null when no phone number has been saved.
     */
    public static String getPhoneNumber(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("phone_number", null);
    }
}
