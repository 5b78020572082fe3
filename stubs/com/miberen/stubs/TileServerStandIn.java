/*
 * Answers a path ending in z/x/y with a 256 px PNG coloured from z/x/y and labelled with it, or
 * 404 when the path or tile is off the grid.
 */
package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online tile servers (OpenStreetMap, the TopoWebb fallback server maps8.example
 * and the like), served by StandInServer.
 * A tile path ending in z/x/y (with or without an image extension) is answered with a 256 px PNG
 * drawn for that tile: a colour computed from z/x/y, with the numbers written on it. A tile
 * outside the grid of its zoom level gets 404.
 */
public final class TileServerStandIn implements HttpHandler {

    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?$");

    /** Registers the stand-in for the given tile hosts. */
    public static void register(String... hosts) {
        for (String host : hosts) {
            StandInServer.register(host, new TileServerStandIn());
        }
    }

    /** The colour (ARGB) of the tile z/x/y. */
    public static int tileColor(int z, int x, int y) {
        int r = (x * 67 + z * 31) & 0xFF;
        int g = (y * 89 + z * 17) & 0xFF;
        int b = (x * 13 + y * 7 + z * 101) & 0xFF;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            StandInServer.send(exchange, 404, "text/plain", "not a tile path".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int z = Integer.parseInt(m.group(1));
        int x = Integer.parseInt(m.group(2));
        int y = Integer.parseInt(m.group(3));
        if (z > 22 || x >= (1 << z) || y >= (1 << z)) {
            StandInServer.send(exchange, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike a real tile server, it always sends a PNG with no map content, even when the path
        // names another image extension.
        StandInServer.send(exchange, 200, "image/png", drawTile(z, x, y));
    }

    static byte[] drawTile(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(tileColor(z, x, y)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(z + "/" + x + "/" + y, 80, 136);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
