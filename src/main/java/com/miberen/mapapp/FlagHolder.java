package com.miberen.mapapp;

/**
 * A simple holder for a flag.
 */
class FlagHolder {

    /**
     * Mutable, so a shared final holder lets callbacks change it.
     */
    boolean enabled;

    FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

}
