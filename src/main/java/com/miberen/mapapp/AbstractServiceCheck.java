package com.miberen.mapapp;

import android.content.Context;

/**
 * An abstract implementation of the service check.
 */
abstract class AbstractServiceCheck extends ServiceCheck {

    /**
     * Masks are passed unchanged. ServiceCheckProvider recreates instances whose checkAvailable
     * returns false.
     */
    AbstractServiceCheck(int primaryCode, int fallbackCode, int requiredCode) {
        super(primaryCode, fallbackCode, requiredCode);
    }

    void onStart(){}

    /**
     * To be implemented by subclasses to verify and return their status of the service
     */
    abstract boolean checkAvailable(Context ctx);
}
