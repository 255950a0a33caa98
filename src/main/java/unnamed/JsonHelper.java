/*
 * Builds and parses two generic shapes: a string key paired with a SortOrder, and a map from
 * string keys to lists of strings.
 */
package unnamed;

import android.support.v4.util.Pair;
import com.google.gson.reflect.TypeToken;
import com.zendeza.lite.model.utils.SortOrder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Type tokens keep the generic parameters, so the JSON is parsed into these exact shapes.
 */
public class JsonHelper {
    public static Pair<String, SortOrder> pairOf(String key, SortOrder value) {
        return new Pair<>(key, value);
    }

    /**
     * A new anonymous TypeToken subclass is made on each call; its getType carries the full
     * generic type to AppUtils.fromJson.
     */
    public static Pair<String, SortOrder> fromJsonPair(String json) {
        Type type = new TypeToken<Pair<String, SortOrder>>() {
        }.getType();
        return AppUtils.fromJson(json, type);
    }

    public static HashMap<String, List<String>> fromJsonMap(String json) {
        Type type = new TypeToken<HashMap<String, List<String>>>() {
        }.getType();
        return AppUtils.fromJson(json, type);
    }
}
