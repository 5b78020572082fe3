package com.miberen.mapapp.util;

/**
 * To implement a call when something 'starts' or stops.
 */
public interface LifecycleCallback {

    /**
     * Called when the tracked operation begins; stop and reset end or clear it.
     */
    void start();

    void stop();

    void reset();

    String getName();
}
