/*
 * Runs the request library end to end against an in-process HTTP server on the loopback address,
 * on a port the system picks. The server's contexts echo the request back as JSON, or send a gzip
 * body, a 400 error, a truncated body or a nested keyed document. Each test builds a GET or POST
 * request and hands it to run(), which installs a callback that records status and outcome in
 * shared fields and then polls until done flips. setUp points the shared ApiConfig base URL at the
 * server, and tearDown resets everything the tests change. The configuration request goes to an
 * absolute https address, so it is captured by a process-wide URL stream handler factory instead.
 */
package com.zendeza.lite;

import static com.zendeza.lite.TestSupport.app;
import static com.zendeza.lite.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import unnamed.ApiConfig;
import unnamed.ApiRequest;
import unnamed.ApiRequests;
import unnamed.ApiUtils;
import unnamed.GetApiRequest;
import unnamed.GsonProvider;
import unnamed.PostApiRequest;
import unnamed.RequestCallback;

/**
 * Jobs 18 and 19: the configuration request and the request library (ApiRequest, ApiUtils,
 * GsonProvider), against a small server that echoes what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /** What the echo server answers: the request as it arrived. */
    static class Echo {
        /**
         * The echo context fills these from the raw request and serialises them with plain Gson,
         * so tests see what actually went over the wire.
         */
        String method;
        Map<String, String> query;
        Map<String, String> headers;
        String body;
    }

    /**
     * One primitive and one boxed boolean, so lenient reading is checked both where null cannot
     * occur and where a JSON null must stay null.
     */
    static class Flags {
        boolean flag;
        Boolean other;
    }

    /**
     * Parse target for a failed response's body once it is set as the configured error class; only
     * the message field is read.
     */
    static class ErrorBody {
        String message;
    }

    /**
     * Created fresh in setUp and stopped in tearDown; one test stops it early to force a refused
     * connection.
     */
    private HttpServer server;

    /** The last outcome of a request: status and response or error. */
    private int status;
    /**
     * Holds either the parsed response or the parsed error, depending on succeeded; run() casts it
     * to the caller's type.
     */
    private Object result;
    private boolean succeeded;
    /**
     * Set by the callback and polled by waitUntil. run() resets it to false before each execute,
     * so an earlier outcome is not taken for the new one.
     */
    private boolean done;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/echo", exchange -> {
            Echo echo = new Echo();
            echo.method = exchange.getRequestMethod();
            echo.query = new HashMap<>();
            // The raw query is split on '&' and '=' and each value is URL-decoded, so an encoded
            // '&' inside a value, as in "round & small", survives. An empty query is treated like
            // no query.
            String query = exchange.getRequestURI().getRawQuery();
            query = query == null || query.isEmpty() ? null : query;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                echo.query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            echo.headers = new HashMap<>();
            // Only the first value of each header is kept. The JDK server normalises header names
            // to a capital first letter and lower case after it, which is why tests look up names
            // like X-client-version.
            exchange.getRequestHeaders().forEach((key, values) -> echo.headers.put(key, values.get(0)));
            // Stays empty for a form POST, whose params arrive in the query; a raw payload lands
            // here.
            echo.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            respond(exchange, 200, new Gson().toJson(echo).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes the gzip trailer before the
            // bytes are sent, so the client receives a complete stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                // The string "yes" and the number 0 make the client's lenient boolean reading do
                // the work.
                gzip.write("{\"flag\": \"yes\", \"other\": 0}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            respond(exchange, 200, zipped.toByteArray());
        });
        // A 400 status with a JSON body, so the request reaches onFailure with a parsed error
        // object.
        server.createContext("/api/error", exchange ->
                respond(exchange, 400, "{\"message\": \"Out of stock\"}".getBytes(StandardCharsets.UTF_8)));
        // A truncated JSON document under status 200: the HTTP exchange succeeds but parsing
        // cannot.
        server.createContext("/api/broken", exchange ->
                respond(exchange, 200, "{\"flag\": ".getBytes(StandardCharsets.UTF_8)));
        // The data object sits inside "result", after a list of mixed elements and a sibling
        // "meta" object, so the configured key has to be found at depth.
        server.createContext("/api/keyed", exchange -> respond(exchange, 200, ("{\"list\": [null, 1, [2], {\"a\": 1}],"
                + " \"meta\": {\"page\": 1}, \"result\": {\"data\": {\"flag\": \"yes\"}}}").getBytes(StandardCharsets.UTF_8)));
        server.start();
        // The base URL ends in "/api/", so relative paths such as "echo?" land on the contexts
        // above.
        ApiConfig.getInstance().setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // ApiConfig is a singleton. Clearing the default params, error class and key keeps one
        // test's settings from reaching the next.
        ApiConfig.getInstance().getDefaultParams().clear();
        ApiConfig.getInstance().setErrorClass(null);
        ApiConfig.getInstance().setStaticFieldRef(null);
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws IOException {
        // Sends the exact byte count in the headers, then writes the body; closing the stream ends
        // the exchange.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T run(ApiRequest<?> request) {
        done = false;
        request.setListener(new RequestCallback() {
            @Override
            public void onSuccess(ApiRequest request, int statusCode, Object response) {
                status = statusCode;
                result = response;
                succeeded = true;
                done = true;
            }

            @Override
            public void onFailure(ApiRequest request, int statusCode, Object error) {
                status = statusCode;
                result = error;
                succeeded = false;
                done = true;
            }
        });
        request.execute();
        waitUntil("the response", () -> done);
        return (T) result;
    }

    @Test
    public void getSendsTheQueryWithDefaultParamsAndMergedHeaders() {
        // The request's own params override a default with the same key, so v becomes 2 while
        // lang=en still goes out. The null-valued "skipped" must not be sent at all.
        ApiConfig.getInstance().getDefaultParams().put("v", "1");
        ApiConfig.getInstance().getDefaultParams().put("lang", "en");
        ApiRequest<Echo> request = new GetApiRequest<>(app(), Echo.class, "echo?");
        Map<String, String> params = new HashMap<>();
        params.put("v", "2");
        params.put("q", "round & small");
        params.put("skipped", null);
        request.setParams(params);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client-Version", "42");
        headers.put("X-Request", "r1");
        request.setHeaders(headers);

        Echo echo = run(request);

        assertTrue(succeeded);
        assertEquals(200, status);
        assertEquals("GET", echo.method);
        assertEquals("2", echo.query.get("v"));
        assertEquals("en", echo.query.get("lang"));
        assertEquals("round & small", echo.query.get("q"));
        assertFalse(echo.query.containsKey("skipped"));
        // Names are in the server's normalised case, not as they were set.
        assertEquals("42", echo.headers.get("X-client-version"));
        assertEquals("r1", echo.headers.get("X-request"));
        // This header is added by the library itself; the request's map never contained it.
        assertTrue(echo.headers.containsKey("X-install-id"));
    }

    @Test
    public void postSendsItsParamsWithAFormOrRawBody() {
        ApiRequest<Echo> form = new PostApiRequest<>(app(), Echo.class, "echo?");
        // For POST, the params arrive in the query string and the body stays empty. The value's
        // space, colon and pipe must round-trip through encoding.
        form.setParams(java.util.Collections.singletonMap("content", "LK 1:PO:1|x"));
        Echo echo = run(form);
        assertEquals("POST", echo.method);
        assertEquals("LK 1:PO:1|x", echo.query.get("content"));
        assertEquals("", echo.body);

        ApiRequest<Echo> raw = new PostApiRequest<>(app(), Echo.class, "echo?");
        // A 3000-byte raw payload checks that the body arrives whole and byte for byte.
        byte[] json = new byte[3000];
        java.util.Arrays.fill(json, (byte) 'a');
        raw.setPayload(json);
        echo = run(raw);
        assertEquals(new String(json, StandardCharsets.US_ASCII), echo.body);
    }

    @Test
    public void gzipBodyIsUnzippedAndBooleansReadLeniently() {
        // The client inflates the gzip body, then reads "yes" as true and 0 as false.
        Flags flags = run(new GetApiRequest<>(app(), Flags.class, "gzip?"));
        assertTrue(flags.flag);
        assertEquals(Boolean.FALSE, flags.other);
    }

    @Test
    public void configuredKeyPicksTheElementWhereverItSits() {
        // With the key set to "data", only the element under that name is parsed as Flags, even
        // though it is nested inside "result" rather than at the top.
        ApiConfig.getInstance().setStaticFieldRef("data");
        Flags flags = run(new GetApiRequest<>(app(), Flags.class, "keyed?"));
        assertTrue(succeeded);
        assertTrue(flags.flag);
    }

    @Test
    public void assetPathIsReadFromTheAppsAssets() {
        // The asset: prefix reads from the app's bundled assets instead of the network and still
        // reports status 200.
        String pincodes = run(new GetApiRequest<>(app(), String.class, "asset:pincodes.csv"));
        assertTrue(succeeded);
        assertEquals(200, status);
        assertTrue(pincodes.startsWith("110001400001"));
    }

    @Test
    public void errorBodyReachesOnFailureAndAnUnreadableOrMissingAnswerFails() throws IOException {
        ApiConfig.getInstance().setErrorClass(ErrorBody.class);
        // The configured error class is used to parse the 400 body, which onFailure receives as
        // the error object.
        ErrorBody error = run(new GetApiRequest<>(app(), Echo.class, "error?"));
        assertFalse(succeeded);
        assertEquals(400, status);
        assertEquals("Out of stock", error.message);

        // A 200 response whose body cannot be parsed still fails, with a null error.
        assertNull(run(new GetApiRequest<>(app(), Flags.class, "broken?")));
        assertFalse(succeeded);

        // With the server stopped, the connection is refused and the status is the library's
        // no-response code.
        server.stop(0);
        assertNull(run(new GetApiRequest<>(app(), Echo.class, "echo?")));
        assertFalse(succeeded);
        assertEquals(ApiConfig.NO_RESPONSE_CODE, status);
    }

    @Test
    public void booleansAcceptWordsAndNumbersAndRejectOthers() {
        // Checks both the library's shared Gson and a bare Gson that only has the adapter for
        // primitive and boxed booleans. The adapter's rules are therefore tested on their own as
        // well as inside the shared setup.
        Gson[] gsons = {GsonProvider.getInstance().getGson(), new GsonBuilder()
                .registerTypeAdapter(boolean.class, ApiUtils.BOOLEAN_ADAPTER)
                .registerTypeAdapter(Boolean.class, ApiUtils.BOOLEAN_ADAPTER).create()};
        for (Gson gson : gsons) {
            // Accepted: words in any letter case ("YES", "No"), numbers (-1 is true, "0" is
            // false), true and false literals, and null for the boxed field. Any other word, such
            // as "maybe", must throw JsonSyntaxException.
            assertTrue(gson.fromJson("{\"flag\": \"YES\", \"other\": -1}", Flags.class).flag);
            assertEquals(Boolean.TRUE, gson.fromJson("{\"other\": -1}", Flags.class).other);
            assertFalse(gson.fromJson("{\"flag\": \"0\"}", Flags.class).flag);
            assertEquals(Boolean.FALSE, gson.fromJson("{\"other\": \"No\"}", Flags.class).other);
            assertTrue(gson.fromJson("{\"flag\": true}", Flags.class).flag);
            assertNull(gson.fromJson("{\"other\": null}", Flags.class).other);
            try {
                gson.fromJson("{\"flag\": \"maybe\"}", Flags.class);
                fail("accepted maybe");
            } catch (JsonSyntaxException expected) {
            }
        }
    }

    @Test
    public void emptyFileReadsAsNoBytes() throws Exception {
        // A zero-length temporary file, removed by deleteOnExit when the JVM ends.
        File empty = File.createTempFile("empty", ".jpg");
        empty.deleteOnExit();
        // The read runs on a daemon thread through a FutureTask with a 5-second limit, so a read
        // that never returns fails by timeout instead of hanging the run.
        FutureTask<byte[]> read = new FutureTask<>(() -> ApiRequest.readFileBytes(empty.getPath()));
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        assertEquals(0, read.get(5, TimeUnit.SECONDS).length);
    }

    /** The configuration request's connection, as far as the request goes before connecting. */
    static class CapturedConnection extends HttpURLConnection {
        /**
         * The most recently created instance, read by the configuration test after its request has
         * finished.
         */
        static CapturedConnection last;
        /**
         * Collects whatever the request writes as its body, since getOutputStream hands this out
         * without connecting.
         */
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        CapturedConnection(URL url) {
            super(url);
            last = this;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public void connect() throws IOException {
            // Always refuses, so the request fails only after its headers and body are written,
            // and the test sees the no-response status.
            throw new ConnectException(url.getHost() + " can't be reached from here");
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so this flag guards the install.
     */
    private static boolean httpsCaptured;

    /**
     * Its address is absolute https and can't be pointed here: https connections to it are
     * captured instead, and other https goes the JDK's way.
     */
    private static synchronized void captureHttps() throws IOException {
        if (!httpsCaptured) {
            // Created before the factory is installed, so it carries the JDK's own https handler.
            // Resolving another https URL against it reuses that handler rather than the
            // factory's.
            final URL jdkHttps = new URL("https://localhost/");
            // Returning null for every protocol other than https leaves them to the JDK defaults.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return url.getHost().equals("www.shop.example") ? new CapturedConnection(url)
                            : new URL(jdkHttps, url.toExternalForm()).openConnection();
                }
            });
            httpsCaptured = true;
        }
    }

    @Test
    public void configurationRequestPostsTheDeviceConfigurationAsJson() throws IOException {
        captureHttps();

        // The request cannot connect, so its outcome is null with the no-response code. The
        // captured connection still shows what would have been sent.
        assertNull(run(ApiRequests.configurationRequest(app(), "token-1", "1.11", "store-7")));

        CapturedConnection connection = CapturedConnection.last;
        assertEquals("https://www.shop.example/juno/services/v2/configuration?", connection.getURL().toString());
        assertEquals("POST", connection.getRequestMethod());
        assertEquals("application/json", connection.getRequestProperty("Content-Type"));
        assertEquals("zendeza-lite-android", connection.getRequestProperty("X-Api-Client"));
        assertEquals("1704032", connection.getRequestProperty("X-Client-Version"));
        // The body is a JSON object with the three arguments under their field names, in this
        // order.
        assertEquals("{\"appVersion\":\"1.11\",\"deviceToken\":\"token-1\",\"storeId\":\"store-7\"}",
                connection.body.toString("UTF-8"));
        assertFalse(succeeded);
        assertEquals(ApiConfig.NO_RESPONSE_CODE, status);
    }
}
