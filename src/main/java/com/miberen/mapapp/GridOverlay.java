/*
 * Presents one grid overlay whose drawing, title and text size go to a delegate renderer chosen by
 * GridType. The delegate is built only while the overlay is visible and is rebuilt when the type
 * changes. A requested text size is remembered and applied to each new delegate.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class GridOverlay extends GridRenderer {

	enum GridType {LATLON, UTM, MGRS, PROJ4}

	private GridType gridType;

	private GridRenderer delegate;

	/**
	 * Float.MIN_VALUE marks that no text size has been requested yet.
	 */
	private float requestedTextSize = Float.MIN_VALUE;

	public GridOverlay(Context ctx, GridType gridType) {
		super(ctx);
		// Hidden first, so setGridType below only records the type and builds no delegate.
		setVisible(false);
		setGridType(gridType);
	}

	@Override
	public String getTitle(Context ctx) {
		if (delegate != null) {
			return delegate.getTitle(ctx);
		}
		return ctx.getString(R.string.grid);
	}

	@Override
	public void setTextSize(float textSize) {
		if (delegate != null)
			delegate.setTextSize(textSize);
		this.requestedTextSize = textSize;
	}

	@Override
	public void drawContent(Canvas c, MapView mapView, Matrix currentMatrix) {
		if (delegate != null)
			delegate.draw(c, mapView, currentMatrix);
	}

	/**
	 * The same type with an existing delegate is a no-op. While hidden, the old delegate is
	 * dropped, so setVisible(true) builds the new type.
	 */
	public synchronized void setGridType(GridType gridType) {
		if (delegate == null || this.gridType == null || !this.gridType.equals(gridType)) {
			this.gridType = gridType;
			if (isVisible())
				createDelegate(gridType);
			else
				delegate = null;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			if (delegate == null)
				createDelegate(gridType);
		}
	}

	private void createDelegate(GridType gridType) {
		// gridType must not be null, since a switch on a null enum throws NullPointerException.
		switch (gridType) {
			case LATLON:
				delegate = new LatLonGridOverlay(this.appContext);
				break;
			case UTM:
				delegate = new UtmGridOverlay(this.appContext);
				break;
			case MGRS:
				delegate = new MgrsGridOverlay(this.appContext);
				break;
			case PROJ4:
				delegate = new LevelOverlay(this.appContext, AppHelper.getMapApp(this.appContext).getProviderRegistry(appContext), -1);
				break;
		}

		if (requestedTextSize != Float.MIN_VALUE)
			delegate.setTextSize(requestedTextSize);
	}
}
