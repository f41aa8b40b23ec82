// Stand-in for the Sentry server, which can't be had here: on 127.0.0.1 it takes the envelopes
// that the Sentry SDK posts to /api/<project>/envelope/, answers 200, prints each one and keeps it
// for an in-process caller. Run alone as: java stubs/sentry/SentryIngest.java 8999
package sentry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

public final class SentryIngest {

    /** Every envelope received, in order of arrival. */
    public final BlockingQueue<String> envelopes = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public SentryIngest(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST") || !path.matches("/api/[^/]+/envelope/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String envelope = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("envelope for " + path + "\n" + envelope);
        envelopes.add(envelope);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SentryIngest ingest = new SentryIngest(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("listening on 127.0.0.1:" + ingest.port());
    }
}
