/*
 * Subclasses supply the elevation lookup for a latitude and longitude; the Location overload just
 * unpacks coordinates into it. fetchContent gives subclasses a UTF-8 download through HttpUtils,
 * and url stores the service address exposed by getUrl.
 */
package com.miberen.mapapp.util;

import android.location.Location;

import java.io.IOException;

/**
 * Base class for providers of elevation values.
 */
public abstract class ElevationProvider {

    protected String url;

    public abstract float elevationAt(double lat, double lon) throws IOException;

    public final float elevationAt(Location l) throws IOException {
        return elevationAt(l.getLatitude(), l.getLongitude());
    }

    public String getUrl() {
        return url;
    }

    protected final String fetchContent(String url) throws IOException {
        return HttpUtils.downloadUtf8(url);
    }
}
