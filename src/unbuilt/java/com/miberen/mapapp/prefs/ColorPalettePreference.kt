/*
 * Dialog preference whose icon is a filled circle in the colour stored under its own key, outlined
 * with a themed stroke colour. updatePreview copies the stored colour into fillPaint, using red
 * when nothing is stored, and redraws the icon. The constructor calls it once, and callers must
 * call it again after the stored colour changes.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Color palette preference.
 *
 * Call `updatePreview()` to refresh the icon after the stored color has changed.
 */
class ColorPalettePreference(ctx: Context, attrs: AttributeSet? = null) : DialogPreference(ctx, attrs) {

    private val resources = ctx.resources
    private val size = resources.getDimensionPixelSize(DimenRes.colorIconSize)
    /**
     * The radius is half the icon size, so the circle touches all four edges; for example, a
     * 48-pixel icon gives a centre and radius of 24.
     */
    private val radius = size / 2f

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.RED
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenRes.colorIconStrokeWidth)
        color = ContextCompat.getColor(ctx, ColorIds.colorIconStroke)
    }

    init {
        updatePreview()
    }

    /**
     * Draws the icon in a coroutine.
     */
    private fun loadIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            // Each call starts a new coroutine in its own scope. The drawing happens off the main
            // thread, and icon is assigned back on Main.
            icon = withContext(Dispatchers.Default){
               val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val c = Canvas(bitmap)
                c.drawCircle(radius, radius, radius, fillPaint)
                // The outline's radius is shrunk by the stroke width so the stroke, which is
                // centred on its path, stays inside the bitmap; with radius 24 and stroke 2 it
                // covers 21 to 23.
                c.drawCircle(radius, radius, radius - strokePaint.strokeWidth, strokePaint)
                BitmapDrawable(resources, bitmap)
            }
        }
    }

    /**
     * Update the preview.
     */
    fun updatePreview() {
        val key = key

        // The colour is read from this preference's own key, and the new fill colour takes effect
        // only through the redraw that follows.
        fillPaint.color = sharedPreferences.getInt(key, Color.RED)
        loadIcon()
    }
}
