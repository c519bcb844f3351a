/*
 * Stand-in for the servers this project talks to, which are not part of it: the game's payment
 * gateway (POST /payment/invoice, /payment/consume, /payment/purchase) and RudderStack's data plane
 * (POST /v1/batch). It listens on 127.0.0.1 on a free port, prints every request and keeps it for
 * the caller to read. The gateway answers the posted JSON object with "status":"SUCCESS" added when
 * its product_id is present and not blank, else {"status":"FAIL"}; the data plane answers 200.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private static final Set<String> PAYMENT_PATHS = Set.of("/payment/invoice", "/payment/consume", "/payment/purchase");

    /** One request as the server got it. */
    public static class Request {
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return "POST " + path + " PlayerToken=" + headers.getFirst("PlayerToken")
                    + " ApplicationId=" + headers.getFirst("ApplicationId")
                    + " Authorization=" + headers.getFirst("Authorization") + " " + body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(path, exchange.getRequestHeaders(),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        System.out.println("[server] " + request);

        int status = 200;
        String answer = "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (PAYMENT_PATHS.contains(path)) {
            answer = payment(request.body);
        } else if (!"/v1/batch".equals(path)) {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String payment(String body) {
        try {
            JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
            JsonElement productId = posted.get("product_id");
            if (productId != null && !productId.isJsonNull() && !productId.getAsString().isBlank()) {
                posted.addProperty("status", "SUCCESS");
                return posted.toString();
            }
        } catch (RuntimeException e) {
            System.out.println("[server] unreadable body: " + e.getMessage());
        }
        return "{\"status\":\"FAIL\"}";
    }
}
