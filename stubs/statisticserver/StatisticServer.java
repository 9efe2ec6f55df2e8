/*
 * Stand-in for the statistics server, which can't be had here: a small HTTP server that takes the
 * POSTs of the action upload (/action, JSON text) and of the UU report (/uu, gzipped AES bytes),
 * un-gzips a gzipped body, keeps each request in order (the UU body as Base64), prints it and
 * answers 200. Run it with: java stubs/statisticserver/StatisticServer.java [port]
 */
package statisticserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class StatisticServer {

    public static final int DEFAULT_PORT = 8765;

    /** Each request received, in order: {path, body}. */
    public final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public StatisticServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/action", exchange -> handle(exchange, false));
        server.createContext("/uu", exchange -> handle(exchange, true));
        server.start();
    }

    private void handle(HttpExchange exchange, boolean binary) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] bytes = in.readAllBytes();
        String body = binary ? Base64.getEncoder().encodeToString(bytes) : new String(bytes, StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        requests.add(new String[] {path, body});
        System.out.println("POST " + path + " " + body);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StatisticServer(port);
        System.out.println("Statistics stub server on http://127.0.0.1:" + port + "/action and /uu");
    }
}
