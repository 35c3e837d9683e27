/* Stand-in for the app's servers (its API, OpenExplore, GeoVelo, the Adium ad server and the PPS push server) on 127.0.0.1. */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    public final List<JsonObject> sites = new CopyOnWriteArrayList<>(), vouchers = new CopyOnWriteArrayList<>(),
            rents = new CopyOnWriteArrayList<>(), books = new CopyOnWriteArrayList<>(), waitingUsers = new CopyOnWriteArrayList<>(),
            feedbacks = new CopyOnWriteArrayList<>(), pushTokens = new CopyOnWriteArrayList<>(), ads = new CopyOnWriteArrayList<>(),
            pushDevices = new CopyOnWriteArrayList<>();
    /** "uid/siteId" of each subscription, "uid/voucherId" of each voucher used, id of each ad clicked. */
    public final Set<String> subscriptions = ConcurrentHashMap.newKeySet(), usedVouchers = ConcurrentHashMap.newKeySet();
    public final List<String> adClicks = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final AppApi appApi = new AppApi(this);
    private final Adium adium = new Adium(this);
    private final Pps pps = new Pps(this);
    /** The PPS push server's own port. */
    public final int ppsPort = pps.socket.getLocalPort();

    private StandInServer(int port) throws IOException {
        for (JsonElement e : data("sites.json").getAsJsonArray()) sites.add(e.getAsJsonObject());
        for (JsonElement e : data("vouchers.json").getAsJsonArray()) vouchers.add(e.getAsJsonObject());
        for (JsonElement e : data("ads.json").getAsJsonArray()) ads.add(e.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            pps.socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Call c = new Call(ex);
        try {
            if (!(appApi.serve(c) || GeoVelo.serve(c) || openExplore(c) || adium.serve(c))) c.fail(404, "Not found");
        } catch (RuntimeException e) {
            c.fail(400, String.valueOf(e.getMessage()));
        }
    }

    private boolean openExplore(Call c) throws IOException {
        if (!c.path.startsWith("/openexplore/")) return false;
        String name = c.path.substring("/openexplore/".length());
        if (name.equals("api/trail.json")) {
            JsonObject feed = data("trails.json").getAsJsonObject();
            for (JsonElement t : feed.getAsJsonArray("trails")) {
                JsonObject trail = t.getAsJsonObject();
                if (trail.has("kml")) trail.addProperty("kml_data", new String(bytes(trail.get("kml").getAsString()), StandardCharsets.UTF_8));
                if (!"1".equals(c.q("media"))) trail.remove("medias");
            }
            return c.send(200, feed);
        }
        String file = name.equals("api/interest/point.json") ? "interest.json" : name.equals("api/economic/point.json") ? "economic.json"
                : name.equals("api/events.json") ? "events.json" : null;
        if (file != null) return c.send(200, data(file));
        return c.file(name.matches("[\\w-]+\\.(png|kml)") ? name : null);
    }

    static JsonElement data(String name) throws IOException {
        return JsonParser.parseString(new String(bytes(name), StandardCharsets.UTF_8));
    }

    static byte[] bytes(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/server/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o;
    }

    /** One request: its method, its path without the /koboo or /geovelo prefix, query, body and the answer. */
    static final class Call {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> query = new HashMap<>();
        List<String> args;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            path = p.startsWith("/koboo/") || p.startsWith("/geovelo/") ? p.substring(p.indexOf('/', 1)) : p;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] a = kv.split("=", 2);
                query.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** Matches the method and a path pattern whose "*" segments become args. */
        boolean is(String m, String pattern) {
            String[] ps = pattern.split("/"), xs = path.split("/");
            if (!method.equals(m) || ps.length != xs.length) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) a.add(xs[i]);
                else if (!ps[i].equals(xs[i])) return false;
            }
            args = a;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String q(String key) {
            return query.getOrDefault(key, "");
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean send(int code, JsonElement json) throws IOException {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            return raw(code, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8));
        }

        boolean fail(int code, String message) throws IOException {
            return send(code, obj("message", message));
        }

        boolean file(String name) throws IOException {
            byte[] b = name == null ? null : bytes(name);
            if (b == null) return fail(404, "No such file");
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/vnd.google-earth.kml+xml");
            return raw(200, b);
        }

        boolean raw(int code, byte[] b) throws IOException {
            ex.sendResponseHeaders(code, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
            return true;
        }
    }
}
