package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the routing server (GraphHopper-style JSON): the route runs straight from each
 * requested point= to the next, sampled about every 250 m, with heights from stubs/data/terrain.txt,
 * the travel time from the vehicle's speed (foot, bike, mtb), one instruction per leg and an
 * arrival instruction. Fewer than two points or an unknown vehicle give HTTP 400.
 */
public class RoutingStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        List<double[]> via = new ArrayList<>();
        String vehicle = "foot";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("point")) {
                String[] ll = value.split(",");
                via.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
            } else if (kv[0].equals("vehicle")) {
                vehicle = value;
            }
        }
        double kmh = vehicle.equals("foot") ? 5 : vehicle.equals("bike") ? 15 : vehicle.equals("mtb") ? 12 : 0;
        if (via.size() < 2 || kmh == 0) {
            String msg = via.size() < 2 ? "At least 2 points have to be specified" : "Vehicle not supported: " + vehicle;
            StandInServer.send(exchange, 400, "application/json", ("{\"message\":" + GeoData.quote(msg) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }

        List<double[]> points = new ArrayList<>();
        StringBuilder instructions = new StringBuilder();
        double total = 0;
        for (int leg = 0; leg < via.size() - 1; leg++) {
            double[] a = via.get(leg), b = via.get(leg + 1);
            double length = GeoData.distance(a[0], a[1], b[0], b[1]);
            int steps = Math.max(1, (int) Math.ceil(length / 250));
            int first = points.isEmpty() ? 0 : points.size() - 1;
            for (int s = points.isEmpty() ? 0 : 1; s <= steps; s++) {
                double f = (double) s / steps;
                double lat = a[0] + (b[0] - a[0]) * f, lon = a[1] + (b[1] - a[1]) * f;
                points.add(new double[]{lat, lon, GeoData.heightAt(lat, lon)});
            }
            boolean last = leg == via.size() - 2;
            // Via points get sign 0 and a Continue text, whereas GraphHopper marks each reached
            // via point with an instruction of its own, sign 5.
            instruction(instructions, last ? "Continue to destination" : "Continue to via point " + (leg + 1), 0,
                    first, points.size() - 1, length, kmh);
            total += length;
        }
        instruction(instructions, "Arrive at destination", 4, points.size() - 1, points.size() - 1, 0, kmh);

        double ascend = 0, descend = 0, south = 90, north = -90, west = 180, east = -180;
        StringBuilder poly = new StringBuilder();
        long pLat = 0, pLon = 0, pEle = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (i > 0) {
                double d = p[2] - points.get(i - 1)[2];
                ascend += Math.max(0, d);
                descend += Math.max(0, -d);
            }
            south = Math.min(south, p[0]);
            north = Math.max(north, p[0]);
            west = Math.min(west, p[1]);
            east = Math.max(east, p[1]);
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5), ele = Math.round(p[2] * 100);
            GeoData.encode(poly, lat - pLat);
            GeoData.encode(poly, lon - pLon);
            // Every point is encoded with a third value, its height times 100, and no request
            // parameter turns this off; GraphHopper adds elevation only when the request has
            // elevation=true and otherwise encodes two values per point.
            GeoData.encode(poly, ele - pEle);
            pLat = lat;
            pLon = lon;
            pEle = ele;
        }
        String json = "{\"paths\":[{\"distance\":" + GeoData.num(total) + ",\"time\":" + millis(total, kmh)
                + ",\"ascend\":" + GeoData.num(ascend) + ",\"descend\":" + GeoData.num(descend)
                + ",\"points_encoded\":true,\"bbox\":[" + GeoData.num(west) + "," + GeoData.num(south) + "," + GeoData.num(east) + ","
                + GeoData.num(north) + "],\"points\":" + GeoData.quote(poly.toString()) + ",\"instructions\":[" + instructions + "]}]}";
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static long millis(double metres, double kmh) {
        return Math.round(metres / (kmh / 3.6) * 1000);
    }

    private static void instruction(StringBuilder sb, String text, int sign, int from, int to, double metres, double kmh) {
        sb.append(sb.length() > 0 ? "," : "").append("{\"text\":").append(GeoData.quote(text)).append(",\"sign\":").append(sign)
                .append(",\"interval\":[").append(from).append(',').append(to).append("],\"distance\":").append(GeoData.num(metres))
                .append(",\"time\":").append(millis(metres, kmh)).append('}');
    }
}
