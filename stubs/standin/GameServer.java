// Stand-in for the game server behind com.obvelix.three.net.ApiService (not to be had here): a
// plain HTTP server on localhost:18082. The update check answers the version, url and is_force held
// in its fields; email and visitor login, register, failed-payment reports and the purchase check
// are answered from what the requests send and what earlier requests stored.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    public static final int PORT = 18082;
    public static volatile int version = 1;
    public static volatile int isForce = 0;
    public static volatile String url = "http://localhost:" + PORT + "/calteria.apk";
    /** email to MD5 password */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    public static final Set<String> banned = ConcurrentHashMap.newKeySet();
    /** order_sn to the state of the last payError for it */
    public static final Map<String, String> payErrors = new ConcurrentHashMap<>();
    private static final Set<String> checkedPurchases = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger visitors = new AtomicInteger();
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) return;
        server = Loopback.start(PORT, GameServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = Loopback.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject answer = answer(exchange.getRequestURI().getPath(), p);
        Loopback.json(exchange, answer.has("status") ? 200 : 404, answer);
    }

    private static JsonObject answer(String path, Map<String, String> p) {
        JsonObject o = new JsonObject();
        JsonObject data = new JsonObject();
        switch (path) {
            case "/game/upgrade":
                data.addProperty("version", version);
                data.addProperty("url", url);
                data.addProperty("is_force", isForce);
                return status(o, 200, "ok", data);
            case "/user/login":
                String account = p.get("account");
                int isRegister = 0;
                if ("4".equals(p.get("account_type"))) {
                    account = "visitor" + visitors.incrementAndGet();
                    isRegister = 1;
                } else if (!p.get("password").equals(accounts.get(account))) {
                    return status(o, 2, "wrong account or password", null);
                } else if (banned.contains(account)) {
                    return status(o, 402, "account banned", null);
                }
                o.addProperty("token", UUID.randomUUID().toString());
                o.addProperty("account", account);
                o.addProperty("is_register", isRegister);
                return status(o, 200, "ok", null);
            case "/user/register":
                if (accounts.putIfAbsent(p.get("email"), p.get("password")) != null)
                    return status(o, 2, "email taken", null);
                return status(o, 200, "ok", null);
            case "/pay/error":
                payErrors.put(p.get("order_sn"), p.get("state"));
                return status(o, 200, "ok", null);
            case "/pay/check":
                if (!checkedPurchases.add(p.get("purchase_token")))
                    return status(o, 2, "purchase already used", null);
                for (String key : new String[]{"order_sn", "sku_id", "price_amount_micros", "price_currency_code", "purchase_time"})
                    data.addProperty(key, p.get(key));
                data.addProperty("purchase_state", "1");
                return status(o, 200, "ok", data);
            default:
                return o;
        }
    }

    private static JsonObject status(JsonObject o, int status, String msg, JsonObject data) {
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }
}
