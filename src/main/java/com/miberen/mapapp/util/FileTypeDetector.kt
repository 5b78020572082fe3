/*
 * Detects a map file's format by comparing at most its first 32 bytes, read through the content
 * resolver, against known signatures; only if none matches does it fall back to the file name's
 * extension. The detected type also picks the class that reads it. Unknown has none, archives go
 * to the zip tile provider, and all other types are passed by id to AddLocalRenderedMapActivity.
 */
package com.miberen.mapapp.util

import android.content.Context
import android.net.Uri
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileCacheInfo
import com.miberen.mapapp.ZipTileProvider

/**
 * Tells the kind of a map file from its first bytes (and, for Garmin maps, its extension).
 */
object FileTypeDetector {

    /**
     * The map formats; ids 1 to 5 are the map file picker's request codes.
     */
    enum class DetectedFileType(val id: Int, private val labelRes: Int) {
        UNKNOWN(0, R.string.map_format_unknown),
        OZI(1, R.string.map_format_ozi),
        GDAL_GENERIC(2, R.string.map_format_gdal),
        MAPSFORGE(3, R.string.map_format_mapsforge),
        GARMIN(4, R.string.map_format_garmin),
        MBTILES(5, R.string.map_format_mbtiles),
        GEOPDF(6, R.string.map_format_geopdf),
        GTIFF(7, R.string.map_format_gtiff),
        ARCHIVE(8, R.string.map_format_archive);

        fun describe(ctx: Context): String = ctx.getString(labelRes)

        companion object {
            // Ids that match no type, e.g. 9 or -1, give UNKNOWN instead of throwing.
            fun fromId(id: Int): DetectedFileType = values().firstOrNull { it.id == id } ?: UNKNOWN
        }
    }

    /**
     * Signatures are tested in list order as string prefixes. The longest has 25 characters, which
     * fits within the 32 bytes read.
     */
    private val magics = listOf(
        "SQLite format 3\u0000" to DetectedFileType.MBTILES,
        "PK\u0003\u0004" to DetectedFileType.ARCHIVE,
        "%PDF" to DetectedFileType.GEOPDF,
        "II*\u0000" to DetectedFileType.GTIFF,
        "MM\u0000*" to DetectedFileType.GTIFF,
        "mapsforge binary OSM" to DetectedFileType.MAPSFORGE,
        "OziExplorer Map Data File" to DetectedFileType.OZI
    )

    fun detectFileType(ctx: Context, uri: Uri): DetectedFileType {
        val head = ByteArray(32)
        val n = try {
            // One read may return fewer than 32 bytes, or -1 at the end of the stream. A null
            // stream or an exception counts as 0 bytes.
            ctx.contentResolver.openInputStream(uri)?.use { it.read(head) } ?: 0
        } catch (e: Exception) {
            AppLog.logException(e)
            0
        }
        // maxOf turns -1 into 0. ISO-8859-1 maps each byte to one char, so binary signatures
        // compare byte for byte.
        val text = String(head, 0, maxOf(n, 0), Charsets.ISO_8859_1)
        magics.firstOrNull { text.startsWith(it.first) }?.let { return it.second }
        val name = FileUtils.getFileInfo(ctx, uri)?.name
        // Only a case-insensitive "img" extension gives GARMIN, and only when no signature
        // matched.
        return if ("img".equals(FileUtils.getExtension(name), true)) DetectedFileType.GARMIN else DetectedFileType.UNKNOWN
    }

    /**
     * The layer class that reads the format: the zip tile provider for archives, the app's map file
     * classes for the picker's formats.
     */
    fun getTileCacheClass(ctx: Context, type: DetectedFileType): Class<out TileCacheInfo>? = when (type) {
        DetectedFileType.UNKNOWN -> null
        DetectedFileType.ARCHIVE -> ZipTileProvider::class.java
        else -> AddLocalRenderedMapActivity.getTileCacheClass(ctx, type.id)
    }
}
