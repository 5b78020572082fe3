/*
 * Base for map overlays that receive location fixes through handleLocation and draw with a
 * settable line width and colour; subclasses also supply reset. New instances start with location
 * enabled and keep only the application context, not the passed one.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.overlay.BaseOverlay;

public abstract class LocationProvider extends BaseOverlay {

    protected boolean locationEnabled;
    protected final Context appContext;

    protected LocationProvider(Context ctx) {
        super();
        this.locationEnabled = true;
        this.appContext = ctx.getApplicationContext();
    }

    abstract void reset();

    public abstract void setLineWidth(float width);

    public abstract void setColor(int color);

    abstract void handleLocation(Location location, float gdop, boolean ignoreTracking);
}
