package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view to show the progress of a bulk download.
 */
public class BulkDownloadProgressView extends View implements TileDownloader.TileDownloadListener {

    private int viewWidth, viewHeight;

    private float strokeWidth;

    /**
     * Indexed as [x][y], relative to originX/originY. It starts empty, so onDraw paints only the
     * white background until a range arrives.
     */
    private int[][] grid = new int[0][0];

    /**
     * -1 means no range has been set yet. Tile events are then ignored and no zoom label is drawn.
     */
    private int zoom = -1;
    private int originX, originY;
    private float cellWidth, cellHeight;
    private float centerX, centerY;

    private Paint fillPaint;

    private Paint strokePaint;

    private Paint textPaint;

    private Rect textBounds = new Rect();
    
    private final int defaultColor;
    private final int queuedColor;
    private final int existsColor;
    private final int failedColor;

    /**
     * Constructor
     * 
     * @param context
     *            see View
     * @param attrs
     *            see View
     */
    public BulkDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        
        this.defaultColor = 0xffeeeeee;
        this.queuedColor = res.getColor(R.color.jk_bg_orange);
        this.existsColor = res.getColor(R.color.jk_bg_green);
        this.failedColor = res.getColor(R.color.red_warning);
        
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokeWidth = res.getDimension(R.dimen.dip1);
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.strokePaint.setColor(0xffffffff);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setColor(0x99FFFFFF);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // status: 1 = queued, 2 = exists, 3 = failed
    private int getTileColor(int status) {
        switch (status) {
            case 1:
                return queuedColor;
            case 2:
                return existsColor;
            case 3:
                return failedColor;
            default:
                // Status 0 (no event yet for that tile) and any unknown status are drawn in light
                // grey.
                return defaultColor;
        }
    }

    private void updateTile(int x, int y, int zoom, int status) {
        // Events for other zoom levels are dropped. Tile coordinates must lie within the range set
        // last, otherwise the array index is out of bounds.
        if (zoom != this.zoom)
            return;

        int gridX = x - originX;
        int gridY = y - originY;
        grid[gridX][gridY] = status;
    }

    /**
     * Set the grid range and the zoom level for which the tiles are being downloaded.
     *
     * @param zoom    The zoom level.
     * @param originX Point on top left corner of the zoom level's tiles bounding box.
     * @param originY Point on top left corner of the zoom level's tiles bounding box.
     * @param endX    Point on bottom right corner of the zoom level's tiles bounding box.
     * @param endY    Point on bottom right corner of the zoom level's tiles bounding box.
     */
    private synchronized void setRange(int zoom, int originX, int originY, int endX, int endY) {
        // Each side is end minus origin and is at least 1. For example, originX 10 and endX 14
        // give 4 columns, covering x 10..13.
        int width = Math.max(1, endX - originX);
        int height = Math.max(1, endY - originY);
        int[][] newGrid = new int[width][height];

        // The grid, zoom, origin and cell size are replaced together inside this block.
        synchronized (grid) {
            this.grid = newGrid;
            this.zoom = zoom;
            this.originX = originX;
            this.originY = originY;

            // calculate the cell size depending on the view size and the number of tiles
            // that need to be drawn
            assert (viewWidth != 0);
            // Cells stretch the grid over the whole view. For example, a 400 px wide view with 8
            // columns gives 50 px cells. Before layout the cells are 0 px; onSizeChanged sets them
            // again.
            cellWidth = (float) (viewWidth / (double) width);
            cellHeight = (float) (viewHeight / (double) height);
        }

        // measure the zoom label for centering it
        String zoomStr = Integer.toString(this.zoom);
        // The label bounds are measured here once, so onDraw can centre the label without
        // measuring on every frame.
        textPaint.getTextBounds(zoomStr, 0, zoomStr.length(), textBounds);
    }

    @Override
    public void onTileQueued(int x, int y, int zoom) {
        updateTile(x, y, zoom, 1);
    }

    @Override
    public void onRangeComputed(int zoom, int originX, int originY, int endX, int endY) {
        setRange(zoom, originX, originY, endX, endY);
    }

    @Override
    public void onTileExists(int x, int y, int zoom) {
        updateTile(x, y, zoom, 2);
    }

    @Override
    public void onTileFailed(int x, int y, int zoom) {
        updateTile(x, y, zoom, 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRGB(0xff, 0xff, 0xff);

        if (grid == null || grid.length == 0 || grid[0].length == 0)
            return;

        // Outlines are skipped when a cell is no larger than the stroke width, since white borders
        // would otherwise hide the cell colours.
        boolean drawStroke = Math.min(cellWidth, cellHeight) > strokeWidth;

        int gridWidth = grid.length;
        int gridHeight = grid[0].length;

        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                int status = grid[x][y];

                float cx0 = x * cellWidth;
                float cy0 = y * cellHeight;

                fillPaint.setColor(getTileColor(status));
                canvas.drawRect(cx0, cy0, cx0 + cellWidth, cy0 + cellHeight, fillPaint);
                if (drawStroke) {
                    canvas.drawRect(cx0, cy0, cx0 + cellWidth, cy0 + cellHeight, strokePaint);
                }
            }
        }

        if (zoom != -1) {
            // center the text
            String zoomStr = Integer.toString(this.zoom);
            // textBounds.centerY() is negative because glyphs sit above the baseline. Subtracting
            // it moves the baseline down, so the text is centred vertically.
            canvas.drawText(zoomStr, centerX, centerY - textBounds.centerY(), textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;

        centerX = (float) (w / 2.0);
        centerY = (float) (h / 2.0);

        // The cells stretch over the new size, as setRange does.
        synchronized (this) {
            if (grid.length > 0) {
                cellWidth = (float) (w / (double) grid.length);
                cellHeight = (float) (h / (double) grid[0].length);
            }
        }

        // adjust the text size to the size of the view
        textPaint.setTextSize(Math.min(w, h) * 0.95f);
    }
}
