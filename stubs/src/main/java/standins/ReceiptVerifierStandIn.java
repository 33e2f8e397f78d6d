// Stand-in for the receipt verifier server that checks purchases of whitelisted products
// (billing's TfgReceiptVerifierServer posts to it). A JDK HTTP server on 127.0.0.1, on a free
// port; it always refuses the receipt (HTTP 400). Hand address() to the billing settings'
// "receiptVerifierAddress" property.
package standins;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReceiptVerifierStandIn {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private ReceiptVerifierStandIn(HttpServer server) {
        this.server = server;
    }

    public static ReceiptVerifierStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ReceiptVerifierStandIn standIn = new ReceiptVerifierStandIn(server);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            standIn.requests.incrementAndGet();
            byte[] body = "{\"message\":\"receipt refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return standIn;
    }

    /** The URL to post receipts to. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    /** How many receipts were posted. */
    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
