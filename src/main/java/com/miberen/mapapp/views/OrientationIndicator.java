package com.miberen.mapapp.views;

import com.miberen.mapapp.util.FormattedValue;

/**
 * Shared contract for views fed with device orientation, destination course and distance label.
 */
public interface OrientationIndicator {

    boolean isInteractive();

    /**
     * Set the view (non-) interactive.
     */
    boolean setInteractive(boolean interactive);

    boolean isReady();

    /**
     * Set the course to the destination (az).
     */
    void setCourseToDestination(int az);

    /**
     * Set the label that shows the distance to the destination.
     */
    void setDistanceLabel(FormattedValue fv);

    /**
     * Set the orientation of the indicator.
     */
    void setOrientation(float orientation);
}
