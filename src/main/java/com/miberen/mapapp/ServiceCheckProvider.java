package com.miberen.mapapp;

import android.content.Context;

/**
 * Provides a cached service check and recreates it
 * when it is no longer available.
 */
abstract class ServiceCheckProvider extends MapAppBase {
    /**
     * The cached instance
     */
    private AbstractServiceCheck cachedCheck;

    /**
     * Checks for availability and if non, will create a new instance.
     */
    @Override
    ServiceCheck getTileSize(Context ctx){

        // Created lazily on the first call. Every later call re-runs checkAvailable and replaces
        // an unavailable check after reset().
        if (cachedCheck == null){
            cachedCheck = createServiceCheck(ctx);
        }else{
            if (!cachedCheck.checkAvailable(ctx)){
                cachedCheck.reset();
                cachedCheck = createServiceCheck(ctx);
            }
        }
        return cachedCheck;
    }

    abstract AbstractServiceCheck createServiceCheck(Context ctx);
}
