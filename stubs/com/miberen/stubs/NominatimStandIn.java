package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the Nominatim geocoder (nominatim.openstreetmap.org): /search finds the places of
 * stubs/data/places.csv whose name contains q, /reverse answers the place nearest to lat/lon, with
 * its address parts when addressdetails=1.
 */
public class NominatimStandIn implements HttpHandler {

    public static final String HOST = "nominatim.openstreetmap.org";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        StringBuilder sb = new StringBuilder();
        if (path.equals("/search") && q.containsKey("q")) {
            sb.append('[');
            for (GeoData.Place p : GeoData.find(q.get("q"))) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                place(sb, p).append('}');
            }
            sb.append(']');
        } else if (path.equals("/reverse") && q.containsKey("lat") && q.containsKey("lon")) {
            GeoData.Place p = GeoData.nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            place(sb, p);
            // Address parts come only when addressdetails=1 is given, whereas real Nominatim's
            // /reverse includes them by default, since addressdetails defaults to 1 there.
            if ("1".equals(q.get("addressdetails"))) {
                sb.append(",\"address\":{");
                String[] keys = {"road", "suburb", "city", "county", "country"};
                String[] values = {p.road, p.suburb, p.city, p.county, p.country};
                boolean first = true;
                for (int i = 0; i < keys.length; i++) {
                    if (!values[i].isEmpty()) {
                        sb.append(first ? "" : ",").append(GeoData.quote(keys[i])).append(':').append(GeoData.quote(values[i]));
                        first = false;
                    }
                }
                sb.append('}');
            }
            sb.append('}');
        } else {
            StandInServer.send(exchange, 400, "application/json",
                    "{\"error\":\"Bad request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StringBuilder place(StringBuilder sb, GeoData.Place p) {
        // Only display_name, lat, lon, class and type are written; real Nominatim results also
        // carry place_id, osm_type, osm_id and boundingbox.
        return sb.append("{\"display_name\":").append(GeoData.quote(GeoData.displayName(p)))
                .append(",\"lat\":\"").append(GeoData.num(p.lat)).append("\",\"lon\":\"").append(GeoData.num(p.lon))
                .append("\",\"class\":").append(GeoData.quote(p.cls)).append(",\"type\":").append(GeoData.quote(p.type));
    }
}
