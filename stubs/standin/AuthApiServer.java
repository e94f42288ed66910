// Stand-in for the Calteria sign-in and payment API server behind com.calteria.auth.api.ApiService
// (not to be had here): a plain HTTP server on localhost:18081. The browser's user is the seeded
// account, or a new one with force_registration=true; quests sum the data points sent; payments
// reduce the balance.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthApiServer {
    public static final int PORT = 18081;
    public static final String BASE = "http://localhost:" + PORT;
    public static final String ACCESS_KEY = "calteria-dev-access-key";
    public static volatile String minVersion = "1.0";
    private static final Set<String> jwts = ConcurrentHashMap.newKeySet();
    private static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** email to the summed value of each data point name */
    private static final Map<String, JsonObject> points = new ConcurrentHashMap<>();
    /** code to {code_challenge, user, redirect_uri} */
    private static final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, Integer> payments = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) return;
        server = Loopback.start(PORT, AuthApiServer::handle);
        if (server != null) add("ann@calteria.test", "secret", 100);
    }

    public static void main(String[] args) {
        start();
    }

    private static JsonObject add(String email, String password, int balance) {
        JsonObject u = new JsonObject();
        u.addProperty("id", users.size() + 1);
        u.addProperty("email", email);
        u.addProperty("balance", balance);
        u.addProperty("avatar_url", BASE + "/avatars/" + (users.size() + 1) + ".png");
        users.put(email, u);
        passwords.put(email, password);
        points.put(email, new JsonObject());
        return u;
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(String data) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Loopback.form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = Loopback.form(body);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject me = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        JsonObject o = new JsonObject();
        int status = 200;
        if (path.equals("/oauth/authorize") || path.equals("/logout")) {
            String query;
            if (path.equals("/logout")) {
                accessTokens.remove(q.get("token"));
                query = "?logout=true";
            } else {
                JsonObject u = "true".equals(q.get("force_registration"))
                        ? add("user" + (users.size() + 1) + "@calteria.test", UUID.randomUUID().toString(), 0)
                        : users.get("ann@calteria.test");
                query = "?code=" + UUID.randomUUID();
                codes.put(query.substring(6), new Object[]{q.get("code_challenge"), u, q.get("redirect_uri")});
            }
            // The redirect carries only the code and drops any state parameter from the request,
            // although OAuth 2.0 requires the server to send state back when the client sent one.
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + query);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else if (path.equals("/api/v1/jwt")) {
            if (ACCESS_KEY.equals(p.get("access_key"))) {
                String jwt = b64("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + b64(("{\"sub\":\"" + ACCESS_KEY + "\",\"jti\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
                jwts.add(jwt);
                o.addProperty("token", jwt);
            } else status = 401;
        } else if (path.equals("/api/v1/whitelabels")) {
            if (jwts.contains(auth)) {
                JsonArray list = new JsonArray();
                list.add(JsonParser.parseString(("{slug:'calteria',name:'Calteria',url:'@',authorize_url:'@/oauth/authorize',"
                        + "token_url:'@/oauth/token',profile_url:'@/api/v1/me',buy_erogold_url:{en:'@/buy'},"
                        + "support_url:{en:'@/support'},tos_url:{en:'@/tos'}}").replace("@", BASE)));
                o.add("whitelabels", list);
                o.addProperty("min_version", minVersion);
            } else status = 401;
        } else if (path.equals("/oauth/token")) {
            JsonObject u = null;
            switch (String.valueOf(p.get("grant_type"))) {
                case "authorization_code":
                    Object[] grant = codes.remove(String.valueOf(p.get("code")));
                    // The challenge is stored as sent, and only a verifier whose SHA-256 in
                    // unpadded base64url matches it passes, whatever code_challenge_method says;
                    // under PKCE a plain-method challenge equals the verifier itself, which this
                    // check refuses.
                    if (grant != null && p.containsKey("code_verifier") && sha256(p.get("code_verifier")).equals(grant[0])
                            && grant[2].equals(p.get("redirect_uri")))
                        u = (JsonObject) grant[1];
                    break;
                case "password":
                    u = users.get(String.valueOf(p.get("username")));
                    if (u != null && !passwords.get(p.get("username")).equals(p.get("password"))) u = null;
                    break;
                case "refresh_token":
                    u = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
                    break;
            }
            if (u == null) {
                status = 400;
                // Any other or missing grant_type also ends here as invalid_grant, where OAuth 2.0
                // names unsupported_grant_type for that case.
                o.addProperty("error", "invalid_grant");
            } else {
                String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                accessTokens.put(access, u);
                refreshTokens.put(refresh, u);
                o.addProperty("access_token", access);
                o.addProperty("token_type", "Bearer");
                o.addProperty("refresh_token", refresh);
                // expires_in is a fixed 7200, but nothing here ever times out an access token: it
                // stays valid until /logout removes it or the process ends, unlike OAuth 2.0,
                // where expires_in gives the token's lifetime.
                o.addProperty("expires_in", 7200);
            }
        } else if (path.equals("/api/v1/users")) {
            if (users.containsKey(String.valueOf(p.get("email"))) || !"true".equals(p.get("check_terms_of_use"))
                    || p.get("password") == null || !p.get("password").equals(p.get("password_confirmation"))) {
                status = 422;
                o.addProperty("error", "invalid registration");
            } else o.add("user", add(p.get("email"), p.get("password"), 0));
        } else if (me == null) {
            status = 401;
        } else if (path.equals("/api/v1/me")) {
            o.add("user", me);
        } else if (path.equals("/api/v1/quests/current")) {
            JsonArray earned = new JsonArray();
            int total = 0;
            for (Map.Entry<String, JsonElement> e : points.get(me.get("email").getAsString()).entrySet()) {
                JsonObject point = new JsonObject();
                point.addProperty("name", e.getKey());
                point.add("points", e.getValue());
                earned.add(point);
                total += e.getValue().getAsInt();
            }
            JsonObject score = new JsonObject();
            score.addProperty("total", total);
            score.add("earned_points", earned);
            o.add("user_score", score);
        } else if (path.equals("/api/v1/me/data_point_collection")) {
            JsonObject sums = points.get(me.get("email").getAsString());
            for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data_points")) {
                String name = e.getAsJsonObject().get("name").getAsString();
                int value = e.getAsJsonObject().get("value").getAsInt();
                sums.addProperty(name, value + (sums.has(name) ? sums.get(name).getAsInt() : 0));
            }
            o.addProperty("status", "ok");
        } else if (path.equals("/api/v1/payments") && p.containsKey("payment_id")) {
            int amount = Integer.parseInt(p.getOrDefault("amount", "0"));
            int balance = me.get("balance").getAsInt();
            if (amount > balance || payments.containsKey(p.get("payment_id"))) {
                status = 422;
                o.addProperty("error", "payment refused");
            } else {
                me.addProperty("balance", balance - amount);
                payments.put(p.get("payment_id"), amount);
                o.addProperty("status", "ok");
            }
        } else if (path.startsWith("/api/v1/payments/") && payments.containsKey(path.substring(17))) {
            o.addProperty("payment_id", path.substring(17));
            o.addProperty("debit_amount", payments.get(path.substring(17)));
        } else {
            status = 404;
        }
        Loopback.json(ex, status, o);
    }
}
