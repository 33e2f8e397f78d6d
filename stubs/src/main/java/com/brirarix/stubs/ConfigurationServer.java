/*
 * Stand-in for the ads configuration server that the SDK asks for its configuration at start and
 * on reload (its ConfigurationAPI: GET configuration?application_id=...&...&tags=...), served on
 * 127.0.0.1 at a free port; the host points the SDK at it with the manifest meta-data
 * com.brirarix.libs.ads.configurationServerUrl = baseUrl().
 *
 * It answers the configuration kept in resources/configuration/configuration.json when
 * application_id is the one that file names (applicationId()), with real_time_bidding.exchange_host
 * set to the exchange host it was started with (shared(): the shared stand-in exchange). Any other
 * application id: 404 {"message": "unknown application_id <id>"}; none: 400; other paths: 404.
 * A test may make it answer 503 {"message": ...} (setUnavailable) to stand for a server failure.
 */
package com.brirarix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigurationServer {

    private static ConfigurationServer shared;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String configuration;
    private final String applicationId;
    /** The query parameters of each request received, in order (repeated names keep every value). */
    private final List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<>();
    private volatile boolean unavailable;

    private ConfigurationServer(String exchangeHost) throws IOException {
        try (InputStream in = ConfigurationServer.class.getResourceAsStream("/configuration/configuration.json")) {
            configuration = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{EXCHANGE_HOST}}", exchangeHost);
        }
        applicationId = gson.fromJson(configuration, JsonObject.class).get("application_id").getAsString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A new configuration server on a free port whose configuration names the given exchange host:port. */
    public static ConfigurationServer start(String exchangeHost) throws IOException {
        return new ConfigurationServer(exchangeHost);
    }

    /** One configuration server for the whole run, naming the shared stand-in exchange. */
    public static synchronized ConfigurationServer shared() throws IOException {
        if (shared == null) {
            shared = start(ExchangeServer.shared().host());
        }
        return shared;
    }

    /** The application id the served configuration belongs to. */
    public String applicationId() {
        return applicationId;
    }

    /** The value for the SDK's configuration server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Map<String, List<String>>> requests() {
        return requests;
    }

    /** While set, every request is answered 503. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
            requests.add(query);
            List<String> ids = query.get("application_id");
            String id = ids == null ? null : ids.get(0);
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/configuration")) {
                send(exchange, 404, message("unknown path " + exchange.getRequestURI().getPath()));
            } else if (unavailable) {
                send(exchange, 503, message("service unavailable"));
            } else if (id == null || id.isBlank()) {
                send(exchange, 400, message("application_id is required"));
            } else if (!id.equals(applicationId)) {
                send(exchange, 404, message("unknown application_id " + id));
            } else {
                send(exchange, 200, configuration.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, List<String>> parse(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return query;
    }

    private byte[] message(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        return gson.toJson(error).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
