// Stand-in for the Workflow Service (WFS), for tests and local runs (this is not WFS): its resource REST API
// kept in memory, GET /health, GET and POST /resources, GET, PUT and DELETE /resources/{id}.
// Stopping it is how WFS goes down: in a test, stop() and start() keep its resources. Run: WfsStub 8090
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class WfsStub {
    private final Map<Integer, JsonObject> resources = new TreeMap<>();
    private int nextId = 1;
    private int port;
    private HttpServer server;

    public WfsStub(int port) throws IOException {
        this.port = port;
        start();
    }

    public int getPort() {
        return port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("WFS stand-in on port " + new WfsStub(Integer.parseInt(args[0])).getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/health")) {
            KubeApiStub.send(exchange, 200, Map.of("status", "UP"));
        } else if (path.equals("/resources") && method.equals("GET")) {
            KubeApiStub.send(exchange, 200, resources.values());
        } else if (path.equals("/resources") && method.equals("POST")) {
            JsonObject resource = read(exchange);
            resource.addProperty("id", nextId);
            resources.put(nextId++, resource);
            KubeApiStub.send(exchange, 201, resource);
        } else if (path.matches("/resources/\\d+")) {
            int id = Integer.parseInt(path.substring("/resources/".length()));
            if (!resources.containsKey(id)) {
                KubeApiStub.send(exchange, 404, Map.of("message", "No resource " + id));
            } else if (method.equals("GET")) {
                KubeApiStub.send(exchange, 200, resources.get(id));
            } else if (method.equals("PUT")) {
                JsonObject resource = read(exchange);
                resource.addProperty("id", id);
                resources.put(id, resource);
                KubeApiStub.send(exchange, 200, resource);
            } else if (method.equals("DELETE")) {
                resources.remove(id);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                KubeApiStub.send(exchange, 405, Map.of("message", method));
            }
        } else {
            KubeApiStub.send(exchange, 404, Map.of("message", path));
        }
    }

    private static JsonObject read(HttpExchange exchange) {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
            JsonObject.class);
    }
}
