/*
 * Shared constant: a bounding box spanning Sweden's latitude and longitude range.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

interface MapBounds {
    BBox SWEDEN_BBOX = new BBox(69.1062472602, 23.9033785336, 55.3617373725, 11.0273686052);
}
