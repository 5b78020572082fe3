/*
 * Shows one photo, given as a URI in the intent extras, with Picasso, then fades it in over a
 * transition image. onCreate reads the photo's EXIF data first, then loads the image, because
 * loadImage rotates the view by the EXIF angle. The stored photoUri drives the options menu:
 * opening the photo in another app, or sharing it. When the activity finishes, the loaded view is
 * hidden and the transition image is restored, so the return transition runs on it.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import com.miberen.mapapp.ui.ScalableImageView
import com.miberen.mapapp.view.PinchZoomImageView
import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.PhotoHelper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File

/**
 * To view a photo.
 *
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.OnScaleListener {

    /**
     * This is the shared-element view. It stays visible until the full image has loaded and faded
     * in, and it is set back to full opacity when the activity finishes.
     */
    private lateinit var imageViewTransition: ImageView
    private lateinit var imageView: PinchZoomImageView
    private lateinit var toolbar: Toolbar
    /**
     * Stays null when PhotoHelper.resolveFile finds no file for the URI. It is passed as is to
     * getRotationDegrees.
     */
    private var exifInterface: ExifInterface? = null
    /**
     * Set in onCreate from the "photo_uri" extra. While it is null, the external and share actions
     * do nothing.
     */
    private var photoUri: Uri? = null

    private fun loadImage(uri: Uri) {
        // fit() sizes the image to the view's bounds. On error nothing is animated, so the
        // transition image stays on screen.
        Picasso.get().load(uri).fit().centerInside().into(imageView, object : Callback {
            override fun onError(e: Exception?) {}
            override fun onSuccess() {
                // fades the loaded image in over the transition image
                val animator = ValueAnimator.ofFloat(0f, 1f)
                animator.repeatCount = 0
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.duration = 300L
                // Both alphas are driven by one value. At 0.25 the photo is at 0.25 and the
                // transition image at 0.75, so the two always add up to 1.
                animator.addUpdateListener { animation ->
                    imageView.alpha = animation.animatedValue as Float
                    imageViewTransition.alpha = 1f - (animation.animatedValue as Float)
                }
                animator.start()
            }
        })
        // The rotation is applied right away, without waiting for Picasso's callback. A result of
        // 0 leaves the view's current rotation unchanged.
        val degrees = PhotoHelper.getRotationDegrees(exifInterface)
        if (degrees != 0f) {
            imageView.rotation = degrees
        }
    }

    private fun loadFullSizeImage(uri: Uri) {
        loadImage(uri)

        AppLog.logInfo("loadFullSizeImage()")
    }

    override fun onScale(scale: Float) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.view_photo_activity)

        imageView = findViewById(R.id.iv)
        imageViewTransition = findViewById(R.id.iv_transition)
        // Gives the transition view the name "view:image", so the activity transition can match it
        // as a shared element.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        intent.extras?.let { extras ->
            if (extras.containsKey("thumb_fpath")) {
                extras.getString("thumb_fpath")?.let { thumbFilepath ->
                    val file = File(thumbFilepath)
                    file.exists()
                }
            }
            if (extras.containsKey("photo_uri")) {
                val uri = Uri.parse(extras.getString("photo_uri"))
                uri?.let { photoUri ->
                    PhotoHelper.resolveFile(this, photoUri)?.let {
                        // This must be read before loadFullSizeImage, because loadImage takes its
                        // rotation from exifInterface.
                        exifInterface = ExifInterface(it.absolutePath)
                    }
                    // Runs even when no file was resolved, in which case no EXIF rotation is
                    // applied.
                    loadFullSizeImage(photoUri)
                }
                this.photoUri = uri
            }
            if (extras.containsKey("title")) {
                supportActionBar?.title = extras.getString("title")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The external-open item always shows as an action. The share item below stays in the
        // overflow menu.
        menu.add(0, MENU_ITEM_EXTERNAL, 0, R.string.extappview)
            .setIcon(R.drawable.ic_open_in_new_black_24dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, MENU_ITEM_SHARE_PHOTO, 0, R.string.z_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                supportFinishAfterTransition()
                return true
            }
            MENU_ITEM_EXTERNAL -> {
                photoUri?.let { PhotoHelper.openExternal(this, it) }
                return true
            }
            MENU_ITEM_SHARE_PHOTO -> {
                // Any exception thrown while sharing is logged, and the item still counts as
                // handled.
                try {
                    photoUri?.let { uri ->
                        PhotoHelper.shareImage(this, uri)
                    }

                } catch (e: Exception) {
                    AppLog.logException(e)
                }
                return true
            }
            3 -> {
                AlertOptionsDialog().also { dlg ->
                    val args = Bundle()
                    args.putString("title", "ExifData")
                    args.putString("msg", PhotoHelper.getExifText(this, exifInterface!!))
                    args.putBoolean("bt.neg.visible", false)
                    dlg.arguments = args
                    FragmentDialogs.showDialog(supportFragmentManager, dlg)
                }
                return true
            }
        }
        // Returning false for ids not handled here lets the default menu handling go on.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Hides the external-open item while there is no photo URI to open.
        menu.findItem(MENU_ITEM_EXTERNAL)?.isVisible = photoUri != null
        return true
    }

    companion object {
        private const val MENU_ITEM_EXTERNAL = 1
        private const val MENU_ITEM_SHARE_PHOTO = 2
    }

    /**
     * Hides the zoomable view and makes the transition image fully opaque before calling super, so
     * the exit transition animates the transition image instead of a faded one.
     */
    override fun supportFinishAfterTransition() {
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f
        super.supportFinishAfterTransition()
    }
}
