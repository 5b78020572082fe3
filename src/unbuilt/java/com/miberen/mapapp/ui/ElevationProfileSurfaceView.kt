/*
 * Draws an elevation profile for a straight segment on a SurfaceView from a background thread. The
 * SurfaceHolder callbacks drive the thread: surfaceCreated builds it, surfaceChanged records the
 * size and starts it, and surfaceDestroyed stops and joins it, then clears the elevation reader.
 * The thread loops while running. It rebuilds the line and fill paths from elevation samples when
 * the segment differs from the last one drawn, then paints them. With no segment it draws a flat
 * line across the middle.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenRes
import util.GeoCalculator
import util.Log
import util.PathUtils
import util.ProfileTools
import util.SrtmReader
import geo.GeoPoint
import geo.ProfilePoint
import geo.ProfileSegment
import java.io.File

/**
 * Surface view that renders the elevation profile along a profile segment.
 */
class ElevationProfileSurfaceView(ctx: Context, attrs: AttributeSet?) : SurfaceView(ctx, attrs),
    SurfaceHolder.Callback {

    private val context = ctx.applicationContext
    private val srtmReader = SrtmReader()
    private val geoCalculator = GeoCalculator()
    private val profileSampler = ProfileTools.ProfileSampler()

    var profileSegment: ProfileSegment? = null

    var srtmFileCache: File? = null

    private var renderThread: RenderThread? = null

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var halfHeight = 0f

    init {
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        halfHeight = viewHeight / 2
        // running is set before start so the loop condition holds on the first pass; later size
        // changes only update the dimensions, since the thread is no longer NEW.
        renderThread?.apply {
            resume()
            if (state == Thread.State.NEW) start()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderThread = RenderThread(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        // join can be interrupted; the loop retries until the thread has ended, so the surface is
        // not drawn on after this callback returns.
        while (retry) {
            try {
                renderThread?.let {
                    it.setRunning(false)
                    it.join()
                }
                srtmReader.clear()
                retry = false
            } catch (e: InterruptedException) {
                Log.e(e)
            }

        }
    }

    private inner class RenderThread(private val holder: SurfaceHolder) : Thread() {

        @Volatile
        private var running = false
        private var segmentLength = 0.0

        private val strokePaint: Paint
        private val fillPaint: Paint

        private val linePath: Path = Path()
        private val fillPath: Path = Path()
        private val scratchPoint = GeoPoint()
        private val screenPoint = ProfilePoint()
        private var maxElevation = 200.0
        /**
         * A separate instance filled by copyFrom and compared against profileSegment to decide
         * whether the paths must be rebuilt.
         */
        private var lastSegment: ProfileSegment? = null

        init {
            strokePaint = Paint()
            strokePaint.strokeWidth = resources.getDimension(DimenRes.profile_stroke_width)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = ContextCompat.getColor(context, ColorIds.profile_line)

            fillPaint = Paint()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Color.parseColor("#33126f00")
        }

        private fun mapToScreen(distance: Double, elevation: Double, dest: ProfilePoint) {
            // Distance maps linearly to 0..viewWidth, and elevation 0..maxElevation maps to
            // bottom..top; e.g. height 400 and elevation 100 give y 200. A zero-length segment
            // puts every x at 0.
            dest.x = if (segmentLength > 0.0) (distance / segmentLength * viewWidth).toFloat() else 0f
            dest.y = viewHeight - ((elevation / maxElevation * viewHeight)).toFloat()
        }

        private fun updatePath() {
            //check if we should do something...
            if (lastSegment != null && lastSegment == profileSegment) return

            fillPath.reset()
            linePath.reset()
            profileSegment?.let {
                fillPath.moveTo(0f, viewHeight)

                val start = it.start
                val end = it.end

                segmentLength = geoCalculator.distance(start, end)
                val bearing = geoCalculator.bearing(start, end)

                // Fifty steps per segment. The loop bound runs one step past the end, so length
                // 1000 gives samples at 0, 20, …, 1000 and 1020, subject to floating-point sums.
                val dStep = segmentLength / 50.0
                var dFrom = 0.0
                while (dFrom <= segmentLength + dStep) {
                    profileSampler.pointAt(start, dFrom, bearing, scratchPoint)
                    // srtmFileCache must be set before a segment is drawn.
                    val elev = srtmReader.elevationAt(srtmFileCache!!, scratchPoint)
                    mapToScreen(dFrom, elev, screenPoint)
                    if (dFrom == 0.0) {
                        PathUtils.moveTo(linePath, screenPoint)
                    } else {
                        PathUtils.lineTo(linePath, screenPoint)
                    }
                    PathUtils.lineTo(fillPath, screenPoint)
                    dFrom += dStep
                    // A zero-length segment gives dStep 0, which would never advance dFrom, so
                    // only one sample is taken.
                    if (dStep == 0.0) break
                }

                // Closing along the bottom edge turns the fill into the area under the profile.
                fillPath.lineTo(viewWidth, viewHeight)
                fillPath.close()

                if (lastSegment == null) lastSegment = ProfileSegment()
                lastSegment!!.copyFrom(it)
            } ?: run {
                linePath.moveTo(0f, halfHeight)
                linePath.lineTo(viewWidth, halfHeight)
            }
        }

        fun resume() {
            running = true
        }

        fun setRunning(run: Boolean) {
            running = run
        }

        override fun run() {
            while (running ) {
                if (holder.surface.isValid) {
                    updatePath()
                    // lockHardwareCanvas needs API 26 (O); older devices fall back to lockCanvas,
                    // and a null canvas skips the frame.
                    val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        holder.lockHardwareCanvas()
                    } else {
                        holder.lockCanvas()
                    }
                    canvas?.let {
                        it.drawARGB(153, 0, 0, 0)
                        it.drawPath(fillPath, fillPaint)
                        it.drawPath(linePath, strokePaint)
                        holder.unlockCanvasAndPost(it)
                    }
                }
            }
        }
    }
}
