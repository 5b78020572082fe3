/*
 * Stores a map view's centre and integer zoom level as a Parcelable. fromView takes a snapshot of
 * a MapView, and createFromParcel reads the three values back in the order writeToParcel wrote
 * them.
 */
package com.miberen.mapapp

import android.os.Parcel
import android.os.Parcelable

/**
 * The centre and zoom level of a map view, kept in a saved-instance bundle.
 */
class MapState(val centerLatitude: Double, val centerLongitude: Double, val zoom: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(centerLatitude)
        dest.writeDouble(centerLongitude)
        dest.writeInt(zoom)
    }

    companion object CREATOR : Parcelable.Creator<MapState> {
        fun fromView(mapView: MapView) = MapState(mapView.latitude, mapView.longitude, mapView.zoomLevel)

        /**
         * The argument order matches the write order: latitude, then longitude, then zoom.
         */
        override fun createFromParcel(source: Parcel) = MapState(source.readDouble(), source.readDouble(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<MapState>(size)
    }
}
