/*
 * Draws either a horizontal stroke across the middle of a small custom view or a waypoint icon
 * centred in it. Each setter stores its value and invalidates, so onDraw always uses the latest
 * type, colour, width and icon.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.WaypointIconFactory;

/**
 * Legend symbol of a map item: a line in the item's colour (tracks, routes) or the waypoint icon
 * of its category.
 */
public class MapLegendView extends View {

    public enum LegendType {LINE, ICON}

    private LegendType type = LegendType.LINE;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int iconType;

    public MapLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // The default stroke is 3 dp converted to pixels, e.g. 9 px at density 3.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
    }

    public void setType(LegendType type) {
        this.type = type;
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setMapIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (type == LegendType.LINE) {
            // Insetting both ends by the stroke width keeps the round caps, which reach half a
            // width past each end, inside the view.
            float inset = linePaint.getStrokeWidth();
            canvas.drawLine(inset, h / 2, w - inset, h / 2, linePaint);
        } else {
            WaypointIconFactory.Icon icon = new WaypointIconFactory(getContext()).getIcon(iconType);
            // The point passed is the view centre, moved back by half the icon's size and forward
            // by the anchor fraction of it. For a 40×40 view and a 20×30 icon with anchors 0.5 and
            // 1, it is (20, 35).
            icon.draw(canvas, w / 2 - icon.width / 2f + icon.anchorX * icon.width, h / 2 - icon.height / 2f + icon.anchorY * icon.height);
        }
    }
}
