/* Stand-in for the Adium ad server: a random (or the oldest) active ad, its image, and the click report. */
package standin.server;

import static standin.server.StandInServer.obj;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class Adium {
    private final StandInServer s;
    private final Random random = new Random();

    Adium(StandInServer server) {
        s = server;
    }

    boolean serve(StandInServer.Call c) throws IOException {
        if (!c.path.startsWith("/ad/")) return false;
        if (c.path.matches("/ad/api/active/(rand|first)/[^/]+/2/[12]/\\d+/\\d+/[^/]+\\.json")) {
            List<JsonObject> active = new ArrayList<>();
            for (JsonObject ad : s.ads) if (ad.get("active").getAsBoolean()) active.add(ad);
            if (active.isEmpty()) return c.fail(404, "No active ad");
            JsonObject ad = active.get(c.path.startsWith("/ad/api/active/first/") ? 0 : random.nextInt(active.size()));
            return c.send(200, obj("id", ad.get("id"), "callback_url", ad.get("callback_url"), "display_duration", ad.get("display_duration"),
                    "cropped_url", "http://" + c.header("Host") + "/ad/image/" + ad.get("image").getAsString()));
        }
        if (c.path.matches("/ad/api/open/2/[12]/\\d+/\\d+/[^/]+\\.json")) {
            String id = c.path.substring(c.path.lastIndexOf('/') + 1, c.path.length() - ".json".length());
            for (JsonObject ad : s.ads) if (ad.get("id").getAsString().equals(id)) {
                s.adClicks.add(id);
                return c.send(200, new JsonObject());
            }
            return c.fail(404, "Unknown ad");
        }
        return c.file(c.path.matches("/ad/image/[\\w-]+\\.png") ? c.path.substring("/ad/image/".length()) : null);
    }
}
