/*
 * Implements a grid overlay that stores a ProjectionRegistry and a level at construction, but its
 * draw method is empty, so nothing is rendered.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class LevelOverlay extends GridRenderer {

    private final ProjectionRegistry model;
    private int level;

    public LevelOverlay(Context ctx, ProjectionRegistry model, int level) {
        super(ctx);
        this.model = model;
        this.level = level;
    }

    @Override
    public void draw(Canvas canvas, MapView map, Matrix rotationMatrix) {

    }
}
