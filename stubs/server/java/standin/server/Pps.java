/* Stand-in for the PPS push server: client creation (Diffie-Hellman key exchange) and signed device registration. */
package standin.server;

import static standin.server.StandInServer.obj;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pps {
    private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final Pattern SIGNATURE = Pattern.compile("UUID=\"([^\"]*)\", Signature=\"([^\"]*)\", Created=\"([^\"]*)\"");
    private final StandInServer s;
    private final Map<String, String> sharedKeys = new HashMap<>();

    Pps(StandInServer server) {
        s = server;
    }

    boolean serve(StandInServer.Call c) throws IOException {
        if (!c.method.equals("POST") || !c.path.matches("/api/(create_client|register|unregister)\\.json")) return false;
        Map<String, String> form = new HashMap<>();
        for (String kv : c.body.split("&")) {
            String[] a = kv.split("=", 2);
            if (a.length == 2) form.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), URLDecoder.decode(a[1], StandardCharsets.UTF_8));
        }
        if (c.path.equals("/api/create_client.json")) {
            BigInteger secret = new BigInteger(256, new SecureRandom()), a = new BigInteger(form.get("api_create_client[A]"));
            String id = UUID.randomUUID().toString();
            sharedKeys.put(id, a.modPow(secret, P).toString());
            return answer(c, obj("id", id, "B", BigInteger.TWO.modPow(secret, P).toString()));
        }
        Matcher m = SIGNATURE.matcher(String.valueOf(c.header("x-ws-signature")));
        String key = m.find() ? sharedKeys.get(m.group(1)) : null;
        if (key == null || !m.group(2).equals(sha1("POST\n" + c.path + "\n" + c.body + "\n" + m.group(3) + "\n" + key))) return c.fail(403, "Bad signature");
        String groups = form.containsKey("cles") ? form.get("cles") : form.get("cle");
        if (c.path.equals("/api/register.json")) {
            s.pushDevices.add(obj("client", m.group(1), "token", form.get("api_register_token[tkey]"), "app", form.get("api_register_token[app]"),
                    "os", form.get("api_register_token[os]"), "groups", groups));
        } else {
            s.pushDevices.removeIf(d -> d.get("token").getAsString().equals(form.get("api_unregister_token[tkey]"))
                    && (groups == null || groups.equals(d.get("groups").isJsonNull() ? null : d.get("groups").getAsString())));
        }
        return answer(c, new JsonObject());
    }

    private static boolean answer(StandInServer.Call c, JsonObject json) throws IOException {
        c.ex.getResponseHeaders().set("x-platinium-status-code", "0");
        return c.send(200, json);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
