/*
 * Shows a single waypoint as a filled dot with a balloon callout above it holding its name,
 * description, altitude and optional distance, bearing and extra-info lines. Every change to the
 * point or its attributes rebuilds the callout text, which layoutText turns into a StaticLayout
 * and a balloon outline with a downward arrow, both held in the CalloutLayout. drawContent paints
 * them at the point's screen position and records the balloon's screen rectangle as hitRect, which
 * handleTouch tests to track whether the callout is pressed; getSelectedPoint exposes the point
 * only while it is. The point is saved to and restored from a Bundle as a Parcelable under the
 * prefix key.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;
import de.miberen.tilemapview.R;

/**
 * An {@link BaseOverlay} for a waypoint.
 */
public class WayPointOverlay extends BaseOverlay {

    /**
     * The single waypoint shown; null before any point is set or after clear, in which case
     * nothing is drawn and touches are ignored.
     */
    private WayPoint point;
    private float radius;
    /**
     * Three times the marker radius: both the depth of the callout arrow and half the width of its
     * base.
     */
    private float arrowHeight;
    private final int maxWidth;
    private final Context context;
    private final Paint markerPaint;
    private final Paint outlinePaint;
    private final int bgColor;
    private int outlineColor = Color.WHITE;
    private TextPaint textPaint;
    /**
     * True from an ACTION_DOWN inside the callout until the following ACTION_UP.
     */
    private boolean pressed;
    private CalloutLayout callout;

    private PointF screenPos = new PointF();

    private FormattedValue formatter = new FormattedValue();
    private Rect textBounds = new Rect();
    private final int paddingX;
    private final int paddingY;
    /**
     * The last string passed to layoutText, kept so setTextSize can lay it out again.
     */
    private String text;
    private String elevationLabel;
    private String dkDLabel;
    private String dkBLabel;

