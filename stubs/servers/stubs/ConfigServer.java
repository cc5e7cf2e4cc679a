// Stand-in for the app's config server: a small in-process HTTP server that answers the config
// page (snd/neindia/index.7.php) with the entries its starter gives it, and the languages page
// (snd/languages/index.php?hl=..) with the entries given for that hl, as "key==value;" text.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigServer {
    public final Map<String, String> config = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> languages = new HashMap<>();
    private final HttpServer server;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snd/neindia/index.7.php", exchange -> answer(exchange, config));
        server.createContext("/snd/languages/index.php", exchange -> {
            String hl = exchange.getRequestURI().getQuery().replaceAll(".*\\bhl=([^&]*).*", "$1");
            answer(exchange, languages.getOrDefault(hl, Map.of()));
        });
        server.start();
    }

    /** The address the app's saved setting "IP" takes: 127.0.0.1:port. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Map<String, String> entries) throws IOException {
        StringBuilder text = new StringBuilder();
        entries.forEach((key, value) -> text.append(key).append("==").append(value).append(';'));
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
