/*
 * Callbacks for panning by an x/y offset and for zooming in and out.
 */
package com.miberen.mapapp.ui;

public interface ViewportListener {
    void onPan(int dx, int dy);

    void onZoomOut();

    void onZoomIn();
}
