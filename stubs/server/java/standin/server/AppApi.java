/* Stand-in for the app's own API (KobooApi, KobooApiLogged): sites, bikes, books, rents and the user's data, kept in memory. */
package standin.server;

import static standin.server.StandInServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

final class AppApi {
    private static final long DAY = 86400;
    private final StandInServer s;
    private final AtomicInteger ids = new AtomicInteger();

    AppApi(StandInServer server) {
        s = server;
    }

    boolean serve(StandInServer.Call c) throws IOException {
        if (!c.path.startsWith("/api/v3/")) return false;
        if (c.is("GET", "/api/v3/public/sites")) {
            JsonArray list = new JsonArray();
            for (JsonObject site : s.sites) if (ofRenter(site, c.q("renter_id"))) list.add(withCount(site));
            return c.send(200, list);
        }
        if (c.is("GET", "/api/v3/public/sites/*/check/bikes")) {
            JsonObject site = find(s.sites, c.arg(0)), d = duration(site, c.q("long_location_duration_id"));
            if (d == null) return c.fail(404, "Unknown site or duration");
            boolean electric = Boolean.parseBoolean(c.q("is_electric"));
            int n = freeLongBikes(site, electric, Long.parseLong(c.q("start_date")), d);
            return c.send(200, obj("count", n, "can_book", n > 0 && bool(d, "is_enabled") && bool(d, electric ? "is_electric_available" : "is_mechanical_available")));
        }
        if (c.is("GET", "/api/v3/public/sites/*/bikes")) {
            JsonObject site = find(s.sites, c.arg(0));
            if (site == null) return c.fail(404, "Unknown site");
            JsonArray days = new JsonArray();
            for (long day = Long.parseLong(c.q("start_date")); day < Long.parseLong(c.q("end_date")); day += DAY)
                days.add(obj("day", day, "nb_children_bikes", freeOnDay(site, day, "CHILD"), "nb_adult_bikes", freeOnDay(site, day, "ADULT")));
            return c.send(200, days);
        }
        if (c.is("POST", "/api/v3/public/sites/*/long-location-durations/*/waiting-users")) {
            if (duration(find(s.sites, c.arg(0)), c.arg(1)) == null) return c.fail(404, "Unknown site or duration");
            JsonObject w = c.json();
            w.addProperty("id", "wait-" + ids.incrementAndGet());
            w.addProperty("site_id", c.arg(0));
            w.addProperty("long_location_duration_id", c.arg(1));
            s.waitingUsers.add(w);
            return c.send(201, w);
        }
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer standin-") || auth.length() == "Bearer standin-".length()) return c.fail(401, "Unauthorized");
        return user(c, auth.substring("Bearer standin-".length()));
    }

