// Stand-in for the URL shortener service (a server that can't be had): a small HTTP server on
// 127.0.0.1. A POST with {"longUrl": ...} stores the long URL under a new code and answers
// {"id": short URL on this server, "longUrl": ...}; a GET of a short URL redirects to its long URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenerServer extends LocalServer {

    private final Map<String, String> longUrls = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. Short URLs start with url(). */
    public ShortenerServer(int port) throws IOException {
        super(port);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String longUrl = new JSONObject(body).getString("longUrl");
                String code = Integer.toString(longUrls.size() + 1, 36);
                longUrls.put(code, longUrl);
                send(exchange, 200, new JSONObject().put("id", url() + code).put("longUrl", longUrl).toString());
            } catch (JSONException e) {
                send(exchange, 400, "{\"error\":\"longUrl is missing\"}");
            }
        } else {
            String longUrl = longUrls.get(exchange.getRequestURI().getPath().substring(1));
            if (longUrl == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                exchange.getResponseHeaders().set("Location", longUrl);
                exchange.sendResponseHeaders(301, -1);
            }
        }
    }
}