    public WayPointOverlay(final Context ctx, final int markerColor, final float markerRadius, final float textSize,
                           final String elevationLabel, final String dkDLabel, final String dkBLabel) {
        super();

        this.context = ctx;
        final Resources r = ctx.getResources();
        this.bgColor = r.getColor(R.color.marker_overlay_bg);
        final int textColor = r.getColor(R.color.marker_overlay_text);
        this.maxWidth = r.getDimensionPixelSize(R.dimen.dp320);

        this.radius = markerRadius;
        this.arrowHeight = markerRadius * 3;

        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(markerColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(bgColor);
        outlinePaint.setStrokeWidth(1);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        paddingX = paddingY = r.getDimensionPixelSize(R.dimen.dp3);

        this.elevationLabel = elevationLabel;
        this.dkDLabel = dkDLabel;
        this.dkBLabel = dkBLabel;
    }

    private static class CalloutLayout {
        private Rect bounds;
        private Rect hitRect = new Rect();
        private StaticLayout layout;
        private Path outline = new Path();
    }

    private void buildText(final WayPoint wp, final String text) {
        String txt = text;

        // A null text builds the callout from the waypoint; a non-null text is shown as given.
        // Each line below is added only when its value is present, prefixed with "label: " when a
        // label was supplied.
        if (txt == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(wp.getName());

            if (wp.getDescription() != null) {
                sb.append("\n").append(wp.getDescription());
            }

            if (wp.hasAltitude()) {
                sb.append("\n");
                if (elevationLabel != null) {
                    sb.append(elevationLabel).append(": ");
                }
                sb.append(UnitFormatter.formatAltitude(wp.getAltitude(), formatter).toDisplayString(context));
            }

            if (wp.hasAttribute("dk_d")) {
                sb.append("\n");
                if (dkDLabel != null) {
                    sb.append(dkDLabel).append(": ");
                }
                // dk_d and dk_b must hold Double values and dk_ai a String, as updateDkValues and
                // setAdditionalInfo store them; other types fail the cast.
                sb.append(UnitFormatter.formatDistanceDefault((Double) wp.getAttribute("dk_d"), formatter).toDisplayString(context));
            }

            if (wp.hasAttribute("dk_b")) {
                sb.append("\n");
                if (dkBLabel != null) {
                    sb.append(dkBLabel).append(": ");
                }
                sb.append(UnitFormatter.formatDegrees(((Double) wp.getAttribute("dk_b")).floatValue()).toDisplayString(context));
            }

            if (wp.hasAttribute("dk_ai")) {
                sb.append("\n").append((String) wp.getAttribute("dk_ai"));
            }

            txt = sb.toString();
        }

        layoutText(txt);
    }

    private void layoutText(final String text) {
        if (callout == null) {
            callout = new CalloutLayout();
        }

        // Width is measured as for MarkerOverlay labels: the widest line plus paddingX on both
        // sides, capped at maxWidth.
        synchronized (callout) {
            int minMaxWidth = 0;
            final String[] parts = text.split("\n");
            for (String s : parts) {
                textPaint.getTextBounds(s, 0, s.length(), textBounds);
                textBounds.inset(-paddingX, -paddingY);
                if (textBounds.width() > minMaxWidth) {
                    minMaxWidth = textBounds.width();
                }
            }
            minMaxWidth = Math.min(minMaxWidth, maxWidth);

            callout.layout = new StaticLayout(text, textPaint, minMaxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
            callout.bounds = new Rect(0, 0, callout.layout.getWidth(), callout.layout.getHeight());
            // The negative inset grows the box by the padding on every side, so bounds runs from
            // (-paddingX, -paddingY) and the text layout, drawn at the origin, sits inside it.
            callout.bounds.inset(-paddingX, -paddingY);

            callout.outline.reset();
            callout.outline.moveTo(callout.bounds.left, callout.bounds.top);
            callout.outline.lineTo(callout.bounds.right, callout.bounds.top);
            callout.outline.lineTo(callout.bounds.right, callout.bounds.bottom);

            // A triangle below the box's bottom edge, its base from centerX - arrowHeight to
            // centerX + arrowHeight and its tip arrowHeight lower. With markerRadius 4 the arrow
            // is 24 px wide and 12 px deep.
            callout.outline.lineTo(callout.bounds.centerX() + arrowHeight, callout.bounds.bottom);
            callout.outline.lineTo(callout.bounds.centerX(), callout.bounds.bottom + arrowHeight);
            callout.outline.lineTo(callout.bounds.centerX() - arrowHeight, callout.bounds.bottom);

            callout.outline.lineTo(callout.bounds.left, callout.bounds.bottom);
            callout.outline.lineTo(callout.bounds.left, callout.bounds.top);

            this.text = text;
        }
    }

    public WayPoint createPoint(final double lat, final double lon, final String locationProvider) {
        // The provider string is also passed as the callout text, so the new point's callout shows
        // that string instead of the built waypoint details.
        WayPoint wp = new WayPoint(locationProvider, lat, lon, System.currentTimeMillis());
        return setPoint(wp, locationProvider);
    }

    public WayPoint setPoint(final WayPoint p, final String text) {
        this.point = p;
        // A fresh CalloutLayout replaces the old one, so its hitRect is empty and no press can hit
        // until the next draw.
        callout = new CalloutLayout();
        buildText(p, text);
        return p;
    }

    public void clear() {
        if (callout != null) {
            synchronized (callout) {
                callout = null;
            }
        }
        point = null;
    }

    public void setTextSize(final float textSize) {
        // Lays out the last text again at the new size; before any text exists only the paint
        // changes.
        textPaint.setTextSize(textSize);
        if (text != null) {
            layoutText(text);
        }
    }

    @Override
    public void restoreState(final Context ctx, final Bundle state, final String prefix) {
        // Does not call the base class, so only the waypoint is restored, and its callout is
        // rebuilt from its fields rather than from any custom text.
        if (state.containsKey(prefix)) {
            WayPoint wp = state.getParcelable(prefix);
            if (wp != null) {
                this.point = wp;
                buildText(point, null);
            }
        }
    }

    @Override
    protected void drawContent(Canvas c, MapView mv, Matrix iem) {
        if (callout == null || point == null) {
            return;
        }
        mv.geoPointToScreen(point.getPoint(), screenPos);
        c.save(Canvas.MATRIX_SAVE_FLAG);
        c.translate(screenPos.x, screenPos.y);
        c.drawCircle(0f, 0f, radius, markerPaint);

        final Rect r = callout.bounds;

        // Lifts the box above the marker and centres it horizontally; the arrow tip, at
        // bounds.bottom + arrowHeight, lands paddingY above the marker centre.
        c.translate(-callout.bounds.centerX(), -arrowHeight - r.height());

        // Filled background first, then the same path stroked in outlineColor as a border.
        outlinePaint.setStyle(Paint.Style.FILL);
        outlinePaint.setColor(bgColor);
        c.drawPath(callout.outline, outlinePaint);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(outlineColor);
        c.drawPath(callout.outline, outlinePaint);

        // hitRect repeats the canvas translation in screen coordinates, so it covers the box but
        // not the arrow and always matches the last drawn position.
        callout.hitRect.set(r);
        callout.hitRect.offset((int) screenPos.x - callout.bounds.centerX(), (int) (screenPos.y - arrowHeight - r.height()));

        callout.layout.draw(c);
        c.restore();
    }

    @Override
    public synchronized void saveState(Bundle outState, String prefix) {
        // Only the waypoint is written, and nothing at all when no point is set; the base
        // visibility flag is not saved here.
        if (point != null) {
            outState.putParcelable(prefix, point);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent me) {
        boolean b = false;
        // Actions other than DOWN, MOVE and UP return false and leave pressed unchanged.
        // Rect.contains is false for an empty hitRect, so before the first draw nothing can be
        // pressed.
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (point != null && callout != null
                        && callout.hitRect.contains((int) me.getX(), (int) me.getY())) {
                    pressed = true;
                    b = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                b = pressed;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    b = true;
                }
                break;
        }
        return b;
    }

    /**
     * Update DK values if a waypoint is available.
     *
     * @param distance The distance DK value.
     * @param bearing  The bearing DK value.
     * @return {@code true} if values were updated, else {@code false}.
     */
    public boolean updateDkValues(Double distance, Double bearing) {
        boolean b = false;
        if (this.point != null) {
            // Null arguments keep the stored values. The callout is rebuilt from the waypoint
            // either way, replacing any custom text given to setPoint. Returns false when no point
            // is set.
            synchronized (this.point) {
                if (distance != null) {
                    this.point.setAttribute("dk_d", distance);
                }
                if (bearing != null) {
                    this.point.setAttribute("dk_b", bearing);
                }
                buildText(this.point, null);
                b = true;
            }
        }
        return b;
    }

    public boolean setAdditionalInfo(final String additionInfo) {
        boolean b = false;
        if (this.point != null) {
            synchronized (this.point) {
                if (additionInfo != null) {
                    this.point.setAttribute("dk_ai", additionInfo);
                }
                buildText(this.point, null);
                b = true;
            }
        }
        return b;
    }

    public WayPoint getSelectedPoint() {
        // The point is returned only between a press on the callout and its release, since
        // ACTION_UP clears pressed.
        return pressed ? point : null;
    }

    public boolean setPointAltitude(float altitude) {
        boolean b = false;
        if (point != null) {
            synchronized (point) {
                point.setAltitude(altitude);
                buildText(this.point, null);
                b = true;
            }
        }
        return b;
    }

    public boolean updateTitle(final String name, String description) {
        boolean b = false;
        if (point != null) {
            synchronized (point) {
                point.setName(name);
                // A null description keeps the existing one.
                if (description != null) {
                    point.setDescription(description);
                }
                buildText(point, null);
                b = true;
            }

        }
        return b;
    }

    public Rect getCalloutBounds() {
        // Returns the live hitRect, not a copy, so it moves with every draw; null after clear.
        return callout != null ? callout.hitRect : null;
    }
}