    private boolean user(StandInServer.Call c, String uid) throws IOException {
        if (c.path.endsWith("/subscription") && c.is(c.method, "/api/v3/user/sites/*/subscription")) {
            if (find(s.sites, c.arg(0)) == null) return c.fail(404, "Unknown site");
            String key = uid + "/" + c.arg(0);
            if (c.method.equals("GET")) return c.send(200, obj("subscription", s.subscriptions.contains(key)));
            if (c.method.equals("POST")) s.subscriptions.add(key);
            else s.subscriptions.remove(key);
            return c.send(204, null);
        }
        if (c.is("GET", "/api/v3/user/sites/*/vouchers")) {
            JsonArray list = new JsonArray();
            for (JsonObject v : s.vouchers) if (c.arg(0).equals(str(v, "site_id")) && usable(v, uid)) list.add(v);
            return c.send(200, list);
        }
        if (c.is("PUT", "/api/v3/user/sites/*/vouchers/*")) {
            JsonObject v = find(s.vouchers, c.arg(1));
            if (v == null || !c.arg(0).equals(str(v, "site_id"))) return c.fail(404, "Unknown voucher");
            if (!usable(v, uid)) return c.fail(409, "Voucher already used or expired");
            return c.send(200, v);
        }
        if (c.is("GET", "/api/v3/user/rents")) {
            JsonArray list = new JsonArray();
            for (JsonObject r : s.rents) if (uid.equals(str(r, "user_id")) && ofRenter(siteOfBike(str(r, "bike_id")), c.q("renter_id"))) list.add(r);
            return c.send(200, list);
        }
        if (c.is("GET", "/api/v3/user/bikes/*/status")) {
            JsonObject bike = bike(c.arg(0));
            if (bike == null) return c.fail(404, "Unknown bike");
            return c.send(200, obj("bike_status", bool(bike, "is_available") ? 0 : 2));
        }
        if (c.is("POST", "/api/v3/user/sites/*/rents")) return postRent(c, uid, c.json());
        if (c.is("PUT", "/api/v3/user/sites/*/rents/*")) return putRent(c, uid, c.json());
        if (c.is("PUT", "/api/v3/user/sites/*/bikes/*")) {
            JsonObject bike = bike(c.arg(1));
            if (bike == null || siteOfBike(c.arg(1)) != find(s.sites, c.arg(0))) return c.fail(404, "Unknown bike");
            bike.add("charge_level", c.json().get("charge_level"));
            return c.send(200, bike);
        }
        if (c.is("POST", "/api/v3/user/sites/*/rents/lld")) {
            JsonObject in = c.json(), book = book(str(in, "book_id"), uid), bike = bike(str(in, "bike_id"));
            if (book == null || !bool(book, "is_long_book") || !c.arg(0).equals(str(book, "site_id")) || !rentable(bike, c.arg(0))
                    || bool(bike, "is_electric") != bool(book, "is_electric")) return c.fail(404, "Bike not available");
            if (!rentsOf(book).isEmpty()) return c.fail(409, "This book already has its bike");
            JsonObject rent = newRent(uid, bike, book, str(book, "stripe_token"));
            rent.addProperty("is_long_rent", true);
            rent.add("long_rent_end_date", book.get("end_date"));
            return c.send(200, rent);
        }
        if (c.path.equals("/api/v3/user/push-token")) {
            String token = str(c.json(), "token");
            JsonObject known = null;
            for (JsonObject t : s.pushTokens) if (uid.equals(str(t, "user_id")) && t.get("token").getAsString().equals(token)) known = t;
            if (c.method.equals("DELETE")) return known != null && s.pushTokens.remove(known) ? c.send(200, obj("token", token)) : c.fail(409, "Token already gone");
            if (token == null || token.isEmpty()) return c.fail(400, "Missing token");
            if (known != null) return c.fail(409, "Token already registered");
            s.pushTokens.add(obj("user_id", uid, "token", token));
            return c.send(201, obj("token", token));
        }
        if (c.is("GET", "/api/v3/user/books/*")) {
            JsonObject book = book(c.arg(0), uid);
            if (book == null) return c.fail(404, "Unknown book");
            return c.send(200, obj("book", book, "client_secret", book.get("client_secret")));
        }
        if (c.is("GET", "/api/v3/user/bookable-sites/books")) {
            JsonArray list = new JsonArray();
            for (JsonObject b : s.books)
                if (uid.equals(str(b, "user_id")) && ofRenter(find(s.sites, str(b, "site_id")), c.q("renter_id"))
                        && num(b, "nb_rents_finished") < num(b, "nb_bikes")) list.add(b);
            return c.send(200, list);
        }
        if (c.is("POST", "/api/v3/user/books")) return postBook(c, uid, c.json());
        if (c.is("POST", "/api/v3/user/books/lld")) return postLongBook(c, uid, c.json());
        if (c.is("PUT", "/api/v3/user/books/*")) {
            JsonObject book = book(c.arg(0), uid);
            if (book == null) return c.fail(404, "Unknown book");
            int n = c.json().get("nb_bikes").getAsInt();
            if (n < rentsOf(book).size()) return c.fail(400, "More bikes already rented");
            book.addProperty("nb_bikes", n);
            return c.send(200, book);
        }
        if (c.is("GET", "/api/v3/user/ephemeral-key")) {
            long now = now();
            return c.send(200, obj("id", "ephkey_" + ids.incrementAndGet(), "object", "ephemeral_key", "secret", "ek_test_" + UUID.randomUUID(),
                    "created", now, "expires", now + 3600, "livemode", false, "associated_objects", new Object[]{obj("type", "customer", "id", "cus_" + uid)}));
        }
        if (c.is("POST", "/api/v3/user/rents/*/feedbacks")) {
            JsonObject rent = find(s.rents, c.arg(0)), in = c.json();
            if (rent == null || !uid.equals(str(rent, "user_id"))) return c.fail(404, "Unknown rent");
            rent.add("user_feedback_opinion", in.get("user_feedback_opinion"));
            rent.add("user_feedback", in.get("user_feedback"));
            in.addProperty("rent_id", c.arg(0));
            s.feedbacks.add(in);
            return c.send(201, in);
        }
        return c.fail(404, "Not found");
    }

