/*
 * Keeps a list of markers, each a geographic position with an icon and an optional multi-line text
 * label, and draws them on the map. addMarker creates and registers a marker, and the marker's
 * setText measures and lays out the label once, so drawing only translates and paints the prepared
 * layout. On every draw each enabled marker is projected to the screen, its inView and outside
 * flags are refreshed against the view rectangle and an inset copy of it, and only markers inside
 * the view are painted. Labels use the overlay's shared text paint, padding and maximum width.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIconFactory;
import com.miberen.mapapp.model.AGeoPoint;
import de.miberen.tilemapview.R;

import java.util.ArrayList;

/**
 * Draws icon markers on the map with optional text labels.
 */
public class MarkerOverlay extends BaseOverlay {

    /**
     * Inner, not static: the label layout reads the enclosing overlay's textPaint, padding and
     * maxWidth. inView and outside are written by drawContent and describe the last draw.
     */
    public class Marker {
        public final WaypointIconFactory.Icon iconType;
        public boolean enabled = true;
        public final AGeoPoint position;
        public boolean inView = true;
        public boolean outside;

        private Rect textBounds = new Rect();
        private boolean textEnabled;
        private StaticLayout layout;
        private Rect bounds;
        public String text;

        private Marker(WaypointIconFactory.Icon iconType, double lat, double lon) {
            this(iconType, new AGeoPoint(lat, lon));
        }

        private Marker(WaypointIconFactory.Icon iconType, AGeoPoint position) {
            this.iconType = iconType;
            this.position = position;
        }

        /**
         * A label shows only after both setTextEnabled(true) and a setText call; either one alone
         * leaves it hidden.
         */
        private boolean hasText() {
            return textEnabled && text != null;
        }

        /**
         * The layout width is the widest line plus padding on both sides, capped at maxWidth, so
         * longer lines wrap. For lines measuring 80 and 120 px with padding 3 the width is 126 px.
         * text must not be null, since it is split before anything else.
         */
        public void setText(final String text) {
            final String[] parts = text.split("\n");
            int minMaxWidth = 0;
            for (String s : parts) {
                textPaint.getTextBounds(s, 0, s.length(), textBounds);
                textBounds.inset(-padding, -padding);
                if (textBounds.width() > minMaxWidth) {
                    minMaxWidth = textBounds.width();
                }
            }
            minMaxWidth = (int) Math.min(minMaxWidth, maxWidth);

            // Extra line spacing equals padding, and bounds starts at the origin so drawContent
            // can centre the label with centerX.
            layout = new StaticLayout(text, textPaint, minMaxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, padding, true);
            bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
            this.text = text;
        }

        public void setTextEnabled(boolean textEnabled) {
            this.textEnabled = textEnabled;
        }
    }

    private final WaypointIconFactory iconProvider;
    /**
     * Markers are drawn in insertion order, so later ones paint over earlier ones.
     */
    private ArrayList<Marker> markers = new ArrayList<MarkerOverlay.Marker>();
    private PointF screenPos = new PointF();
    private TextPaint textPaint;
    private Paint bgPaint;
    private RectF bgRect = new RectF();
    private final int padding;
    private final float maxWidth;
    private float verticalOffset;
    private int innerPadding;
    private Rect viewport = new Rect();
    private Rect innerViewport = new Rect();

    public MarkerOverlay(Context ctx) {
        super();

        this.iconProvider = new WaypointIconFactory(ctx);

        final Resources r = ctx.getResources();

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(r.getColor(R.color.marker_bg));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(r.getDimension(R.dimen.sp12));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(r.getColor(R.color.marker_fg));

        this.padding = r.getDimensionPixelSize(R.dimen.dp3);
        this.maxWidth = r.getDimension(R.dimen.dp240);
        this.verticalOffset = r.getDimension(R.dimen.dp9);
        this.innerPadding = r.getDimensionPixelSize(R.dimen.dp16);
    }

    /**
     * Add a new markers with the default icon.
     *
     * @param lat Latitude
     * @param lon Longitude
     * @return The created {@link Marker} for the given position.
     */
    public Marker addMarker(final double lat, final double lon) {
        final WaypointIconFactory.Icon iconType = iconProvider.getIcon(1);
        final Marker m = new Marker(iconType, lat, lon);
        markers.add(m);
        return m;
    }

    @Override
    protected void drawContent(Canvas c, MapView mv, Matrix iem) {
        mv.getViewRect(viewport);
        innerViewport.set(viewport);
        innerViewport.inset(innerPadding, innerPadding);
        // With a 1080x1920 view and innerPadding 48, a marker at x = 20 is inView but also
        // outside, marking it as near the edge. Disabled markers are skipped and keep the flags
        // from the last frame they were drawn in.
        for (Marker m : markers) {
            if (m.enabled) {
                mv.geoPointToScreen(m.position, screenPos);
                final int x = (int) screenPos.x;
                final int y = (int) screenPos.y;
                m.inView = viewport.contains(x, y);
                m.outside = !innerViewport.contains(x, y);
                if (m.inView) {
                    m.iconType.draw(c, screenPos.x, screenPos.y);
                    if (m.hasText()) {
                        // Translating to the marker, then left by half the label width and down by
                        // verticalOffset, centres the label below the icon; restore undoes both
                        // translations before the next marker.
                        c.save(Canvas.MATRIX_SAVE_FLAG);
                        c.translate(screenPos.x, screenPos.y);
                        c.translate(-m.bounds.centerX(), verticalOffset);
                        bgRect.set(m.bounds.left, m.bounds.top, m.bounds.right, m.bounds.bottom);
                        c.drawRect(bgRect, bgPaint);
                        m.layout.draw(c);
                        c.restore();
                    }
                }
            }
        }
    }
}
