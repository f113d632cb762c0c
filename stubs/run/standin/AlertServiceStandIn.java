// Stand-in for the RealSafe alert service (a server), HTTP on loopback. Its verify endpoint always
// refuses the bearer token: the subscription and expiry check of activation stays in force. Its SOS
// endpoint keeps each JSON alert it is posted and confirms it with status "ok", or answers 500
// while failSos is set.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlertServiceStandIn implements AutoCloseable {
    /** Every SOS alert posted, in order, with the bearer token it came with. */
    public final List<JSONObject> alerts = new CopyOnWriteArrayList<>();
    /** While set, the SOS endpoint answers 500 and keeps nothing. */
    public volatile boolean failSos;
    private HttpServer server;

    /** Listens on an ephemeral loopback port. */
    public AlertServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/verify", this::verify);
        server.createContext("/v2/sos", this::sos);
        server.start();
        return this;
    }

    private String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String verifyUrl() {
        return base() + "/v2/verify";
    }

    public String sosUrl() {
        return base() + "/v2/sos";
    }

    /** Points the system properties that TokenVerifier and SosSender read at this server. */
    public AlertServiceStandIn install() {
        System.setProperty("realsafe.verifyUrl", verifyUrl());
        System.setProperty("realsafe.sosUrl", sosUrl());
        return this;
    }

    /** The subscription of any token is refused: status "refused", expired as of now. */
    private void verify(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            JSONObject reply = new JSONObject()
                    .put("user_id", "")
                    .put("expires", sdf.format(new Date()))
                    .put("options", new JSONArray())
                    .put("territories", new JSONArray())
                    .put("status", "refused");
            answer(exchange, 200, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void sos(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (failSos || !"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 500, "");
            return;
        }
        try {
            JSONObject alert = new JSONObject(body);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            alert.put("token", authorization == null ? null : authorization.replaceFirst("^Bearer ", ""));
            alerts.add(alert);
            answer(exchange, 200, new JSONObject().put("status", "ok").put("message", "alert " + alerts.size() + " received").toString());
        } catch (JSONException e) {
            answer(exchange, 400, "");
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override public void close() {
        if (server != null) server.stop(0);
    }
}