    private boolean postRent(StandInServer.Call c, String uid, JsonObject in) throws IOException {
        JsonObject book = book(str(in, "book_id"), uid), bike = bike(str(in, "bike_id"));
        if (book == null || !c.arg(0).equals(str(book, "site_id")) || !rentable(bike, c.arg(0))) return c.fail(404, "Bike not available");
        String token = str(in, "stripe_token");
        if (token == null || token.isEmpty()) return c.fail(402, "Payment refused");
        if (rentsOf(book).size() >= num(book, "nb_bikes")) return c.fail(409, "Every bike of this book is rented");
        JsonObject voucher = find(s.vouchers, str(in, "voucher_id"));
        if (voucher != null && !usable(voucher, uid)) return c.fail(409, "Voucher already used or expired");
        book.addProperty("stripe_token", token);
        JsonObject rent = newRent(uid, bike, book, token), site = find(s.sites, c.arg(0));
        for (String k : new String[]{"caution", "one_hour", "two_hours", "three_hours", "four_and_more_hours"}) rent.add(k, site.get(k));
        rent.add("caution_price", site.get("caution"));
        if (!in.has("use_slots") || in.get("use_slots").getAsBoolean()) rent.add("slots", site.get("slots"));
        if (voucher != null) {
            rent.add("voucher", voucher);
            s.usedVouchers.add(uid + "/" + str(voucher, "id"));
        }
        JsonArray all = new JsonArray();
        rentsOf(book).forEach(all::add);
        return c.send(200, obj("book", book, "rents", all));
    }

    private boolean putRent(StandInServer.Call c, String uid, JsonObject in) throws IOException {
        JsonObject rent = find(s.rents, c.arg(1)), site = find(s.sites, c.arg(0));
        if (rent == null || site == null || !uid.equals(str(rent, "user_id"))) return c.fail(404, "Unknown rent");
        if (in.has("user_feedback") && !in.get("user_feedback").isJsonNull()) rent.add("user_feedback", in.get("user_feedback"));
        if (in.get("rent_state").getAsInt() != 1) return c.send(200, rent);
        if (rent.has("end_date")) return c.fail(409, "Rent already ended");
        long end = now();
        rent.addProperty("end_date", end);
        rent.addProperty("rent_price", price(rent, end));
        JsonObject bike = bike(str(rent, "bike_id")), from = siteOfBike(str(rent, "bike_id"));
        bike.addProperty("is_available", true);
        if (from != site) {
            from.getAsJsonArray("bikes").remove(bike);
            site.getAsJsonArray("bikes").add(bike);
        }
        JsonObject book = find(s.books, str(rent, "book_id"));
        if (book != null) book.addProperty("nb_rents_finished", num(book, "nb_rents_finished") + 1);
        return c.send(200, rent);
    }

