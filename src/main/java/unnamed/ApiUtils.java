/*
 * Turns parameter maps into URL-encoded query strings and JSON responses into typed objects with
 * Gson. parseResponse chooses a gzip or plain stream from the connection's Content-Encoding header
 * and passes it to parseStream. parseStream reads the whole body into one string, parses it, and
 * uses findElement to search depth-first for a key. It then deserializes the non-primitive value
 * found there, or the whole root if there is none. BOOLEAN_ADAPTER goes on the fallback Gson built
 * when none is supplied, so that numbers and yes/no strings map to booleans.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ApiUtils {
    // Implements the TypeAdapter interface for the Boolean deserialization
    public final static TypeAdapter<Boolean> BOOLEAN_ADAPTER = new TypeAdapter<Boolean>() {
        // Writes null as JSON null and any other value as a JSON boolean.
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        // Accepts a JSON boolean, null, an integer where any nonzero value is true, or the strings
        // yes/true/1 and no/false/0, ignoring case for the words. Anything else, such as the
        // string "2", falls through to the IllegalStateException, and a fractional number makes
        // nextInt throw instead.
        @Override
        public Boolean read(JsonReader reader) throws IOException {
            JsonToken jsonToken = reader.peek();
            switch (jsonToken) {
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    return null;
                case NUMBER:
                    int value = reader.nextInt();
                    // -1 should also be true.
                    return value != 0;
                case STRING:
                    String stringValue = reader.nextString();

                    if (stringValue.equalsIgnoreCase("yes")
                            || stringValue.equalsIgnoreCase("true")
                            || stringValue.equals("1")) {
                        return true;
                    } else if (stringValue.equalsIgnoreCase("no")
                            || stringValue.equalsIgnoreCase("false")
                            || stringValue.equals("0")) {
                        return false;
                    }
            }
            throw new IllegalStateException("Expected BOOLEAN or NUMBER but was "
                    + jsonToken);
        }
    };

    /**
     * Converts the Map of parameters to query string
     * @param params Map of parameter to be converted to query string
     * @return Query string representation of the parameter map
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();

        if (params != null) {
            boolean isFirst = true;
            // Entries follow the map's iteration order, keys go in as given, and only values are
            // URL-encoded. A null value skips its entry without adding '&', so {q="a b", x=null}
            // yields q=a+b, and a null or empty map yields an empty string.
            for (String paramKey : params.keySet()) {
                if (params.get(paramKey) != null) {
                    if (!isFirst) {
                        query.append('&');
                    }
                    query.append(paramKey).append('=').append(URLEncoder.encode(params.get(paramKey)));
                    isFirst = false;
                }
            }
        }
        return query.toString();
    }

    /**
     * Return {@link JsonElement} by searching recursively from the JsonTree
     * @param key Key to search for
     * @param element Element to search in
     * @return {@link JsonElement} Found JsonElement
     */
    public static JsonElement findElement(String key, JsonElement element) {
        // only JSON objects are searched
        if (element.isJsonObject()) {
            JsonObject object = (JsonObject) element;

            // A direct key on this object is returned before any child is visited, so searching k
            // in {"a":{"k":1},"k":2} returns 2.
            if (object.isJsonObject() && object.has(key)) {
                return object.get(key);
            } else {

                // Otherwise entries are searched depth-first in iteration order and the first hit
                // is returned, so a deep match under an earlier entry beats a shallow one under a
                // later entry.
                for (Map.Entry<String, JsonElement> stringJsonElementEntry : object.entrySet()) {
                    JsonElement value = stringJsonElementEntry.getValue();

                    if (value.isJsonArray()) {
                        for (JsonElement childElement : value.getAsJsonArray()) {
                            // Primitives inside arrays are skipped. An array nested directly in an
                            // array yields null, because only objects are searched.
                            if (childElement.isJsonPrimitive()) {
                                continue;
                            } else {
                                JsonElement result = findElement(key, childElement);
                                if (result != null)
                                    return result;
                            }
                        }
                    } else if (value.isJsonObject()) {
                        JsonElement result = findElement(key, value.getAsJsonObject());
                        if (result != null)
                            return result;
                    }
                }

            }
        }

        // Reached when the element is not an object or no object beneath it holds the key.
        return null;
    }

    /**
     * Parses the response body of the connection, unzipping gzip encoded content
     */
    public static final <T> T parseResponse(HttpURLConnection connection, Gson deserializer, String key, Type type) throws IOException {
        // With no configured Gson, builds one that uses BOOLEAN_ADAPTER for both boxed and
        // primitive booleans.
        if (deserializer == null) {
            deserializer = new GsonBuilder().registerTypeAdapter(Boolean.class,
                    ApiUtils.BOOLEAN_ADAPTER).registerTypeAdapter(boolean.class,
                    ApiUtils.BOOLEAN_ADAPTER).create();
        }

        InputStream inputStream = connection.getInputStream();

        // to get the content encoding
        String contentEncoding = connection.getHeaderField("Content-Encoding");

        // Only a Content-Encoding of gzip, in any case, wraps the stream in a decompressor; any
        // other encoding is read as is.
        InputStream responseStream = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") ? new GZIPInputStream(
                inputStream) : inputStream;

        return parseStream(deserializer, key, type, responseStream);
    }

    public static <T> T parseStream(Gson deserializer, String key, Type responseType, InputStream responseStream) throws IOException {
        InputStreamReader in;

        in = new InputStreamReader(responseStream);

        BufferedReader reader = new BufferedReader(in);

        String line;
        StringBuilder raw = new StringBuilder();
        // Lines are joined without separators, so the parser sees no line breaks. Closing the
        // BufferedReader also closes the underlying stream.
        while ((line = reader.readLine()) != null) {
            raw.append(line);
        }
        reader.close();

        ApiLog.log("ApiUtils", " Response : " + raw);

        JsonParser parser = new JsonParser();
        JsonElement rootElement = parser.parse(raw
                .toString());

        JsonElement element = null;
        T responseObject = null;
        if (rootElement != null) {
            element = ApiUtils.findElement(key, rootElement);

            // If the key is absent or names a primitive, the root is deserialized instead. For
            // example, key data in {"status":1,"data":{...}} yields the inner object, while key
            // status falls back to the root.
            if (element == null || element.isJsonPrimitive()) {
                element = rootElement;
            }

            if (element != null) {
                responseObject = deserializer.fromJson(element, responseType);
            }
        }

        return responseObject;
    }
}
