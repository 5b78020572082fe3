package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Maps web services (maps.google.com): /maps/api/geocode/json finds the
 * places of stubs/data/places.csv matching address, /maps/api/elevation/json answers the heights
 * of stubs/data/terrain.txt for locations given as "lat,lon|...".
 */
public class GoogleMapsStandIn implements HttpHandler {

    public static final String HOST = "maps.google.com";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        StringBuilder sb = new StringBuilder("{\"results\":[");
        String status;
        // No key parameter is read here, so any request with address or locations gets results;
        // the real Geocoding and Elevation APIs need an API key and answer REQUEST_DENIED without
        // one.
        if (path.equals("/maps/api/geocode/json") && q.containsKey("address")) {
            List<GeoData.Place> found = GeoData.find(q.get("address"));
            for (GeoData.Place p : found) {
                // Each result carries only formatted_address and geometry.location, while the real
                // geocoder also sends address_components, place_id and types.
                sb.append(sb.length() > 12 ? "," : "").append("{\"formatted_address\":").append(GeoData.quote(GeoData.displayName(p)))
                        .append(",\"geometry\":{\"location\":{\"lat\":").append(GeoData.num(p.lat))
                        .append(",\"lng\":").append(GeoData.num(p.lon)).append("}}}");
            }
            status = found.isEmpty() ? "ZERO_RESULTS" : "OK";
        } else if (path.equals("/maps/api/elevation/json") && q.containsKey("locations")) {
            List<double[]> points = locations(q.get("locations"));
            status = points == null ? "INVALID_REQUEST" : "OK";
            for (int i = 0; points != null && i < points.size(); i++) {
                double[] p = points.get(i);
                sb.append(i > 0 ? "," : "").append("{\"elevation\":").append(GeoData.num(GeoData.heightAt(p[0], p[1])))
                        .append(",\"location\":{\"lat\":").append(GeoData.num(p[0])).append(",\"lng\":").append(GeoData.num(p[1]))
                        .append("},\"resolution\":2000.0}");
            }
        } else {
            status = "INVALID_REQUEST";
        }
        sb.append("],\"status\":\"").append(status).append("\"}");
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The requested points, or null if one of them is not a valid latitude/longitude. */
    private static List<double[]> locations(String value) {
        List<double[]> points;
        try {
            points = new ArrayList<>();
            for (String pair : value.split("\\|")) {
                String[] ll = pair.split(",");
                points.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
            }
        } catch (RuntimeException e) {
            return null;
        }
        for (double[] p : points) {
            if (Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180) {
                return null;
            }
        }
        return points.isEmpty() ? null : points;
    }
}
