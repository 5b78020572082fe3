/*
 * Reads only the first five lines of a map calibration text file. The header line decides whether
 * the file is recognised; the other lines supply the title, the image path and the datum.
 */
package com.miberen.mapapp.ozi

import java.io.File

/**
 * The head of an OziExplorer .map file: its title, its datum and the image it calibrates.
 */
class OziInfo(val name: String?, val details: String?, val imagePath: File?) {

    companion object {
        /**
         * Null when the file is no OziExplorer map file.
         */
        fun parse(file: File): OziInfo? {
            val lines = file.bufferedReader(Charsets.ISO_8859_1).use { r -> List(5) { r.readLine() } }
            if (lines[0]?.startsWith("OziExplorer Map Data File") != true) return null
            // Backslashes become slashes so that Windows-style paths split into folders; a blank
            // line gives no image.
            val image = lines[2]?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it.replace('\\', '/')) }
            return OziInfo(lines[1]?.trim(), lines[4]?.substringBefore(',')?.trim(), image)
        }
    }
}
