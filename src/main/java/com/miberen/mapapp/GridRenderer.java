/*
 * Shared base for grid overlays: it loads label and line colours, spacing and paints from
 * resources and draws a single grid line in a style chosen by its category. Subclasses compute and
 * draw the grid itself; drawContent here draws nothing. Scratch objects such as the path and
 * points are kept as fields so drawing can reuse them instead of allocating for each line.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;

/**
 * Base class for different Grid renderers.
 */
public abstract class GridRenderer extends BaseOverlay {

    protected final Context appContext;

    /**
     * Foreground and background colours for northing and easting labels, read once from resources
     * for subclasses to use.
     */
    final int northingLabelFg, northingLabelBg;
    final int eastingLabelFg, eastingLabelBg;
    final int cat0Fg, cat1Fg;
    final int cat0Bg, cat1Bg;

    /**
     * Base length for the grid spacing; setTextSize keeps majorStep and minorStep at 5x and 2.5x
     * of it.
     */
    float textSize;
    final float margin;

    private final Paint paintCat0;
    private final Paint paintCat1;
    private final Paint paintDashed;

    /**
     * Example: a text size of 11 px gives a majorStep of 55 px and a minorStep of 27.5 px.
     */
    float majorStep, minorStep;

    Paint strokePaint;
    Paint labelPaint;

    BBox tempBBox = new BBox();

    PointF tempPointA = new PointF();
    PointF tempPointB = new PointF();

    Path path = new Path();

    protected GridRenderer(Context ctx) {
        appContext = ctx.getApplicationContext();

        Resources res = ctx.getResources();
        textSize = res.getDimension(R.dimen.sp11);

        eastingLabelBg = res.getColor(R.color.grid_easting_label_bg);
        northingLabelFg = res.getColor(R.color.grid_northing_label_fg);
        northingLabelBg = res.getColor(R.color.grid_northing_label_bg);
        eastingLabelFg = res.getColor(R.color.grid_easting_label_fg);

        cat0Fg = res.getColor(R.color.grid_color_cat0_fg);
        cat1Fg = res.getColor(R.color.grid_color_cat1_fg);

        cat0Bg = res.getColor(R.color.grid_color_cat0_bg);
        cat1Bg = res.getColor(R.color.grid_color_cat1_bg);

        // Same ratios as setTextSize, so the constructor and a later resize give equal spacing for
        // equal sizes.
        majorStep = textSize * 5;
        minorStep = textSize * 2.5f;

        margin = res.getDimension(R.dimen.dip32);

        paintCat0 = new Paint();
        paintCat0.setStyle(Paint.Style.STROKE);
        paintCat0.setColor(cat0Fg);
        paintCat0.setStrokeWidth(res.getDimension(R.dimen.dp1));
        paintCat0.setAntiAlias(true);

        // The copy constructor makes paintCat1 and paintDashed inherit stroke style, width and
        // antialiasing from paintCat0; each only changes colour or adds the dash.
        paintCat1 = new Paint(paintCat0);
        paintCat1.setColor(cat1Fg);

        paintDashed = new Paint(paintCat1);
        float interval = res.getDimension(R.dimen.dp1);
        // Dash and gap are each one dp long, starting at phase 0.
        paintDashed.setPathEffect(new DashPathEffect(new float[]{interval,interval}, 0));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        // labelPaint and strokePaint use a fixed semi-transparent red (alpha 0x88) rather than a
        // resource colour.
        labelPaint.setColor(0x88EE3333);
        labelPaint.setTextSize(res.getDimension(R.dimen.dp10));
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(res.getDimension(R.dimen.dp4));
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0x88EE3333);
    }

    /**
     * Categories 0 and 1 map to the solid paints; every other value, including negatives and 2,
     * gets the dashed paint.
     */
    Paint getPaint(int category) {
        switch (category) {
            case 0:
                return paintCat0;
            case 1:
                return paintCat1;
            default:
                return paintDashed;
        }
    }

    /**
     * Changes only textSize and the spacing; labelPaint keeps the text size set in the
     * constructor.
     */
    public void setTextSize(float size) {
        textSize = size;

        majorStep = 5 * size;
        minorStep = 2.5f * size;
    }

    void drawGridLine(Canvas canvas, float startX, float startY, float stopX, float stopY, int category) {
        Paint p = getPaint(category);
        // Below 3 the line is drawn directly; higher categories go through the shared Path, which
        // is reset first so earlier segments are not drawn again.
        if (category < 3) {
            canvas.drawLine(startX, startY, stopX, stopY, p);
        } else {
            path.reset();
            path.moveTo(startX, startY);
            path.lineTo(stopX, stopY);
            canvas.drawPath(path, p);
        }
    }

    void drawGridLine(Canvas canvas, PointF from, PointF to, int category) {
        drawGridLine(canvas, from.x, from.y, to.x, to.y, category);
    }

    /**
     * Empty here; subclasses provide the grid drawing.
     */
    @Override
    public void drawContent(Canvas canvas, MapView mapView, Matrix mxInv) {
    }
}
