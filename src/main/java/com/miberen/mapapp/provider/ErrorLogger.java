package com.miberen.mapapp.provider;

/**
 * Receives errors raised by provider plugins.
 */
public class ErrorLogger {

    
    /**
     * Called by PluginRegistry.initAll for each plugin whose init throws; the loop goes on with
     * the next plugin either way.
     */
    public static void log(Throwable throwable) {
        // errors are currently ignored
    }
}
