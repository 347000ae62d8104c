// Stand-in for the tracking server, which is not rebuilt here: an HTTP server on 127.0.0.1 at a free
// port. /install answers with a reply computed from the request, /retent answers 200, and every
// request received is kept so that a run can read it.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class TrackingServer {
    public final List<URI> requests = new CopyOnWriteArrayList<>();
    public volatile int days = 7;
    public volatile int status = 200;
    private final HttpServer server;

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/install", exchange -> answer(exchange, installReply(exchange.getRequestURI())));
        server.createContext("/retent", exchange -> answer(exchange, ""));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private String installReply(URI uri) {
        Map<String, String> params = query(uri);
        Map<String, Object> reply = new HashMap<>();
        reply.put("retent", 1);
        reply.put("mv_campid", params.get("mobvista_campuuid"));
        reply.put("mv_time", Long.parseLong(params.get("time")));
        reply.put("mv_tid", UUID.randomUUID().toString());
        reply.put("mv_cb", "cb-" + requests.size());
        reply.put("mv_country", "ZZ");
        reply.put("mv_days", days);
        return new JSONObject(reply).toString();
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        requests.add(exchange.getRequestURI());
        System.out.println("tracking server: " + exchange.getRequestURI() + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
