/*
 * Implements a grid overlay that only supplies its localized title from TilemapViewResources. Its
 * draw method is empty, so nothing is rendered on the map.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import de.miberen.tilemapview.TilemapViewResources;

public class MgrsGridOverlay extends GridRenderer {

    public MgrsGridOverlay(Context ctx){
        super(ctx);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(TilemapViewResources.StringIds.overlay_grid_mgrs);
    }

    @Override
    public void draw(Canvas canvas, MapView map, Matrix rotationMatrix) {

    }
}
