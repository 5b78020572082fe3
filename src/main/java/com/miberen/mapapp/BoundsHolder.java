package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

/**
 * Hold the size of the supported bounds as a BBox
 */
interface BoundsHolder {

    /**
     * the default size of the supported bounds
     */
    static final BBox BOUNDS = new BBox(80.657, 31.516, 54.5212465081, 4.3453395497);

}
