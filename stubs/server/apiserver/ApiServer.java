/*
 * Stand-in for the app's API server: a small working replacement, JDK only, listening on
 * 127.0.0.1. "signup" makes a new 32-character username and remembers it; "login" of a username
 * it made answers the VPN server's address and the app's settings; anything else is an ERROR.
 *
 * On its own: java stubs/server/apiserver/ApiServer.java [port] [vpn-ip]
 * (defaults 8377, the port of the app's api_url, and 127.0.0.1).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    private final int port;
    private final String vpnIp;
    private HttpServer server;
    private final String url;
    private final Set<String> usernames = ConcurrentHashMap.newKeySet();

    public ApiServer(int port, String vpnIp) {
        this.port = port;
        this.vpnIp = vpnIp;
        url = "http://127.0.0.1:" + port + "/";
    }

    /** Starts listening; after a stop it starts again and still knows the usernames it made. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }

        byte[] body = answer(form.get("action"), form.get("username")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String action, String username) {
        if ("signup".equals(action)) {
            String created = UUID.randomUUID().toString().replace("-", "");
            usernames.add(created);
            return "{\"status\":\"OK\",\"info\":{\"username\":\"" + created + "\"}}";
        }
        if ("login".equals(action) && username != null && usernames.contains(username)) {
            return "{\"status\":\"OK\",\"info\":{\"ip\":\"" + vpnIp + "\",\"group\":\"free\",\"mi\":\"60\",\"timeout\":\"3600\","
                    + "\"data\":{\"shareProb\":\"5\",\"rateProb\":\"5\"},\"url0\":\"" + url + "\"}}";
        }
        return "{\"status\":\"ERROR\"}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8377;
        ApiServer apiServer = new ApiServer(port, args.length > 1 ? args[1] : "127.0.0.1");
        apiServer.start();
        System.out.println("API server stand-in at " + apiServer.url);
    }
}
