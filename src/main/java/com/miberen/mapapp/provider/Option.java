package com.miberen.mapapp.provider;

/**
 * An option's preference XML resource id is read through getPrefsResId.
 */
public class Option {

    /**
     * Stays at the int default 0 unless set from outside this class.
     */
    private int prefsResId;
    
    public int getPrefsResId() {
        return prefsResId;
    }
}
