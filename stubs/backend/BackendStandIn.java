// Stand-in for the app's backend (API.HOST), which can't be had here: a small HTTP server on
// 127.0.0.1 (the JDK's) doing each endpoint's work over the people and cities of data.json, with a
// watch list, notification masks, push token and settings per session token.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStandIn {

    static BackendStandIn instance;

    /** One session token's state. */
    static class Session {
        final String userId;
        final Map<String, Integer> tracks = new LinkedHashMap<>();
        String pushToken;
        final Map<String, String> settings = new HashMap<>();

        Session(String userId) {
            this.userId = userId;
        }
    }

    final byte[] photo;
    final Map<String, JSONObject> people = new LinkedHashMap<>();
    final JSONObject cities;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    HttpServer server;
    int port;

    BackendStandIn(File dir) throws Exception {
        photo = Files.readAllBytes(new File(dir, "photo.png").toPath());
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("people");
        for (int i = 0; i < list.length(); i++) people.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        cities = data.getJSONObject("cities");
    }

    /** The running stand-in, started on first call, with the app's api.host pointed at it. */
    public static synchronized BackendStandIn get() throws Exception {
        if (instance == null) {
            instance = new BackendStandIn(new File("stubs/backend"));
            instance.start();
            System.setProperty("api.host", instance.url());
        }
        return instance;
    }

    /** Listens on a free port the first time, then on the same one again. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public String pushToken(String token) {
        return sessions.get(token).pushToken;
    }

    public String setting(String token, String name) {
        return sessions.get(token).settings.get(name);
    }

    void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/photo.png")) {
            send(exchange, 200, photo, "image/png");
            return;
        }
        if (method.equals("POST") && path.equals("/1/sessions")) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, new Session(String.valueOf(sessions.size() + 1)));
            send(exchange, 200, new JSONObject().put("token", token).toString());
            return;
        }
        Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
        if (session == null) {
            send(exchange, 401, "{}");
            return;
        }
        synchronized (session) {
            handle(exchange, session, method, path, query, form);
        }
    }

    void handle(HttpExchange exchange, Session session, String method, String path, Map<String, String> query,
                Map<String, String> form) throws Exception {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/1/users/me")) {
            send(exchange, 200, new JSONObject().put("id", session.userId).put("has_push_token", session.pushToken != null).toString());
        } else if (method.equals("POST") && path.equals("/1/push_tokens")) {
            session.pushToken = form.get("token");
            send(exchange, 200, "{}");
        } else if (method.equals("PUT") && path.equals("/1/settings")) {
            session.settings.putAll(form);
            send(exchange, 204, null);
        } else if (method.equals("POST") && path.equals("/1/search/id")) {
            String id = form.getOrDefault("id", "");
            for (JSONObject person : people.values()) {
                if (id.equals(person.getString("id")) || id.equalsIgnoreCase(person.getString("screen_name"))) {
                    session.tracks.putIfAbsent(person.getString("id"), 0);
                    send(exchange, 201, user(person, session).toString());
                    return;
                }
            }
            send(exchange, 200, search(session, id, null, null, null, null).toString());
        } else if (method.equals("GET") && path.equals("/1/tracks")) {
            JSONArray tracks = new JSONArray();
            for (String id : session.tracks.keySet()) tracks.put(user(people.get(id), session));
            send(exchange, 200, tracks.toString());
        } else if (parts.length == 4 && path.startsWith("/1/tracks/") && (method.equals("PUT") || method.equals("DELETE"))) {
            if (!session.tracks.containsKey(parts[3])) {
                send(exchange, 404, "{}");
            } else {
                if (method.equals("PUT")) session.tracks.put(parts[3], Integer.parseInt(form.get("notifications")));
                else session.tracks.remove(parts[3]);
                send(exchange, 200, "{}");
            }
        } else if (method.equals("GET") && parts.length == 5 && path.startsWith("/1/tracks/") && parts[4].equals("history")) {
            JSONObject person = people.get(parts[3]);
            if (person == null) send(exchange, 404, "{}");
            else send(exchange, 200, person.getJSONArray("visits").toString());
        } else if (method.equals("GET") && path.equals("/1/search")) {
            send(exchange, 200, search(session, query.get("q"), query.get("country"), query.get("city"),
                    query.get("age_from"), query.get("age_to")).toString());
        } else if (method.equals("GET") && path.equals("/1/cities")) {
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            int count = Integer.parseInt(query.getOrDefault("count", "100"));
            JSONArray all = cities.optJSONArray(query.getOrDefault("country_id", ""));
            JSONArray items = new JSONArray();
            for (int i = 0; all != null && i < all.length() && items.length() < count; i++) {
                if (all.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT).startsWith(q)) items.put(all.getJSONObject(i));
            }
            send(exchange, 200, new JSONObject().put("items", items).toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** The people matching every filter given; a null filter is left out. */
    JSONArray search(Session session, String q, String country, String city, String ageFrom, String ageTo) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject person : people.values()) {
            int age = person.getInt("age");
            if (q != null && !person.getString("name").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
            if (country != null && person.getInt("country") != Integer.parseInt(country)) continue;
            if (city != null && person.getInt("city") != Integer.parseInt(city)) continue;
            if (ageFrom != null && age < Integer.parseInt(ageFrom)) continue;
            if (ageTo != null && age > Integer.parseInt(ageTo)) continue;
            found.put(user(person, session));
        }
        return found;
    }

    JSONObject user(JSONObject person, Session session) throws Exception {
        String id = person.getString("id");
        JSONObject user = new JSONObject()
                .put("id", id)
                .put("name", person.getString("name"))
                .put("photo", url() + "/photo.png")
                .put("online", person.getBoolean("online") ? 1 : 0)
                .put("platform", person.getInt("platform"));
        if (session.tracks.containsKey(id)) user.put("notifications_bitmask", session.tracks.get(id));
        return user;
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
