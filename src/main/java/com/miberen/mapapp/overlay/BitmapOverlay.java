/*
 * Draws one bitmap stretched over a geographic bounding box on the map, optionally with a label
 * and a multi-line sub-label near the top right. setBitmap stores the box and its north-west and
 * south-east corners, and drawContent projects those two corners to screen coordinates on every
 * draw to get the target rectangle, so the image follows panning and zooming. The overlay owns the
 * bitmap: replacing it or calling recycle frees the old one. saveState and restoreState carry the
 * box and bitmap through a Bundle under keys built from the caller's key.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import de.miberen.tilemapview.TilemapViewResources;

/**
 * Overlay that displays a bitmap with bounds.
 *
 */
public class BitmapOverlay extends BaseOverlay {

	private BBox bounds;
	private Bitmap bitmap;
	private AGeoPoint northWest = new AGeoPoint(), southEast = new AGeoPoint();
	private PointF tmpPoint = new PointF();
	private RectF destRect = new RectF();
	private String label;
	private String subLabel;
	private TextPaint labelPaint;
	private TextPaint textPaint;
	private StaticLayout layout;
	/**
	 * -1 means there is no zoom limit; otherwise nothing is drawn above this zoom level.
	 */
	private int maxZoom = -1;
	private float rotation;
	private final Paint borderPaint = new Paint();
	private int topMargin;
	private int padding;

    private static String KEY_BBOX = "bbox";
    private static String KEY_BMP = "bmp";

	/**
	 * Create new instance.
	 *
	 * @param ctx
	 */
	public BitmapOverlay(Context ctx) {
		this(ctx, null, null);
	}

	/**
	 * Create new instance.
	 *
	 * @param ctx
	 * @param b
	 * @param bmp
	 */
	public BitmapOverlay(Context ctx, BBox b, Bitmap bmp) {
		// An alpha of 204 out of 255 draws the bitmap about 80% opaque.
		borderPaint.setAlpha(204);
		borderPaint.setStyle(Paint.Style.STROKE);
		if (b != null && bmp != null) {
			setBitmap(bmp, b);
		}
		Resources res = ctx.getResources();
		padding = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp8);
		topMargin = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp42);
	}

	/**
	 * recycles the bitmap-
	 */
	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			// The field is cleared only when the bitmap was recycled here, and drawContent's null
			// check then skips drawing.
			bitmap = null;
		}
	}

	@Override
	public void restoreState(Context ctx, Bundle state, String key) {
		super.restoreState(ctx, state, key);
        final String k = buildKey(key, KEY_BBOX);
		// The bitmap is read only when a bounding box was saved, because saveState writes both
		// together; setBitmap throws if either value comes back null.
		if (state.containsKey(k)) {
			BBox b = state.getParcelable(k);
			Bitmap bmp = state.getParcelable(buildKey(key, KEY_BMP));
            setBitmap(bmp, b);
		}
	}

	/**
	 * Set a new Bitmap with its bounds.
	 *
	 * @param bmp
	 * @param bounds
	 */
	public synchronized void setBitmap(Bitmap bmp, BBox bounds) {
		if (bounds == null || bmp == null) {
			throw new IllegalArgumentException("None of the given arguments must be null!");
		}

		// Passing the same bitmap again keeps it; only a different bitmap causes the old one to be
		// recycled.
		if (bmp != this.bitmap) {
			recycle();
		}

		this.bounds = bounds;
		this.bitmap = bmp;

		// The corners are computed once here, so drawContent only has to project them.
		northWest = bounds.getNorthWest(northWest);
		southEast = bounds.getSouthEast(southEast);

	}

	@Override
	protected void drawContent(Canvas canvas, MapView mapView, Matrix m1) {

		if (maxZoom != -1 && mapView.getZoomLevel() > maxZoom) {
			return;
		}

		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		if (label != null) {
			int w = mapView.getWidth();
			int xPos = w - padding;
			int yPos = (int) (topMargin + labelPaint.getTextSize());
			canvas.drawText(label, xPos, yPos, labelPaint);

			if (subLabel != null) {
				// The sub-label layout is built on the first draw and then reused, so a later
				// change in map width does not resize it.
				if (layout == null) {
					layout = new StaticLayout(subLabel, textPaint, mapView.getWidth(), Layout.Alignment.ALIGN_OPPOSITE,
							1.0f, 0.0f, true);
				}
				xPos = mapView.getWidth() - layout.getWidth() - padding;
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.translate(xPos, (int) (labelPaint.getTextSize()) + yPos);
				layout.draw(canvas);
				canvas.restore();
			}
		}

		// North-west gives the left and top screen edges, and south-east gives the right and
		// bottom; tmpPoint is reused for both projections.
		mapView.geoPointToScreen(northWest, tmpPoint);
		destRect.left = tmpPoint.x;
		destRect.top = tmpPoint.y;

		mapView.geoPointToScreen(southEast, tmpPoint);
		destRect.right = tmpPoint.x;
		destRect.bottom = tmpPoint.y;

		// The rotation is in degrees around the rectangle's center, and save/restore keeps it from
		// affecting later drawing.
		if (rotation != 0) {
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(rotation, destRect.centerX(), destRect.centerY());
			canvas.drawBitmap(bitmap, null, destRect, borderPaint);
			canvas.restore();
		} else {
			canvas.drawBitmap(bitmap, null, destRect, borderPaint);
		}
	}

	@Override
	public void saveState(Bundle outState, String key) {
		super.saveState(outState, key);
		if (bounds != null && bitmap != null && !bitmap.isRecycled()) {
			outState.putParcelable(buildKey(key, KEY_BBOX), bounds);
			outState.putParcelable(buildKey(key, KEY_BMP), bitmap);
			// The bitmap stays held after it is put in the bundle, so drawing continues.
		}
	}

}
