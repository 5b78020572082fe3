/*
 * Converts point lists to and from the compact polyline text format: each coordinate is scaled to
 * an integer, stored as the difference from the previous point's value, and written as 5-bit
 * chunks shifted into printable characters. Latitude and longitude use a factor of 1E5 and the
 * optional altitude 1E2, and encoder and decoder must agree on withAltitude because the text
 * carries no marker for it. decodeValues reads a plain run of deltas scaled by a chosen power of
 * ten.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.LocationFix;

import java.util.ArrayList;

/**
 * Encodes and decodes points with the polyline algorithm.
 */
public class PolylineCodec {

    private static GeoMath measure = new GeoMath();

    /**
     * The value is doubled and, if negative, bit-inverted, so the lowest bit marks the sign;
     * chunks then go out low bits first, with 0x20 set on all but the last. Example: 17 becomes
     * 34, written as (0x20|2)+63 = 'a' then 1+63 = '@'; -1 becomes -2, inverted to 1, written as
     * '@'.
     */
    private void appendEncodedValue(StringBuilder sb, int x) {
        x = x << 1;
        if (x < 0) {
            x = ~x; // one's complement
        }
        while (x >= 0x20) {
            sb.append((char) ((0x20 | (x & 0x1f)) + 63));
            x = x >> 5;
        }
        sb.append((char) (x + 63));
    }

    public String encode(ArrayList<? extends LocationFix> points) {
        return points.isEmpty() ? "" : encodeWithAltitude(points, false);
    }

    public String encodeWithAltitude(ArrayList<? extends LocationFix> points, boolean withAltitude) {
        StringBuilder sb = new StringBuilder();
        int lastLat = 0;
        int lastLon = 0;
        int lastAltitude = 0;
        int size = points.size();
        for (int i = 0; i < size; i++) {
            LocationFix lfPoint = points.get(i);

            // latitude
            int lat = (int) Math.floor(lfPoint.getLatitude() * 1E5);
            appendEncodedValue(sb, (lat - lastLat));
            lastLat = lat;

            // longitude
            int lon = (int) Math.floor(lfPoint.getLongitude() * 1E5);
            appendEncodedValue(sb, (lon - lastLon));
            lastLon = lon;
            // With withAltitude an altitude is written for every point, as decodePoints reads one
            // for every point. A point without one repeats the previous altitude.
            if (withAltitude) {
                int intAltitude = lfPoint.hasAltitude()
                        ? (int) Math.floor(lfPoint.getAltitude() * 1E2f) : lastAltitude;
                appendEncodedValue(sb, (intAltitude - lastAltitude));
                lastAltitude = intAltitude;
            }
        }
        return sb.toString();
    }

    public ArrayList<Double> decodeValues(String encodedPoints) {
        return decodeValuesWithPrecision(encodedPoints, 1);
    }

    public ArrayList<Double> decodeValuesWithPrecision(String encodedPoints, int decimals) {
        double precision = Math.pow(10d, decimals);

        ArrayList<Double> values = new ArrayList<>();
        // sum persists across values, so each decoded number is the running total of deltas
        // divided by 10^decimals; with the default of 1 decimal, deltas 15 and -5 give 1.5 and
        // 1.0.
        int index = 0, len = encodedPoints.length(), sum = 0;
        int shift = 0;
        while (index < len) {
            // next value
            shift = 0;
            int result = 0;
            while (true) {
                int b = encodedPoints.charAt(index++) - 63;
                int value = b & 0x1f;

                if(shift > 1){
                    value = value << shift;
                }
                shift += 5;
                result |= value;
                if (b < 0x20) {
                    break;
                }
            }
            // Undoes the encoder's sign step: an odd result means a negative value, restored by
            // inverting the halved result.
            int diff = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            sum += diff;
            values.add(sum / precision);

        }

        return values;
    }

    public ArrayList<AGeoPoint> decodePoints(String encodedPoints, boolean withAltitude) {
        ArrayList<AGeoPoint> points = new ArrayList<AGeoPoint>();
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0, alt = 0;
        // Each point takes two or three values in the fixed order latitude, longitude, altitude; a
        // string that ends in the middle of a value makes charAt throw
        // StringIndexOutOfBoundsException.
        while (index < len) {
            // latitude
            int shift = 0;
            int result = 0;
            while (true) {
                int b = encodedPoints.charAt(index++) - 63;
                int value = b & 0x1f;

                if(shift > 1){
                    value = value << shift;
                }
                result |= value;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            int diff = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lat += diff;

            // longitude
            shift = 0;
            result = 0;
            while (true) {
                int b = encodedPoints.charAt(index++) - 63;
                int value = b & 0x1f;

                if(shift > 1){
                    value = value << shift;
                }
                result |= value;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            diff = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += diff;


            if(withAltitude){
                // altitude
                shift = 0;
                result = 0;
                while (true) {
                    int b = encodedPoints.charAt(index++) - 63;
                    int value = b & 0x1f;

                    if(shift > 1){
                        value = value << shift;
                    }
                    result |= value;
                    shift += 5;
                    if (b < 0x20) {
                        break;
                    }
                }
                diff = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                alt += diff;
                // The accumulated integers are divided back by the encoder's scale factors.
                points.add(new AGeoPoint(lat / 1E5, lng / 1E5, alt/1E2f));
            } else {
                points.add(new AGeoPoint(lat / 1E5, lng / 1E5));
            }



        }
        return points;
    }
}
