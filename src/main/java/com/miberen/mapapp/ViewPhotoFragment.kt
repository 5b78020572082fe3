/*
 * Builds a fixed-height, centre-cropped ImageView in code and loads the photo into it with
 * Picasso. The photo uri is kept in the fragment's arguments. setPhotoUri records the uri and
 * loads it when a view exists. onCreateView replays the stored uri, so a uri set before the view
 * exists is shown once it is created.
 */
package com.miberen.mapapp

import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso

/**
 * Shows the photo of the argument "photo_uri", with rounded corners when "rounded_corners" is set.
 */
class ViewPhotoFragment : Fragment() {

    /**
     * Null until onCreateView runs, so setPhotoUri only stores the uri until then.
     */
    private var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val iv = ImageView(inflater.context)
        iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.photo_height))
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        if (arguments?.getBoolean("rounded_corners") == true) {
            val radius = resources.getDimension(R.dimen.photo_corner_radius)
            iv.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // Reads the view's size when the outline is requested, not when the provider
                    // is made, because width and height are still 0 before layout.
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            // Without clipping, the outline would only shape the shadow and the image would keep
            // square corners.
            iv.clipToOutline = true
        }
        imageView = iv
        arguments?.getString("photo_uri")?.let { setPhotoUri(Uri.parse(it)) }
        return iv
    }

    fun setPhotoUri(uri: Uri) {
        // Keeping the uri in the arguments lets it survive recreation; onCreateView reads it back
        // from there.
        arguments = (arguments ?: Bundle()).apply { putString("photo_uri", uri.toString()) }
        imageView?.let { Picasso.get().load(uri).fit().centerCrop().into(it) }
    }
}
