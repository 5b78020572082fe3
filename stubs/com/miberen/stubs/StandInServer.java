package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside servers that these machines can't reach (tile, search, elevation,
 * routing, WMS/WMTS servers). One HTTP server on 127.0.0.1 at port 80; the app keeps its URLs and
 * a run points their host names at this machine with -Djdk.net.hosts.file=stubs/hosts.
 * Each stand-in registers a handler for the host name it serves; answers are computed from the
 * request, never canned.
 */
public final class StandInServer {

    /**
     * Test sandboxes load this class once per class loader (e.g. one per graphics mode), so the
     * handlers and the one server on port 80 are kept once per JVM, in the system properties.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> handlers = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("com.miberen.stubs.handlers", k -> new ConcurrentHashMap<String, HttpHandler>());

    private StandInServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static void start() throws IOException {
        synchronized (handlers) {
            if (System.getProperties().get("com.miberen.stubs.server") != null) {
                return;
            }
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
            server.createContext("/", StandInServer::dispatch);
            server.start();
            System.getProperties().put("com.miberen.stubs.server", server);
        }
    }

    /** Serves every request whose Host header names the given host with the given handler. */
    public static void register(String host, HttpHandler handler) {
        handlers.put(host.toLowerCase(), handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        HttpHandler handler = handlers.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The decoded query parameters of a request. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new java.util.LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(java.net.URLDecoder.decode(key, StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
