package com.miberen.mapapp.util;

/**
 * Base class for layers.
 *
 */
public abstract class BaseLayer implements LifecycleCallback {

    /**
     * Calls {@link #start()} by default.
     */
    @Override
    public void reset() {
        // A reset runs exactly what start runs.
        start();
    }

    /**
     * @return <code>null</code> by default.
     */
    @Override
    public String getName() {
        return null;
    }
}
