/* Stand-in for the GeoVelo routing API: straight routes between the request's waypoints, timed by the bike's speed. */
package standin.server;

import static standin.server.StandInServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;

final class GeoVelo {
    /** The app's geovelo_api_key string. */
    static final String API_KEY = "GEOVELO_API_KEY";

    static boolean serve(StandInServer.Call c) throws IOException {
        if (!c.is("POST", "/api/v2/computedroutes")) return false;
        if (!API_KEY.equals(c.header("Api-Key"))) return c.fail(401, "Invalid Api-Key");
        JsonObject in = c.json(), bike = in.has("bikeDetail") ? in.getAsJsonObject("bikeDetail") : new JsonObject();
        JsonArray points = in.getAsJsonArray("waypoints");
        if (points == null || points.size() < 2) return c.fail(400, "At least two waypoints are needed");
        double kmh = bike.has("averageSpeed") ? bike.get("averageSpeed").getAsDouble() : 15;
        if (bike.has("bikeType") && bike.get("bikeType").getAsString().equals("ELECTRICAL")) kmh = Math.max(kmh, 20);
        JsonArray sections = new JsonArray();
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            JsonObject a = points.get(i - 1).getAsJsonObject(), b = points.get(i).getAsJsonObject();
            meters += haversine(a, b);
            sections.add(obj("geometry", encode(a, b)));
        }
        JsonArray routes = new JsonArray();
        // Every route here has the same straight-line geometry, distance and duration. The real
        // routing service follows the road network, so its distances and alternatives differ.
        for (String title : "true".equals(c.q("single_result")) ? new String[]{"RECOMMENDED"} : new String[]{"SAFER", "RECOMMENDED", "FASTER"})
            routes.add(obj("id", title.toLowerCase(), "title", title, "duration", Math.round(meters / (kmh / 3.6)),
                    "distances", obj("total", Math.round(meters)), "sections", sections));
        return c.send(200, routes);
    }

    private static double haversine(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(a.get("latitude").getAsDouble()), la2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dla = la2 - la1, dlo = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Encoded polyline (precision 1e-6) of the leg from a to b. */
    private static String encode(JsonObject a, JsonObject b) {
        StringBuilder out = new StringBuilder();
        long lat = 0, lng = 0;
        for (JsonObject p : new JsonObject[]{a, b}) {
            long la = Math.round(p.get("latitude").getAsDouble() * 1e6), lo = Math.round(p.get("longitude").getAsDouble() * 1e6);
            for (long d : new long[]{la - lat, lo - lng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
                out.append((char) (v + 63));
            }
            lat = la;
            lng = lo;
        }
        return out.toString();
    }
}
