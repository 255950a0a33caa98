package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zendeza.lite.ui.CartActivity;
import com.zendeza.lite.ui.OrdersActivity;
import com.zendeza.lite.ui.ProductListActivity;

import java.lang.reflect.Type;

/**
 * JSON through the app's one Gson, and the screens the app opens from several places.
 */
public class AppUtils {

    public static String toJson(Object object) {
        return GsonProvider.getInstance().getGson().toJson(object);
    }

    /**
     * Null JSON gives null.
     */
    public static <T> T fromJson(String json, Type type) {
        return GsonProvider.getInstance().getGson().fromJson(json, type);
    }

    /**
     * Brings the product list back to the top, closing the screens above it.
     */
    public static void startHomeActivity(Context context) {
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void startCartActivity(Context context) {
        context.startActivity(new Intent(context, CartActivity.class));
    }

    public static void startAccountActivity(Context context) {
        context.startActivity(new Intent(context, OrdersActivity.class));
    }

    public static void dialNumber(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
