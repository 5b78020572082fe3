/*
 * Base for preferences that open a styling dialog and use a drawn preview as their icon. During
 * construction it reads the colour and line width from the default shared preferences, falling
 * back to PreferenceDefaults under the same keys, and then renders the icon. Subclasses draw the
 * preview through createPreviewStyle and can read color and lineWidth but not set them.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.PreferenceDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import u.MapOverlay

/**
 * A base class for all preferences showing a dialog for styling map related things.
 */
abstract class BaseStyleDialogPreference(ctx: Context, private val colorPreferenceKey: String, private val lineWidthPreferenceKey: String, attrs: AttributeSet?) : DialogPreference(ctx, attrs) {

    protected val resources: Resources = ctx.resources
    private val previewSize = resources.getDimensionPixelSize(DimenRes.styleIconSize)
    protected var lineWidth = resources.getDimension(DimenRes.defaultLineWidth)
        private set
    protected var color = Color.BLACK
        private set

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val defaults = PreferenceDefaults.getInstance(ctx)

    init {
        // Preferences load before the icon is drawn, so the preview uses the stored colour and
        // width.
        loadPreferences()
        loadIcon()
    }

    private fun loadIcon() {
        // The bitmap is drawn on Dispatchers.Default, and icon is assigned once the coroutine is
        // back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val iconDrawable = withContext(Dispatchers.Default){
                val icon = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(icon)
                // Each checkerboard cell is an eighth of the icon, by integer division; for
                // example, a 64-pixel icon gets 8-pixel squares.
                StylePreviewView.drawCheckerboard(canvas, previewSize, previewSize, previewSize / 8)

                createPreviewStyle().draw(canvas)
                BitmapDrawable(resources, icon)
            }

            icon = iconDrawable
        }
    }

    private fun loadPreferences() {
        // Each cast throws if the defaults hold no value for the key, or a value of a different
        // type.
        color = sharedPreferences.getInt(colorPreferenceKey, defaults.get(colorPreferenceKey) as Int)
        lineWidth = sharedPreferences.getFloat(lineWidthPreferenceKey, defaults.get(lineWidthPreferenceKey) as Float)
    }

    protected abstract fun createPreviewStyle(): MapOverlay
}
