/*
 * Answers GetMap with a PNG of the BBOX at WIDTH x HEIGHT, each pixel coloured by its place,
 * reading the box linear in degrees or in mercator metres.
 */
package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for a WMS map server's GetMap (wms.geodata.example): draws the requested BBOX at the
 * requested WIDTH x HEIGHT. Each pixel gets the colour of the place it shows (see {@link #colorAt}),
 * so an image drawn for the wrong box shows the wrong colours. Geographic boxes (EPSG:4326, CRS:84)
 * are drawn linear in degrees, web mercator boxes (EPSG:3857 and its aliases) linear in metres.
 */
public final class WmsMapStandIn implements HttpHandler {

    public static final String HOST = "wms.geodata.example";
    private static final double HALF_WORLD = 20037508.342789244;

    public static void register() {
        StandInServer.register(HOST, new WmsMapStandIn());
    }

    /** The colour (ARGB) of the place lat/lon: red grows to the east, green to the north. */
    public static int colorAt(double lat, double lon) {
        int r = (int) Math.round((lon + 180) / 360 * 255);
        int g = (int) Math.round((lat + 90) / 180 * 255);
        return 0xFF000000 | (r << 16) | (g << 8) | 0x80;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        q.putAll(StandInServer.query(exchange));
        String crs = q.containsKey("CRS") ? q.get("CRS") : q.get("SRS");
        // A WMS server reports bad requests as a service exception document, while this answers
        // with plain text and status 400.
        if (!"GetMap".equalsIgnoreCase(q.get("REQUEST")) || crs == null || q.get("BBOX") == null) {
            StandInServer.send(exchange, 400, "text/plain", "GetMap needs CRS/SRS and BBOX".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] b = q.get("BBOX").split(",");
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(b[i]);
        }
        crs = crs.replace("%3A", ":").toUpperCase();
        boolean latFirst = crs.equals("EPSG:4326") && "1.3.0".equals(q.get("VERSION"));
        // Any other CRS is drawn as web mercator here, whereas a WMS server rejects a CRS it does
        // not offer.
        boolean mercator = !crs.equals("EPSG:4326") && !crs.equals("CRS:84");
        double minX = latFirst ? box[1] : box[0], minY = latFirst ? box[0] : box[1];
        double maxX = latFirst ? box[3] : box[2], maxY = latFirst ? box[2] : box[3];
        int w = Integer.parseInt(q.getOrDefault("WIDTH", "256"));
        int h = Integer.parseInt(q.getOrDefault("HEIGHT", "256"));

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++) {
            double y = maxY - (j + 0.5) * (maxY - minY) / h;
            double lat = mercator ? Math.toDegrees(Math.atan(Math.sinh(y / HALF_WORLD * Math.PI))) : y;
            for (int i = 0; i < w; i++) {
                double x = minX + (i + 0.5) * (maxX - minX) / w;
                double lon = mercator ? x / HALF_WORLD * 180 : x;
                img.setRGB(i, j, colorAt(lat, lon));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        // LAYERS, STYLES and FORMAT are ignored, so the answer is always PNG.
        StandInServer.send(exchange, 200, "image/png", out.toByteArray());
    }
}
