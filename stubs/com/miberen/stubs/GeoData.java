/*
 * Answers place searches, reverse lookups, heights and distances from two local files, each read
 * once on first use and then cached, so it knows only the places and grid heights listed there,
 * unlike a live geocoding or elevation service.
 */
package com.miberen.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in data shared by the geocoding, elevation and routing stand-ins: the place list
 * (stubs/data/places.csv), the height grid (stubs/data/terrain.txt), distances, the polyline
 * encoding of the routing service and JSON/XML text quoting.
 */
final class GeoData {

    /** One row of the place list. */
    static final class Place {
        String name, cls, type, road, suburb, city, county, country;
        double lat, lon;
    }

    private static List<Place> places;
    private static double south, west, step;
    private static double[][] heights;

    private GeoData() {
    }

    private static List<String> rows(String file) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "data", file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line);
            }
        }
        return rows;
    }

    static synchronized List<Place> places() throws IOException {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            for (String row : rows("places.csv")) {
                String[] f = row.split(";", -1);
                Place p = new Place();
                p.name = f[0];
                p.lat = Double.parseDouble(f[1]);
                p.lon = Double.parseDouble(f[2]);
                p.cls = f[3];
                p.type = f[4];
                p.road = f[5];
                p.suburb = f[6];
                p.city = f[7];
                p.county = f[8];
                p.country = f[9];
                list.add(p);
            }
            places = list;
        }
        return places;
    }

    /** Places whose name or city contains the query, ignoring case. */
    static List<Place> find(String query) throws IOException {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place p : places()) {
            if (!q.isEmpty() && (p.name.toLowerCase(Locale.ROOT).contains(q) || p.city.toLowerCase(Locale.ROOT).equals(q))) {
                found.add(p);
            }
        }
        return found;
    }

    static Place nearest(double lat, double lon) throws IOException {
        Place best = null;
        for (Place p : places()) {
            if (best == null || distance(lat, lon, p.lat, p.lon) < distance(lat, lon, best.lat, best.lon)) {
                best = p;
            }
        }
        return best;
    }

    static String displayName(Place p) {
        StringBuilder sb = new StringBuilder(p.name);
        for (String part : new String[]{p.road, p.suburb, p.city, p.county, p.country}) {
            if (!part.isEmpty() && !part.equals(p.name)) {
                sb.append(", ").append(part);
            }
        }
        return sb.toString();
    }

    /** Height in metres, bilinear between the grid nodes; 0 (sea level) outside the grid. */
    static synchronized double heightAt(double lat, double lon) throws IOException {
        if (heights == null) {
            List<String> rows = rows("terrain.txt");
            String[] head = rows.get(0).trim().split("\\s+");
            south = Double.parseDouble(head[0]);
            west = Double.parseDouble(head[1]);
            step = Double.parseDouble(head[2]);
            double[][] grid = new double[Integer.parseInt(head[3])][Integer.parseInt(head[4])];
            for (int r = 0; r < grid.length; r++) {
                String[] v = rows.get(r + 1).trim().split("\\s+");
                for (int c = 0; c < grid[r].length; c++) {
                    grid[r][c] = Double.parseDouble(v[c]);
                }
            }
            heights = grid;
        }
        double y = (lat - south) / step;
        double x = (lon - west) / step;
        // Any point off the grid, land or sea, reads as 0 metres rather than its true ground
        // height.
        if (y < 0 || x < 0 || y > heights.length - 1 || x > heights[0].length - 1) {
            return 0;
        }
        int r = Math.min((int) y, heights.length - 2);
        int c = Math.min((int) x, heights[0].length - 2);
        double fy = y - r, fx = x - c;
        return heights[r][c] * (1 - fx) * (1 - fy) + heights[r][c + 1] * fx * (1 - fy)
                + heights[r + 1][c] * (1 - fx) * fy + heights[r + 1][c + 1] * fx * fy;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Appends one value of the polyline format (scaled integer delta, 5-bit groups). */
    static void encode(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String num(double d) {
        return String.format(Locale.ROOT, "%.6f", d);
    }
}
