/*
 * Builds one shared Gson that reads Boolean and boolean leniently and writes them as plain JSON
 * booleans or null. A boolean token, a number (zero is false, any other integer true), or the
 * strings yes/true/1 and no/false/0 in any case all map to a Boolean, and JSON null maps to null.
 * The private constructor is what assigns the static Gson, so callers reach getGson through
 * getInstance, which creates the provider on its first call.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;

public class GsonProvider {

    /**
     * Static, but assigned only by the private constructor, so it stays null until getInstance has
     * run once.
     */
    private static Gson gson;
    private static GsonProvider instance = null;

    private GsonProvider() {
        gson = new GsonBuilder().registerTypeAdapter(Boolean.class, BOOLEAN_ADAPTER)
                .registerTypeAdapter(boolean.class, BOOLEAN_ADAPTER)
                .create();
    }

    public static GsonProvider getInstance() {
        if (instance == null) {
            instance = new GsonProvider();
        }
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public static final TypeAdapter<Boolean> BOOLEAN_ADAPTER = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            writeValue(out, value);
        }

        @Override
        public Boolean read(final JsonReader in) throws IOException {
            return readValue(in);
        }
        public void writeValue(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        public Boolean readValue(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    // nextInt throws on a number that is not a whole int, such as 1.5, so only
                    // integers are accepted here; 2 and -1 both read as true.
                    return (in.nextInt() == 0) ? false : true;
                case STRING:
                    final String s = in.nextString();
                    // Case is ignored, so "YES" and "True" give true; any other text, such as "y",
                    // falls through to the exception.
                    if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1")) {
                        return true;
                    } else if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("0")) {
                        return false;
                    }
                    throw new IllegalStateException(
                            "Expected BOOLEAN or NUMBER but was " + peek);
                case NULL:
                    // The null token must be consumed so the reader moves past it before null is
                    // returned.
                    in.nextNull();
                    return null;
                default:
                    throw new IllegalStateException(
                            "Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };
}