    private boolean postBook(StandInServer.Call c, String uid, JsonObject in) throws IOException {
        JsonObject site = find(s.sites, str(in, "site_id"));
        if (site == null) return c.fail(404, "No container found");
        JsonObject book = obj("id", "book-" + ids.incrementAndGet(), "user_id", uid, "site_id", str(site, "id"), "nb_rents_finished", 0,
                "is_long_book", false, "is_electric", false, "client_secret", "pi_" + ids.get() + "_secret_" + UUID.randomUUID());
        if (in.has("date")) {
            long date = in.get("date").getAsLong();
            int adults = num(in, "nb_adult_bikes"), children = num(in, "nb_children_bikes");
            if (adults + children <= 0) return c.fail(400, "No bike asked");
            if (adults > freeOnDay(site, date, "ADULT") || children > freeOnDay(site, date, "CHILD")) return c.fail(409, "Not enough bikes");
            book.addProperty("date", date);
            book.addProperty("nb_bikes", adults + children);
            book.addProperty("nb_adult_bikes", adults);
            book.addProperty("nb_children_bikes", children);
        } else {
            int n = num(in, "nb_bikes"), free = 0;
            for (JsonElement b : site.getAsJsonArray("bikes")) if (rentable(b.getAsJsonObject(), str(site, "id"))) free++;
            if (n <= 0 || n > free) return c.fail(409, "Not enough bikes");
            book.addProperty("date", now());
            book.addProperty("nb_bikes", n);
        }
        s.books.add(book);
        return c.send(201, obj("book", book, "client_secret", book.get("client_secret")));
    }

    private boolean postLongBook(StandInServer.Call c, String uid, JsonObject in) throws IOException {
        JsonObject site = find(s.sites, str(in, "site_id")), d = duration(site, str(in, "long_location_duration_id"));
        if (d == null) return c.fail(404, "Unknown site or duration");
        boolean electric = bool(in, "is_electric"), monthly = bool(in, "is_paid_monthly");
        long date = in.get("date").getAsLong();
        if (freeLongBikes(site, electric, date, d) <= 0) return c.fail(409, "No bike available at this date");
        if (monthly && !bool(d, "can_be_paid_monthly")) return c.fail(400, "This duration cannot be paid monthly");
        int months = str(d, "type").equals("year") ? 12 * num(d, "count") : num(d, "count");
        JsonObject dur = d.deepCopy();
        dur.addProperty("price", num(d, electric ? "electric_price" : "mechanical_price") / (monthly ? months : 1));
        dur.addProperty("is_electric", electric);
        JsonObject book = obj("id", "book-" + ids.incrementAndGet(), "user_id", uid, "site_id", str(site, "id"), "date", date,
                "end_date", endOf(date, d), "nb_bikes", 1, "nb_rents_finished", 0, "nb_adult_bikes", 1, "nb_children_bikes", 0,
                "is_long_book", true, "is_electric", electric, "is_paid_monthly", monthly, "stripe_token", str(in, "stripe_token"),
                "long_location_duration", dur, "client_secret", "pi_" + ids.get() + "_secret_" + UUID.randomUUID());
        s.books.add(book);
        return c.send(201, obj("book", book, "client_secret", book.get("client_secret")));
    }

    private JsonObject newRent(String uid, JsonObject bike, JsonObject book, String token) {
        JsonObject rent = obj("id", "rent-" + ids.incrementAndGet(), "user_id", uid, "bike_id", str(bike, "id"), "book_id", str(book, "id"),
                "stripe_token", token, "start_date", now(), "is_long_rent", false);
        bike.addProperty("is_available", false);
        s.rents.add(rent);
        return rent;
    }

    /** The slots begun (the first at once), else the hourly price; less the voucher. */
    private static int price(JsonObject rent, long end) {
        long minutes = Math.max(1, (end - rent.get("start_date").getAsLong() + 59) / 60), t = 0;
        int price = 0;
        JsonArray slots = rent.has("slots") && rent.get("slots").isJsonArray() ? rent.getAsJsonArray("slots") : new JsonArray();
        for (JsonElement e : slots) {
            if (t < minutes) price += num(e.getAsJsonObject(), "price");
            t += num(e.getAsJsonObject(), "time");
        }
        if (slots.size() == 0) {
            long h = (minutes + 59) / 60;
            price = num(rent, h <= 1 ? "one_hour" : h == 2 ? "two_hours" : h == 3 ? "three_hours" : "four_and_more_hours");
        }
        JsonObject v = rent.has("voucher") ? rent.getAsJsonObject("voucher") : new JsonObject();
        if (v.has("value")) price = Math.max(0, price - num(v, "value"));
        if (v.has("percent")) price -= Math.round(price * v.get("percent").getAsFloat() / 100);
        return price;
    }

