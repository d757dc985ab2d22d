// Stand-in for the place-search service (a server that can't be had): a small HTTP server on
// 127.0.0.1 that searches the places file shipped beside it (places.tsv: name, address, latitude,
// longitude). GET ?q=...&near=...&start=...&num=... answers {"results":[{"name","address","lat",
// "lng"}]}: the places whose name or address holds q, those sharing most words with near first,
// a page of at most 10 from offset start.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSearchServer extends LocalServer {

    private static final int PAGE_SIZE = 10;

    private final List<String[]> places = new ArrayList<>();

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
    public PlaceSearchServer(int port) throws IOException {
        super(port);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PlaceSearchServer.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.isBlank() && !line.startsWith("#"))
                    places.add(line.split("\t"));
            }
        }
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            if (q.isEmpty()) {
                send(exchange, 400, "{\"error\":\"q is missing\"}");
                return;
            }
            String[] near = params.getOrDefault("near", "").toLowerCase(Locale.ROOT).split("\\W+");
            int start = Integer.parseInt(params.getOrDefault("start", "0"));
            int num = Math.min(PAGE_SIZE, Integer.parseInt(params.getOrDefault("num", "10")));

            List<String[]> found = new ArrayList<>();
            for (String[] place : places) {
                if ((place[0] + " " + place[1]).toLowerCase(Locale.ROOT).contains(q))
                    found.add(place);
            }
            found.sort(Comparator.comparingInt(place -> -shared(place[1], near)));

            JSONArray results = new JSONArray();
            for (int i = start; i < Math.min(found.size(), start + num); i++) {
                String[] place = found.get(i);
                results.put(new JSONObject().put("name", place[0]).put("address", place[1])
                        .put("lat", Double.parseDouble(place[2])).put("lng", Double.parseDouble(place[3])));
            }
            send(exchange, 200, new JSONObject().put("results", results).toString());
        } catch (NumberFormatException | JSONException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static int shared(String address, String[] near) {
        String lower = address.toLowerCase(Locale.ROOT);
        int count = 0;
        for (String word : near) {
            if (!word.isEmpty() && lower.contains(word))
                count++;
        }
        return count;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
