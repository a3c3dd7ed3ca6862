// Stand-in for the app's server, which cannot be had: a small HTTP server on this machine only
// (127.0.0.1) that answers every Api class of the app at <server>/<name>.ChDee and serves the
// station pictures under /img/<name>.
//
// Settings (system properties):
//   charge.server.port            port for main(), default 8080 (a first argument overrides; 0 = a free port)
//   charge.server.speed           multiplies the time since a charge started, default 1
//   charge.server.operatorId      operator credentials that get a token, default MA0000CHARGE
//   charge.server.operatorSecret  default 7d3f0c2a9b6e4158 (the app's placeholders get none)
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class ChargeServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer http;
    private static ExecutorService pool;
    private static Store current;

    private ChargeServer() { }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("charge.server.port", "8080"));
        String url = start(port);
        System.out.println("Charge server listening on " + url + " (SMS codes are printed here as [SMS] lines)");
    }

    /** Starts the server with fresh state from stations.json; port 0 takes a free port. Returns the base URL. */
    public static synchronized String start(int port) throws IOException {
        stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Store store = Store.load(Double.parseDouble(System.getProperty("charge.server.speed", "1")));
        Endpoints endpoints = new Endpoints(store,
                System.getProperty("charge.server.operatorId", "MA0000CHARGE"),
                System.getProperty("charge.server.operatorSecret", "7d3f0c2a9b6e4158"));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, endpoints, store);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
        http = server;
        current = store;
        return url;
    }

    /** The code last sent to the phone by the SMS gateway and not used yet, or null; for in-process callers. */
    public static synchronized String lastCode(String phone) {
        if (current == null) return null;
        synchronized (current) {
            Store.Sms sms = current.sms.get(phone);
            return sms == null ? null : sms.code;
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    private static void handle(HttpExchange exchange, Endpoints endpoints, Store store) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            String name = path.substring(5);
            InputStream in = ChargeServer.class.getResourceAsStream("/img/" + name);
            if (in == null) {
                send(exchange, 404, "text/plain", "not found");
            } else {
                try (in) {
                    send(exchange, 200, "image/png", in.readAllBytes());
                }
            }
            return;
        }
        Function<JsonObject, Object> endpoint = endpoints.routes.get(path);
        if (endpoint == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        Object answer;
        synchronized (store) {
            answer = endpoint.apply(request);
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer));
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] b ? b : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
