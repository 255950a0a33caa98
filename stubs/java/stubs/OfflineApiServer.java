// Stand-in for the app's HTTP API, which can't be reached from here (see the class comment and README.md).
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's HTTP API, which can't be reached from here: a small working server on the
 * JDK's HTTP server, bound to 127.0.0.1 on a free port. Under its base URL it serves what the app
 * calls:
 * <ul>
 * <li>GET sync/products: the catalogue in stubs/catalogue.json, its image links pointed at this
 * server;</li>
 * <li>POST processSms (content, msisdn, invocationMethod): the "LK version:PO|SA|PF:reference|..."
 * messages the app sends. PO places an order under a new order id, SA adds its shipping details
 * and answers with the confirmation SMS the customer gets, PF adds prescriptions; anything else
 * is a 400;</li>
 * <li>GET orderstatus (deviceid, requestidentifiers): "LK Success;order id;reference" for an order
 * with its shipping details, "LK Failed;reason;reference" for a reference it never got, nothing
 * for one still waiting for them;</li>
 * <li>GET /images/name: the pictures in stubs/images.</li>
 * </ul>
 * Orders live in memory for the server's life. A client whose X-Client-Version is below the
 * minimum gets 417, as when an update is mandatory.
 */
public class OfflineApiServer {

    private static final Pattern MESSAGE = Pattern.compile("LK (\\d+):(PO|SA|PF):([^|]+)\\|(.*)", Pattern.DOTALL);

    private final HttpServer server;
    private final Path catalogue;
    private final Path images;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private long nextOrderId = 1200001;
    private volatile int minimumClientVersion = 0;

    /**
     * The order one reference id placed, as the messages described it.
     */
    public static class Order {
        public final long orderId;
        public final List<String[]> products;
        public String[] shipping;
        public final List<String[]> prescriptions = new ArrayList<>();

        Order(long orderId, List<String[]> products) {
            this.orderId = orderId;
            this.products = products;
        }
    }

    private OfflineApiServer(Path catalogue) throws IOException {
        this.catalogue = catalogue;
        this.images = Paths.get("stubs", "images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/offline/", this::handleApi);
        server.createContext("/images/", this::handleImage);
        server.start();
    }

    public static OfflineApiServer start() throws IOException {
        return start(Paths.get("stubs", "catalogue.json"));
    }

    public static OfflineApiServer start(Path catalogue) throws IOException {
        return new OfflineApiServer(catalogue);
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/offline/";
    }

    /**
     * Every request so far, as "METHOD /path".
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public Order getOrder(String referenceId) {
        return orders.get(referenceId);
    }

    public void setMinimumClientVersion(int version) {
        minimumClientVersion = version;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        String endpoint = exchange.getRequestURI().getPath().substring("/offline/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        String version = exchange.getRequestHeaders().getFirst("X-Client-Version");
        if (version != null && Integer.parseInt(version) < minimumClientVersion) {
            send(exchange, 417, error("This version of the app is no longer supported. Please update."));
        } else if (endpoint.equals("sync/products") && exchange.getRequestMethod().equals("GET")) {
            sendCatalogue(exchange);
        } else if (endpoint.equals("processSms") && exchange.getRequestMethod().equals("POST")) {
            processSms(exchange, query.get("content"));
        } else if (endpoint.equals("orderstatus") && exchange.getRequestMethod().equals("GET")) {
            sendOrderStatus(exchange, query.get("deviceid"), query.get("requestidentifiers"));
        } else {
            send(exchange, 404, error("No such endpoint: " + endpoint));
        }
    }

    private void sendCatalogue(HttpExchange exchange) throws IOException {
        String json;
        try {
            json = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
        } catch (IOException e) {
            send(exchange, 500, error("Catalogue unavailable"));
            return;
        }
        send(exchange, 200, json.replace("{host}", "127.0.0.1:" + server.getAddress().getPort()));
    }

    private synchronized void processSms(HttpExchange exchange, String content) throws IOException {
        Matcher message = MESSAGE.matcher(content == null ? "" : content);
        if (!message.matches()) {
            send(exchange, 400, error("Not an order message"));
            return;
        }
        String type = message.group(2);
        String referenceId = message.group(3);
        List<String[]> entries = splitEntries(message.group(4), type.equals("SA") ? 0 : type.equals("PO") ? 5 : 8);
        Order order = orders.get(referenceId);

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("referenceId", referenceId);
        if (entries == null || entries.isEmpty()) {
            send(exchange, 400, error("Malformed " + type + " message"));
            return;
        } else if (type.equals("PO")) {
            if (order == null) {
                order = new Order(nextOrderId++, entries);
                orders.put(referenceId, order);
            }
        } else if (order == null) {
            send(exchange, 400, error("No order for reference " + referenceId));
            return;
        } else if (type.equals("SA")) {
            String[] shipping = entries.get(0);
            if (shipping.length < 3) {
                send(exchange, 400, error("Malformed SA message"));
                return;
            }
            order.shipping = shipping;
            reply.put("reply", "LK Success;" + order.orderId + ";" + referenceId);
        } else {
            order.prescriptions.addAll(entries);
        }
        reply.put("status", "received");
        send(exchange, 200, new Gson().toJson(reply));
    }

    /**
     * PO and PF bodies are ";"-separated entries of ":"-separated fields, each with the given
     * count; an SA body is one entry of ";"-separated fields. Null when an entry is malformed.
     */
    private static List<String[]> splitEntries(String body, int fieldCount) {
        List<String[]> entries = new ArrayList<>();
        if (fieldCount == 0) {
            entries.add(body.split(";", -1));
            return entries;
        }
        for (String entry : body.split(";")) {
            String[] fields = entry.split(":", -1);
            if (fields.length != fieldCount || fields[0].isEmpty()) {
                return null;
            }
            entries.add(fields);
        }
        return entries;
    }

    private void sendOrderStatus(HttpExchange exchange, String deviceId, String referenceIds) throws IOException {
        List<String> statuses = new ArrayList<>();
        if (referenceIds != null) {
            for (String referenceId : referenceIds.split(",")) {
                Order order = orders.get(referenceId);
                if (order == null) {
                    statuses.add("LK Failed;Order not received;" + referenceId);
                } else if (order.shipping != null) {
                    statuses.add("LK Success;" + order.orderId + ";" + referenceId);
                }
            }
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("deviceId", deviceId);
        status.put("ordersStatus", statuses);
        send(exchange, 200, new Gson().toJson(status));
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        Path image = images.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
        if (!image.startsWith(images) || !Files.isRegularFile(image)) {
            send(exchange, 404, error("No such image"));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(image));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String error(String message) {
        return new Gson().toJson(Collections.singletonMap("error", message));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
