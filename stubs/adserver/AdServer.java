package adserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad server (an ad service, not rebuilt): Java's HTTP server on a free loopback
 * port, knowing the media and units of adserver.json. It answers init only for a known media id
 * with its secret (with the media's settings), a unit's status for a known unit, a rewarded video
 * for a user, and takes events. It keeps every request it receives, /proxy prefix included:
 * method, path, query parameters and JSON body.
 */
public class AdServer {
    private final List<JsonObject> received = new ArrayList<>();
    private final JsonObject data;
    private final HttpServer server;
    private int videosServed;

    public AdServer() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                AdServer.class.getResourceAsStream("adserver.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The requests received on a path (its /proxy prefix dropped), oldest first.
     */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : received) {
            if (request.get("path").getAsString().replaceFirst("^/proxy", "").equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject query = new JsonObject();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.addProperty(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        JsonObject request = new JsonObject();
        request.addProperty("method", exchange.getRequestMethod());
        request.addProperty("path", exchange.getRequestURI().getPath());
        request.add("query", query);
        request.add("body", body);
        synchronized (this) {
            received.add(request);
        }

        int status = 200;
        JsonElement answer;
        switch (exchange.getRequestURI().getPath().replaceFirst("^/proxy", "")) {
            case "/init":
                JsonObject media = data.getAsJsonObject("media").getAsJsonObject(body.get("mediaId").getAsString());
                answer = media != null && media.get("secret").equals(body.get("secret")) ? media.get("settings") : null;
                break;
            case "/unit/video":
                answer = data.getAsJsonObject("videoUnits").get(query.get("appToken").getAsString());
                break;
            case "/unit/offerwall":
                answer = data.getAsJsonObject("offerwallUnits").get(query.get("unitId").getAsString());
                break;
            case "/rewardedVideo":
                JsonObject video = new JsonObject();
                video.addProperty("adId", ++videosServed);
                video.add("userId", query.get("userId"));
                answer = video;
                break;
            case "/event":
                answer = new JsonObject();
                break;
            default:
                answer = null;
                status = 404;
        }
        if (answer == null) {
            status = status == 200 ? 400 : status;
            JsonObject error = new JsonObject();
            error.addProperty("error", status == 404 ? "no such path" : "unknown media, secret or unit");
            answer = error;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream responseBody = exchange.getResponseBody();
        responseBody.write(out);
        responseBody.close();
    }
}
