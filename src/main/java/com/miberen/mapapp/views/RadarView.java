/*
 * Adds nothing to View but a constructor taking only a context.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.view.View;

/**
 * The view of the 'radar' data field (field id 20), created by TrackDataFieldsManager.
 */
public class RadarView extends View {

    public RadarView(Context ctx) {
        super(ctx);
    }
}
