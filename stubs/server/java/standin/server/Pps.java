/* Stand-in for the PPS push server: client creation (Diffie-Hellman key exchange) and signed device registration, on its own port. */
package standin.server;

import static standin.server.StandInServer.obj;

import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    final ServerSocket socket;

    /** The library reads the header x-platinium-status-code in that case, which JDK's HttpServer would capitalise: a plain HTTP/1.1 responder. */
    Pps(StandInServer server) throws IOException {
        s = server;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket c = socket.accept()) {
                    answer(c);
                } catch (IOException | RuntimeException ignored) {
                    // A closed socket ends the loop; a bad request ends its connection.
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void answer(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String[] request = in.readLine().split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        }
        char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int n = 0; n < body.length; ) n += in.read(body, n, body.length - n);
        JsonObject json = serve(request[0], request[1], headers.get("x-ws-signature"), new String(body));
        byte[] out = String.valueOf(json == null ? obj("message", "Bad signature") : json).getBytes(StandardCharsets.UTF_8);
        c.getOutputStream().write(((json == null ? "HTTP/1.1 403 Forbidden" : "HTTP/1.1 200 OK") + "\r\nx-platinium-status-code: 0\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(out);
    }

    /** The answer's JSON, or null when the signature is wrong. */
    private JsonObject serve(String method, String path, String signature, String body) {
        if (!method.equals("POST") || !path.matches("/api/(create_client|register|unregister)\\.json")) throw new IllegalArgumentException(path);
        Map<String, String> form = new HashMap<>();
        for (String kv : body.split("&")) {
            String[] a = kv.split("=", 2);
            if (a.length == 2) form.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), URLDecoder.decode(a[1], StandardCharsets.UTF_8));
        }
        if (path.equals("/api/create_client.json")) {
            BigInteger secret = new BigInteger(256, new SecureRandom()), a = new BigInteger(form.get("api_create_client[A]"));
            String id = UUID.randomUUID().toString();
            sharedKeys.put(id, a.modPow(secret, P).toString());
            return obj("id", id, "B", BigInteger.TWO.modPow(secret, P).toString());
        }
        Matcher m = SIGNATURE.matcher(String.valueOf(signature));
        String key = m.find() ? sharedKeys.get(m.group(1)) : null;
        if (key == null || !m.group(2).equals(sha1("POST\n" + path + "\n" + body + "\n" + m.group(3) + "\n" + key))) return null;
        String groups = form.containsKey("cles") ? form.get("cles") : form.get("cle");
        if (path.equals("/api/register.json")) {
            s.pushDevices.add(obj("client", m.group(1), "token", form.get("api_register_token[tkey]"), "app", form.get("api_register_token[app]"),
                    "os", form.get("api_register_token[os]"), "groups", groups));
        } else {
            s.pushDevices.removeIf(d -> d.get("token").getAsString().equals(form.get("api_unregister_token[tkey]"))
                    && (groups == null || groups.equals(d.get("groups").isJsonNull() ? null : d.get("groups").getAsString())));
        }
        return new JsonObject();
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
