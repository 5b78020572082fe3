/*
 * Looks up the ground elevation of one coordinate from the Google elevation web service.
 * elevationAt builds the request URL with elevationUrl, fetches the reply with the inherited
 * fetchContent and reads the elevation of the first result. When the constructor flag is set, the
 * coordinate is written in encoded polyline form through toPolylineUnits, encodeSignedValue and
 * encodeChunks.
 */
package com.miberen.mapapp.util;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleElevationProvider extends ElevationProvider {
	
	private static final String pipeEncoded = URLEncoder.encode("|");
	private final boolean encodePolyline;
	
	public GoogleElevationProvider() {
		this(false);
	}
	
	public GoogleElevationProvider(boolean encodePolyline) {
		super();
		this.encodePolyline = encodePolyline;
	}

	private String encodeCoordinate(double coord) {
		return encodeSignedValue(toPolylineUnits(coord));
	}
	
	private String elevationUrl(double lat, double lon, boolean encoded) {
		StringBuilder sb = new StringBuilder("http://maps.google.com/maps/api/elevation/json?");
		sb.append("locations");
		sb.append("=");
		if (encoded) {
			sb.append("enc:");
			sb.append(encodeCoordinate(lat));
			sb.append(encodeCoordinate(lon));
		}
		else {
			sb.append(Double.toString(lat));
			sb.append(",");
			sb.append(Double.toString(lon));
		}
		sb.append("&sensor=false");
		return sb.toString();
	}
	
    /**
     * Doubling frees the low bit for the sign, and a negative value is inverted so the result is
     * non-negative before chunking.
     */
    private static String encodeSignedValue(int value) {
    	int n = value;
    	n <<= 1;
    	
        if(value < 0)
            n = ~n;
        
        return encodeChunks(n);
    }
    
    private static int toPolylineUnits (double value) {
        return (int)Math.floor(1e5 * value);
    }
    
    /**
     * Emits 5-bit groups lowest first, sets bit 32 on each group but the last, and adds 63 to make
     * printable characters; e.g. 40 gives (8|32)+63 = 'g', then 1+63 = '@', so "g@".
     */
    private static String encodeChunks (int value) {
        int n = value;
        StringBuilder sb = new StringBuilder();
        
        while(n >= 32)
        {
        	int chunk = (n & 31) | 32;
            sb.append((char)(chunk + 63));
            n >>= 5;
        }
        sb.append((char)(n + 63));
        return sb.toString();
    }

	@Override
	public float elevationAt(double lat, double lon) throws IOException {
		float retval;
		try {
			String url = this.elevationUrl(lat, lon, encodePolyline);
			System.out.println(url);
			
			String jStr = fetchContent(url);
			System.out.println(jStr);
			JSONObject jObj = new JSONObject(jStr);
			JSONArray arr = jObj.getJSONArray("results");

			JSONObject eleData = arr.getJSONObject(0);
			retval = (float) eleData.getDouble("elevation");
		} catch (JSONException e) {
			AppLog.logException(e);
			retval = -2.1474836E09F;
		}
		return retval;
	}
}
