package unnamed;

import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings that every ApiRequest reads when it executes.
 */
public class ApiConfig {
    /**
     * Lies outside 200–399, so onPostExecute always treats it as failure.
     */
    public static int NO_RESPONSE_CODE = -1;
    private static ApiConfig instance;

    private static boolean debugEnabled = false;

    /**
     * Milliseconds. Each ApiRequest copies these values at construction.
     */
    public static int connectTimeout = 5000,
            readTimeout = 15000;

    private Class<?> errorClass;
    private Map<String, String> defaultParams = new HashMap<>();
    private Map<String, String> extraHeaders = new HashMap<>();

    /**
     * An empty base URL makes relative paths be used exactly as given.
     */
    private String baseUrl = "";
    private String fieldName;
    private String staticFieldRef;

    /**
     * When null, parseResponse and the error branch build a default Gson with BOOLEAN_ADAPTER.
     */
    private Gson deserializer;

    private ApiConfig() {
        defaultParams = new HashMap<>();
    }

    /**
     * Created lazily on the first call.
     */
    public static ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    /**
     *
     * @return errorClass : Class for handling the error response
     */
    public Class<?> getErrorClass() {
        return errorClass;
    }

    /**
     * @param errorClass Class an error response body is parsed into for onFailure
     */
    public void setErrorClass(Class<?> errorClass) {
        this.errorClass = errorClass;
    }

    /**
     *
     * @return defaultParams : Default parameters to be added for each service request
     */
    public Map<String, String> getDefaultParams() {
        return defaultParams;
    }

    /**
     *
     * @param extraHeaders Adds extra headers to each request
     */
    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     *
     * @return baseUrl : Base url for the api
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     *
     * @param baseUrl Base url for the api
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Names a static field of the response class. When a static field reference is set, the
     * field's value is used as the key in its place.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Passed to findElement as the key for the response element to deserialize.
     */
    public String getStaticFieldRef() {
        return staticFieldRef;
    }

    public void setStaticFieldRef(String staticFieldRef) {
        this.staticFieldRef = staticFieldRef;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * Sets the Gson deserializer
     */
    public void setDeserializer(Gson deserializer) {
        this.deserializer = deserializer;
    }

    /**
     *
     * @return {@link #deserializer} Gson deserializer
     */
    public Gson getDeserializer() {
        return deserializer;
    }

    public enum RequestType {
        RAW_REQUEST,
        FORM_REQUEST,
        MULTIPART_REQUEST
    }

    /**
     * Sets the socket read timeout for the connection
     */
    public void setReadTimeout(int readTimeout) {
        // Writes the shared static, so the value applies to every later request.
        ApiConfig.readTimeout = readTimeout;
    }

    /**
     * Sets the socket connect timeout for the connection
     */
    public void setConnectTimeout(int connectTimeout) {
        ApiConfig.connectTimeout = connectTimeout;
    }

    /**
     * Sets debug log is enabled or not
     * @param enabled True means log is enabled otherwise disables the log.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
