package com.miberen.mapapp.provider;

/**
 * Option priorities are read through getPriority.
 */
public class Option {

    /**
     * Stays at the int default 0 unless set from outside this class.
     */
    private int priority;
    
    public int getPriority() {
        return priority;
    }
}
