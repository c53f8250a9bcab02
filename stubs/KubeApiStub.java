// Stand-in for a Kubernetes API server, for tests and local runs (this is not Kubernetes): ConfigMaps and
// Deployments kept in memory, one store per port, so each port is one cluster. It lists (honouring
// fieldSelector=metadata.name=X), watches (one event line per change), gets, puts (create or replace) and
// deletes. Tokens are accepted unchecked. Run with the ports to serve: KubeApiStub 18080 18081 ...
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KubeApiStub {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Either API prefix matches either kind in this stub, so /api/v1/.../deployments is served;
     * the real API server has Deployments only under /apis/apps/v1 and ConfigMaps only under
     * /api/v1.
     */
    private static final Pattern PATH =
        Pattern.compile("/(?:api/v1|apis/apps/v1)/namespaces/([^/]+)/(configmaps|deployments)(?:/([^/]+))?");

    private final HttpServer server;
    // key: kind/namespace/name
    private final Map<String, JsonObject> store = new LinkedHashMap<>();
    private final Map<BlockingQueue<JsonObject>, Predicate<String>> watchers = new LinkedHashMap<>();
    private long resourceVersion;

    public KubeApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        for (String port : args) {
            System.out.println("Kubernetes API stand-in on port " + new KubeApiStub(Integer.parseInt(port)).getPort());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, status(404, "NotFound", exchange.getRequestURI().getPath()));
            return;
        }
        String kind = matcher.group(2);
        String prefix = kind + "/" + matcher.group(1) + "/";
        String name = matcher.group(3);
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String selected = query.getOrDefault("fieldSelector", "").replaceFirst("^metadata\\.name=", "");
        Predicate<String> filter = key -> key.startsWith(prefix)
            && (selected.isEmpty() || key.equals(prefix + selected));
        String key = prefix + name;
        String method = exchange.getRequestMethod();
        // The watch ignores resourceVersion and timeoutSeconds, always replaying ADDED for current
        // objects and never closing on its own; a real watch resumes after a given resourceVersion
        // and ends on its timeout.
        if (name == null && "true".equals(query.get("watch"))) {
            watch(exchange, filter);
        } else if (name == null && method.equals("GET")) {
            send(exchange, 200, list(kind, filter));
        } else if (name != null && method.equals("PUT")) {
            JsonObject object = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                JsonObject.class);
            send(exchange, 200, put(key, name, matcher.group(1), object));
        } else if (name != null && (method.equals("GET") || method.equals("DELETE"))) {
            JsonObject object = method.equals("GET") ? get(key) : delete(key);
            send(exchange, object == null ? 404 : 200, object == null ? status(404, "NotFound", key) : object);
        } else {
            // A POST to a collection gets 405 in this stub, whereas the real API server creates
            // the object.
            send(exchange, 405, status(405, "MethodNotAllowed", method));
        }
    }

    private synchronized JsonObject list(String kind, Predicate<String> filter) {
        JsonArray items = new JsonArray();
        store.forEach((key, object) -> {
            if (filter.test(key)) {
                items.add(object);
            }
        });
        JsonObject list = new JsonObject();
        list.addProperty("kind", kind.equals("configmaps") ? "ConfigMapList" : "DeploymentList");
        list.add("metadata", new JsonObject());
        list.getAsJsonObject("metadata").addProperty("resourceVersion", String.valueOf(resourceVersion));
        list.add("items", items);
        return list;
    }

    private synchronized JsonObject get(String key) {
        return store.get(key);
    }

    /**
     * Put creates a missing object, ignores the resourceVersion sent and adds no uid or
     * creationTimestamp; the real API server answers 404 for a PUT to a missing ConfigMap or
     * Deployment and 409 on a resourceVersion mismatch.
     */
    private synchronized JsonObject put(String key, String name, String namespace, JsonObject object) {
        if (!object.has("metadata")) {
            object.add("metadata", new JsonObject());
        }
        JsonObject metadata = object.getAsJsonObject("metadata");
        metadata.addProperty("name", name);
        metadata.addProperty("namespace", namespace);
        metadata.addProperty("resourceVersion", String.valueOf(++resourceVersion));
        notify(store.put(key, object) == null ? "ADDED" : "MODIFIED", key, object);
        return object;
    }

    private synchronized JsonObject delete(String key) {
        JsonObject object = store.remove(key);
        if (object != null) {
            ++resourceVersion;
            notify("DELETED", key, object);
        }
        return object;
    }

    private void notify(String type, String key, JsonObject object) {
        watchers.forEach((queue, filter) -> {
            if (filter.test(key)) {
                queue.add(event(type, object));
            }
        });
    }

    /** Streams ADDED for what is there now, then one line per change, until the client goes. */
    private void watch(HttpExchange exchange, Predicate<String> filter) throws IOException {
        BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        synchronized (this) {
            store.forEach((key, object) -> {
                if (filter.test(key)) {
                    queue.add(event("ADDED", object));
                }
            });
            watchers.put(queue, filter);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write((GSON.toJson(queue.take()) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (this) {
                watchers.remove(queue);
            }
        }
    }

    private static JsonObject event(String type, JsonObject object) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("object", object.deepCopy());
        return event;
    }

    private static JsonObject status(int code, String reason, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("kind", "Status");
        status.addProperty("apiVersion", "v1");
        status.addProperty("status", "Failure");
        status.addProperty("reason", reason);
        status.addProperty("message", message);
        status.addProperty("code", code);
        return status;
    }

    static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
