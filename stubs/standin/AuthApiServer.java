// Stand-in for the Calteria sign-in and payment API server behind com.calteria.auth.api.ApiService
// (not to be had here): a plain HTTP server on localhost:18081. It gives a JWT for the access key,
// lists the "calteria" whitelabel (URLs pointing back here, min_version from minVersion), signs the
// browser's user in (the seeded account; a new one when force_registration=true) with a code bound
// to the PKCE challenge, hands out and refreshes tokens, and serves profile, web logout, register,
// quest (sum of the data points sent), data points and payments (which reduce the balance).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthApiServer {
    public static final int PORT = 18081;
    public static final String BASE = "http://localhost:" + PORT;
    public static final String ACCESS_KEY = "calteria-dev-access-key";
    public static volatile String minVersion = "1.0";
    private static final byte[] SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    private static final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Integer> payments = new ConcurrentHashMap<>();
    private static HttpServer server;

    static class Account {
        final int id = accounts.size() + 1;
        final String email;
        final String password;
        int balance;
        final Map<String, Integer> points = new LinkedHashMap<>();

        Account(String email, String password, int balance) {
            this.email = email;
            this.password = password;
            this.balance = balance;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("email", email);
            o.addProperty("balance", balance);
            o.addProperty("avatar_url", BASE + "/avatars/" + id + ".png");
            return o;
        }
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        add("ann@calteria.test", "secret", 100);
        server.createContext("/", AuthApiServer::handle);
        server.start();
    }

    public static void main(String[] args) {
        start();
    }

    private static Account add(String email, String password, int balance) {
        Account a = new Account(email, password, balance);
        accounts.put(email, a);
        return a;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String s) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = form(body);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Account me = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        JsonObject o = new JsonObject();
        int status = 200;
        if (path.equals("/oauth/authorize")) {
            Account a = "true".equals(q.get("force_registration"))
                    ? add("user" + (accounts.size() + 1) + "@calteria.test", UUID.randomUUID().toString(), 0)
                    : accounts.get("ann@calteria.test");
            String code = UUID.randomUUID().toString();
            codes.put(code, new Object[]{q.get("code_challenge"), a, q.get("redirect_uri")});
            redirect(ex, q.get("redirect_uri") + "?code=" + code);
            return;
        } else if (path.equals("/logout")) {
            accessTokens.remove(q.get("token"));
            redirect(ex, q.get("redirect_uri") + "?logout=true");
            return;
        } else if (path.equals("/api/v1/jwt")) {
            if (ACCESS_KEY.equals(p.get("access_key"))) {
                String data = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + b64(("{\"sub\":\"" + ACCESS_KEY + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8));
                o.addProperty("token", data + "." + sign(data));
            } else status = 401;
        } else if (path.equals("/api/v1/whitelabels")) {
            int dot = auth.lastIndexOf('.');
            if (dot > 0 && sign(auth.substring(0, dot)).equals(auth.substring(dot + 1))) {
                JsonArray list = new JsonArray();
                list.add(JsonParser.parseString(("{slug:'calteria',name:'Calteria',url:'@',authorize_url:'@/oauth/authorize',"
                        + "token_url:'@/oauth/token',profile_url:'@/api/v1/me',buy_erogold_url:{en:'@/buy'},"
                        + "support_url:{en:'@/support'},tos_url:{en:'@/tos'}}").replace("@", BASE)));
                o.add("whitelabels", list);
                o.addProperty("min_version", minVersion);
            } else status = 401;
        } else if (path.equals("/oauth/token")) {
            Account a = null;
            switch (String.valueOf(p.get("grant_type"))) {
                case "authorization_code":
                    Object[] grant = codes.remove(String.valueOf(p.get("code")));
                    if (grant != null && p.containsKey("code_verifier") && sha256(p.get("code_verifier")).equals(grant[0])
                            && grant[2].equals(p.get("redirect_uri")))
                        a = (Account) grant[1];
                    break;
                case "password":
                    Account u = accounts.get(String.valueOf(p.get("username")));
                    if (u != null && u.password.equals(p.get("password"))) a = u;
                    break;
                case "refresh_token":
                    a = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
                    break;
            }
            if (a == null) {
                status = 400;
                o.addProperty("error", "invalid_grant");
            } else {
                String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                accessTokens.put(access, a);
                refreshTokens.put(refresh, a);
                o.addProperty("access_token", access);
                o.addProperty("token_type", "Bearer");
                o.addProperty("refresh_token", refresh);
                o.addProperty("expires_in", 7200);
            }
        } else if (path.equals("/api/v1/users")) {
            if (accounts.containsKey(String.valueOf(p.get("email"))) || !"true".equals(p.get("check_terms_of_use"))
                    || p.get("password") == null || !p.get("password").equals(p.get("password_confirmation"))) {
                status = 422;
                o.addProperty("error", "invalid registration");
            } else o.add("user", add(p.get("email"), p.get("password"), 0).json());
        } else if (me == null) {
            status = 401;
        } else if (path.equals("/api/v1/me")) {
            o.add("user", me.json());
        } else if (path.equals("/api/v1/quests/current")) {
            JsonArray earned = new JsonArray();
            int total = 0;
            for (Map.Entry<String, Integer> e : me.points.entrySet()) {
                JsonObject point = new JsonObject();
                point.addProperty("name", e.getKey());
                point.addProperty("points", e.getValue());
                earned.add(point);
                total += e.getValue();
            }
            JsonObject score = new JsonObject();
            score.addProperty("total", total);
            score.add("earned_points", earned);
            o.add("user_score", score);
        } else if (path.equals("/api/v1/me/data_point_collection")) {
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data_points")) {
                JsonObject point = e.getAsJsonObject();
                me.points.merge(point.get("name").getAsString(), point.get("value").getAsInt(), Integer::sum);
            }
            o.addProperty("status", "ok");
        } else if (path.equals("/api/v1/payments") && p.containsKey("payment_id")) {
            int amount = Integer.parseInt(p.getOrDefault("amount", "0"));
            if (amount > me.balance || payments.containsKey(p.get("payment_id"))) {
                status = 422;
                o.addProperty("error", "payment refused");
            } else {
                me.balance -= amount;
                payments.put(p.get("payment_id"), amount);
                o.addProperty("status", "ok");
            }
        } else if (path.startsWith("/api/v1/payments/") && payments.containsKey(path.substring(17))) {
            o.addProperty("payment_id", path.substring(17));
            o.addProperty("debit_amount", payments.get(path.substring(17)));
        } else {
            status = 404;
        }
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }
}
