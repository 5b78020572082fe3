package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a plain file server (files.example), served by StandInServer: /data/N.bin is
 * answered with a file of N bytes, byte i being fileByte(N, i). Any other path gets 404.
 */
public final class FileServerStandIn implements HttpHandler {

    public static final String HOST = "files.example";

    private static final Pattern FILE = Pattern.compile("/data/(\\d{1,8})\\.bin");

    /** Byte i of the file of n bytes. */
    public static byte fileByte(int n, int i) {
        return (byte) (i * 31 + n);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = FILE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            StandInServer.send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int n = Integer.parseInt(m.group(1));
        byte[] body = new byte[n];
        for (int i = 0; i < n; i++) {
            body[i] = fileByte(n, i);
        }
        StandInServer.send(exchange, 200, "application/octet-stream", body);
    }
}
