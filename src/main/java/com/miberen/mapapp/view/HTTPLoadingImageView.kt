/*
 * Image view that downloads a bitmap from imageURL on the IO dispatcher and sets it on the main
 * thread. Each assignment of a non-null imageURL, in code or from the XML attribute in init,
 * starts a new load. Only a weak reference to the last bitmap is kept. On detach the bitmap is
 * cleared from the view and recycled if recycleOnDetach is set. On the next attach, a missing
 * drawable with a previous bitmap triggers a reload from the same URL.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.miberen.mapapp.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Image view for http(s) based images using coroutine to fetch the image.
 */
class HTTPLoadingImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface ErrorListener {
        fun onError(e: Exception)
    }

    private var bitmapRef: WeakReference<Bitmap>? = null

    var errorListener: ErrorListener? = null

    var recycleOnDetach = true

    var userAgent: String? = null

    var imageURL: String? = null
        set(value) {
            field = value
            if (imageURL != null) {
                loadImageASync(imageURL!!)
            }
        }

    /**
     * Returns null after an IOException, reporting it to errorListener and the log. decodeStream
     * can also return null when it cannot decode the data.
     */
    private fun fetchBitmap(url: String): Bitmap? {
        return try {
            val urlConnection = URL(url).openConnection()
            userAgent?.let { urlConnection.setRequestProperty("User-Agent", it) }
            urlConnection.getInputStream().use {inputStream ->  BitmapFactory.decodeStream(inputStream) }
        } catch (e: IOException) {
            errorListener?.onError(e)
            AppLog.logException(e)
            null
        }
    }

    private fun loadImageASync(url: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val bitmap = withContext(Dispatchers.IO) {
                fetchBitmap(url)
            }
            // A failed load leaves the current image as it is.
            if (bitmap != null) {
                bitmapRef = WeakReference(bitmap)
                setImageBitmap(bitmap)
            }
        }
    }

    init {
        if (attrs != null) {
            val a =
                context.obtainStyledAttributes(attrs, R.styleable.HTTPLoadingImageView)
            if (a.hasValue(R.styleable.HTTPLoadingImageView_imageURL)) {
                imageURL = a.getString(R.styleable.HTTPLoadingImageView_imageURL)
            }
            a.recycle()
        }
    }

    private fun recycleBitmap() {
        if (recycleOnDetach) {
            bitmapRef?.get()?.let {
                // The view lets go of the bitmap before it is recycled; a new attach loads it again.
                setImageDrawable(null)
                it.recycle()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // bitmapRef is set only after a successful load, so a view that never loaded anything does
        // not retry here.
        if (drawable == null && bitmapRef != null) {
            imageURL?.let { loadImageASync(it) }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleBitmap()
    }
}
