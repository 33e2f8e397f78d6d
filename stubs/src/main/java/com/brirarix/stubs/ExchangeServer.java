/*
 * Stand-in for the real-time-bidding exchange that the ads SDK asks for bids (its ExchangeAPI:
 * POST merge/{trackingId}, POST auctions/{auctionId}/impression, POST auctions/{auctionId}/won-on-waterfall),
 * served on 127.0.0.1 at a free port. The configuration stand-in names it: real_time_bidding.exchange_host
 * is ExchangeServer.shared().host() ("127.0.0.1:<port>") and real_time_bidding.tls is "false" (plain http).
 *
 * merge: the winner is computed from the request: the providers in providersData less failingProviders
 * (the highest inmobi bidprice, else the first), else the SDK-rendered "generic" bid unless "generic" is
 * failing too: an MRAID ad (banner, interstitial) or a VAST video (rewarded_video) kept in
 * resources/exchange. No winner: 404 {"message": "no bid [auctionID: <id>]"}. A request without
 * publisherId, applicationId or mediaType: 400 {"message": ...}.
 * impression and won-on-waterfall: 204 for a known auction whose impressionPayload matches, else 404.
 * GET media/<file> serves the ad's files (the end card's PNG, the video's MP4), GET track/<event> answers the
 * ad's tracking pixels.
 */
package com.brirarix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExchangeServer {

    private static ExchangeServer shared;

    private final Gson gson = new Gson();
    private final HttpServer server;
    /** Winning bids by auction id. */
    private final Map<String, JsonObject> auctions = new ConcurrentHashMap<>();
    /** Every request body received, in order, prefixed by its path. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ExchangeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A new exchange on a free port. */
    public static ExchangeServer start() throws IOException {
        return new ExchangeServer();
    }

    /** One exchange for the whole run, started on first use (the configuration stand-in names it). */
    public static synchronized ExchangeServer shared() throws IOException {
        if (shared == null) {
            shared = start();
        }
        return shared;
    }

    /** host:port, the form of real_time_bidding.exchange_host. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + host() + "/";
    }

    /** The requests received so far, each as "path body". */
    public List<String> requests() {
        return requests;
    }

    /** The merge request bodies received so far. */
    public List<JsonObject> mergeRequests() {
        List<JsonObject> bodies = new CopyOnWriteArrayList<>();
        for (String request : requests) {
            if (request.startsWith("/merge/")) {
                bodies.add(gson.fromJson(request.substring(request.indexOf(' ') + 1), JsonObject.class));
            }
        }
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + " " + body);
            String[] parts = path.substring(1).split("/");
            if (parts.length == 2 && parts[0].equals("merge")) {
                merge(exchange, gson.fromJson(body, JsonObject.class));
            } else if (parts.length == 3 && parts[0].equals("auctions")
                    && (parts[2].equals("impression") || parts[2].equals("won-on-waterfall"))) {
                JsonObject bid = auctions.get(parts[1]);
                JsonObject notice = gson.fromJson(body, JsonObject.class);
                if (bid != null && notice != null
                        && bid.get("impression_payload").equals(notice.get("impressionPayload"))) {
                    send(exchange, 204, null);
                } else {
                    send(exchange, 404, message("unknown auction " + parts[1]));
                }
            } else if (parts.length == 2 && parts[0].equals("media") && parts[1].matches(".+\\.(png|mp4)") && resource(parts[1]) != null) {
                try (InputStream file = resource(parts[1])) {
                    exchange.getResponseHeaders().add("Content-Type", parts[1].endsWith(".mp4") ? "video/mp4" : "image/png");
                    send(exchange, 200, file.readAllBytes());
                }
            } else if (parts[0].equals("track")) {
                send(exchange, 204, null);
            } else {
                send(exchange, 404, message("unknown path " + path));
            }
        }
    }

    private void merge(HttpExchange exchange, JsonObject request) throws IOException {
        for (String required : new String[] {"publisherId", "applicationId", "mediaType"}) {
            if (request == null || !request.has(required) || request.get(required).getAsString().isBlank()) {
                send(exchange, 400, message("invalid request: " + required + " is required"));
                return;
            }
        }
        String auctionId = UUID.randomUUID().toString();
        Set<String> failing = new HashSet<>();
        if (request.has("failingProviders")) {
            request.getAsJsonArray("failingProviders").forEach(provider -> failing.add(provider.getAsString()));
        }

        JsonObject winner = null;
        double best = -1;
        JsonArray providersData = request.has("providersData") ? request.getAsJsonArray("providersData") : new JsonArray();
        for (JsonElement element : providersData) {
            String providerId = element.getAsJsonObject().get("providerId").getAsString();
            JsonElement data = element.getAsJsonObject().get(providerId);
            double price = data != null && data.isJsonObject() && data.getAsJsonObject().has("bidprice")
                    ? data.getAsJsonObject().get("bidprice").getAsDouble() : 0;
            if (!failing.contains(providerId) && (winner == null || price > best)) {
                winner = bid(auctionId, providerId, "DEDICATED_RENDERER", "adm", providerId + ":" + auctionId);
                best = price;
            }
        }
        if (winner == null && !failing.contains("generic")) {
            boolean video = request.get("mediaType").getAsString().equals("rewarded_video");
            String file = video ? "vast.xml" : "mraid.html";
            String content;
            try (InputStream in = resource(file)) {
                content = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{BASE}}", baseUrl());
            }
            winner = bid(auctionId, "generic", "GENERIC_RENDERER", video ? "vast" : "mraid", content);
        }
        if (winner == null) {
            send(exchange, 404, message("no bid [auctionID: " + auctionId + "]"));
            return;
        }
        auctions.put(auctionId, winner);
        JsonObject realTimeBidding = new JsonObject();
        realTimeBidding.addProperty("id", auctionId);
        realTimeBidding.add("winning_bid", winner);
        JsonObject response = new JsonObject();
        response.addProperty("waterfall_merge_position", 0);
        response.add("real_time_bidding", realTimeBidding);
        send(exchange, 200, gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject bid(String auctionId, String providerId, String renderer, String type, String content) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("content", content);
        JsonObject bid = new JsonObject();
        bid.addProperty("id", UUID.randomUUID().toString());
        bid.addProperty("provider_id", providerId);
        bid.add("payload", payload);
        bid.addProperty("impression_payload", providerId + "|" + auctionId);
        bid.addProperty("keywords", "");
        bid.addProperty("renderer_type", renderer);
        // "": the SDK uses its configured auction_expiration_in_milliseconds.
        bid.addProperty("ttl_in_milliseconds", "");
        return bid;
    }

    private static InputStream resource(String name) {
        return name.contains("..") ? null : ExchangeServer.class.getResourceAsStream("/exchange/" + name);
    }

    private byte[] message(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        return gson.toJson(error).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
