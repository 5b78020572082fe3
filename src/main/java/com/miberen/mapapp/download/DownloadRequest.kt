/*
 * Holds one download as an immutable value that can cross component boundaries as a Parcelable.
 * writeToParcel and CREATOR must keep exactly the same field order. The pending intent is private
 * and read through its getter.
 */
package com.miberen.mapapp.download

import android.app.PendingIntent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A file download for ADownloadService: the URL, the file Uri it is saved to, the text its
 * notifications show and the caller's content type id; optionally the intent its finished or
 * failed notification opens.
 */
data class DownloadRequest(
    val url: String,
    val destUri: Uri,
    val description: String,
    val contentTypeId: String,
    val notificationEnabled: Boolean = true,
    private val pendingIntent: PendingIntent? = null,
) : Parcelable {

    fun getPendingIntent(): PendingIntent? = pendingIntent

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(destUri, flags)
        dest.writeString(description)
        dest.writeString(contentTypeId)
        // Written as 1 or 0; createFromParcel reads any non-zero value as true.
        dest.writeInt(if (notificationEnabled) 1 else 0)
        dest.writeParcelable(pendingIntent, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadRequest> {
            override fun createFromParcel(source: Parcel) = DownloadRequest(
                source.readString()!!,
                source.readParcelable(Uri::class.java.classLoader)!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt() != 0,
                source.readParcelable(PendingIntent::class.java.classLoader),
            )

            override fun newArray(size: Int) = arrayOfNulls<DownloadRequest>(size)
        }
    }
}
