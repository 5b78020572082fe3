package com.miberen.mapapp.overlay;

import android.graphics.Canvas;

/**
 * General interface for drawing items with an index at certain position and graphics context.
 *
 *
 */
public interface ItemDrawer {

    /**
     * Draw the item at the coordinates x|y on the canvas c. Has to return {@code true} if it has been drawn at all.
     *
     * @return {@code true} if the item has been drawn
     */
    boolean drawItem(Canvas c, int x, int y, int index);
}
