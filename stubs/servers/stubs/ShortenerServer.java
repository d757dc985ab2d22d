// Stand-in for the URL shortener service (a server that can't be had): a small HTTP server on
// 127.0.0.1. A POST with {"longUrl": ...} stores the long URL under a new code and answers
// {"id": short URL on this server, "longUrl": ...}; a GET of a short URL redirects to its long URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenerServer {

    private final HttpServer server;
    private final Map<String, String> longUrls = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
    public ShortenerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the service, and the prefix of every short URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String longUrl = new JSONObject(body).getString("longUrl");
                String code = Integer.toString(longUrls.size() + 1, 36);
                longUrls.put(code, longUrl);
                JSONObject answer = new JSONObject().put("id", url() + code).put("longUrl", longUrl);
                send(exchange, 200, answer.toString());
            } else {
                String longUrl = longUrls.get(exchange.getRequestURI().getPath().substring(1));
                if (longUrl == null) {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                } else {
                    exchange.getResponseHeaders().set("Location", longUrl);
                    exchange.sendResponseHeaders(301, -1);
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"longUrl is missing\"}");
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