    private static long endOf(long date, JsonObject d) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC);
        int n = num(d, "count");
        t = str(d, "type").equals("year") ? t.plusYears(n) : str(d, "type").equals("month") ? t.plusMonths(n) : t.plusWeeks(n);
        return t.toEpochSecond(ZoneOffset.UTC);
    }

    /** Bikes of that kind at the site, less the long books of that kind that cross [start, start + duration). */
    private int freeLongBikes(JsonObject site, boolean electric, long start, JsonObject d) {
        long end = endOf(start, d);
        int n = 0;
        for (JsonElement b : site.getAsJsonArray("bikes")) if (bool(b.getAsJsonObject(), "is_activate") && bool(b.getAsJsonObject(), "is_electric") == electric) n++;
        for (JsonObject b : s.books)
            if (bool(b, "is_long_book") && str(site, "id").equals(str(b, "site_id")) && bool(b, "is_electric") == electric
                    && num(b, "nb_rents_finished") == 0 && b.get("date").getAsLong() < end && start < b.get("end_date").getAsLong()) n--;
        return Math.max(0, n);
    }

    /** Bikes of that type at the site, less those of the books within a day of day. */
    private int freeOnDay(JsonObject site, long day, String type) {
        int n = 0;
        for (JsonElement b : site.getAsJsonArray("bikes")) if (bool(b.getAsJsonObject(), "is_activate") && type.equals(str(b.getAsJsonObject(), "type"))) n++;
        for (JsonObject b : s.books) {
            long date = b.get("date").getAsLong();
            if (!bool(b, "is_long_book") && str(site, "id").equals(str(b, "site_id")) && Math.abs(date - day) < DAY)
                n -= num(b, type.equals("CHILD") ? "nb_children_bikes" : "nb_adult_bikes");
        }
        return Math.max(0, n);
    }

    private JsonObject withCount(JsonObject site) {
        int n = 0;
        for (JsonElement b : site.getAsJsonArray("bikes")) if (rentable(b.getAsJsonObject(), str(site, "id"))) n++;
        site.addProperty("nb_bike_available", n);
        return site;
    }

    private boolean rentable(JsonObject bike, String siteId) {
        return bike != null && bool(bike, "is_available") && bool(bike, "is_activate") && siteOfBike(str(bike, "id")) == find(s.sites, siteId);
    }

    private boolean usable(JsonObject v, String uid) {
        return v.get("end_date").getAsLong() > now() && !(num(v, "type") == 0 && s.usedVouchers.contains(uid + "/" + str(v, "id")));
    }

    private List<JsonObject> rentsOf(JsonObject book) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : s.rents) if (str(book, "id").equals(str(r, "book_id"))) list.add(r);
        return list;
    }

    private JsonObject book(String id, String uid) {
        JsonObject b = find(s.books, id);
        return b != null && uid.equals(str(b, "user_id")) ? b : null;
    }

    private JsonObject bike(String id) {
        JsonObject site = siteOfBike(id);
        if (site != null) for (JsonElement b : site.getAsJsonArray("bikes")) if (id.equals(str(b.getAsJsonObject(), "id"))) return b.getAsJsonObject();
        return null;
    }

    private JsonObject siteOfBike(String id) {
        for (JsonObject site : s.sites) for (JsonElement b : site.getAsJsonArray("bikes")) if (str(b.getAsJsonObject(), "id").equals(id)) return site;
        return null;
    }

    private static JsonObject duration(JsonObject site, String id) {
        if (site != null && site.has("long_location_durations"))
            for (JsonElement d : site.getAsJsonArray("long_location_durations")) if (str(d.getAsJsonObject(), "id").equals(id)) return d.getAsJsonObject();
        return null;
    }

    private static boolean ofRenter(JsonObject site, String renterId) {
        return renterId.isEmpty() || site != null && renterId.equals(str(site, "renter_info_id"));
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) if (str(o, "id").equals(id)) return o;
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
