package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.view.HTTPLoadingImageView

/**
 * Image zoomer showing an image given by URL, by drawable resource or as a preset drawable.
 */
class ImageScaleActivity : AppCompatActivity() {

    /**
     * Companion fields are shared by every instance and outlive the activity. A preset drawable or
     * the fullscreen flag stays in effect for later launches.
     */
    companion object {
        /**
         * Preset drawable, shown in place of any image given by the extras.
         */
        private var drawable: Drawable? = null

        /**
         * Hides title and status bar when set.
         */
        private var fullscreen = false
    }

    private lateinit var imgScaleView: HTTPLoadingImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView, since they
        // cannot be requested once content is added.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            supportActionBar?.hide()

        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.image_scale_activity)

        imgScaleView = findViewById(R.id.imgViewScalable)

        intent.extras?.let {
            if (it.containsKey("title")) {
                supportActionBar?.title = it.getString("title")
            }

            if (it.containsKey("bmp_url")) {
                imgScaleView.imageURL = it.getString("bmp_url")!!
            }
            
            // This is checked after bmp_url, so when both extras are given this drawable is set
            // last.
            if (it.containsKey("drawableResId")) {
                imgScaleView.setImageDrawable(
                    ContextCompat.getDrawable(this, it.getInt("drawableResId", -1))
                )
            }
        }
        // This is applied last, so a preset drawable replaces any image set from the extras.
        drawable?.let {
            imgScaleView.setImageDrawable(it)
        }
    }
}
