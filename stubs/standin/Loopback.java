// Part of the stand-in servers (AuthApiServer, GameServer): the HTTP plumbing they share.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Loopback {
    private Loopback() {
    }

    /** Serves handler on localhost:port; null when an earlier start (another class loader) holds the port. */
    static HttpServer start(int port, HttpHandler handler) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            // A pair with no "=" is dropped here, whereas the URL standard's form parsing keeps it
            // as a name with an empty value.
            if (kv.length == 2)
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }

    static void json(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
