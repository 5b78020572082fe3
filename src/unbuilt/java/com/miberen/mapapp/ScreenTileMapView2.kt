/*
 * Supplies new matrices, matrix interpolations and overlay maps through factory objects, and
 * defines a gesture listener that works directly on the shared tileMatrix. Scroll, pinch and
 * rotate change the matrix live. At gesture end the listener either animates the pinch to a whole
 * number of zoom steps or puts the matrix straight back to base scale and rotation. tileMatrix is
 * written under a lock on itself, and the outer view's zoomLevel, mapRotation and map center
 * change only through this listener's settle steps.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.jvm.functions.Function0
import layers.MapOverlay
import mapview.OverlayKey
import touch.TouchGestureListener
import util.MathUtil
import util.MatrixInterpolation

class ScreenTileMapView2 {

    /**
     * Each invoke builds a new Matrix, so no two callers share one instance.
     */
    private val matrixSupplier = object : Function0<Matrix> {
        override fun invoke() = Matrix()
    }

    private val altMatrixSupplier = object : Function0<Matrix> {
        override fun invoke() = Matrix()
    }

    private val matrixInterpolationFactory = object : Function0<MatrixInterpolation> {
        override fun invoke(): MatrixInterpolation {
            return MatrixInterpolation()
        }
    }

    /**
     * Each call returns a new, empty map of overlays by key.
     */
    private val layerMapFactory = object : Function0<HashMap<OverlayKey, MapOverlay>> {
        override fun invoke(): HashMap<OverlayKey, MapOverlay> {
            return HashMap()
        }
    }

    /**
     * Handles pan, pinch and rotate gestures. After a pinch the map is animated
     * to the nearest zoom level supported by the layer.
     */
    inner class ZoomGestureListener(): TouchGestureListener {
        /**
         * Product of every relative pinch scale since onPinchStart; for example, steps of 1.1 and
         * 1.2 give 1.32.
         */
        private var pinchScale = 1f
        /**
         * Whole zoom steps the finished pinch adds after clamping; the animation end adds it to
         * zoomLevel.
         */
        private var zoomDelta = 0
        private var targetZoom = 0
        /**
         * Set by onPinchStart; onGestureEnd uses it to choose the snap animation over the plain
         * reset.
         */
        var isAnimating = false

        override fun onGestureEnd(clickX: Float, clickY: Float) {
            if (layer == null) return
            // Returns early while isZoomAnimationPending is true, leaving the matrix as the
            // gesture left it.
            if (isZoomAnimationPending) return

            if (isAnimating) {
                tileMatrix.getValues(matrixValues)

                // MathUtil.toZoomLevel turns the pinch scale into a fractional zoom offset, which
                // is then rounded to 0 decimals to get whole steps.
                val zoomfactor = MathUtil.toZoomLevel(pinchScale.toDouble()).toFloat()
                zoomDelta = MathUtil.round(zoomfactor, 0).toInt()
                targetZoom = zoomLevel + zoomDelta //constrain to zoom levels supported by the layer

                // Clamping recomputes zoomDelta so zoomLevel plus zoomDelta equals the clamped
                // target; for example, zoomLevel 17, delta 3 and maxZoom 18 give delta 1.
                if (targetZoom < layer!!.minZoom) {
                    targetZoom = layer!!.minZoom
                    zoomDelta = targetZoom - zoomLevel
                } else if (targetZoom > layer!!.maxZoom) {
                    targetZoom = layer!!.maxZoom
                    zoomDelta = targetZoom - zoomLevel
                }

                // The local copy shadows the field; the end listener reads the field through
                // this@ZoomGestureListener.
                val zoomDelta = zoomDelta
                val roundPinchFactor: Float
                // With no zoom change, 1 / pinchScale undoes the whole pinch. Otherwise only the
                // rounding remainder is undone, so the scale lands on 2^zoomDelta: a factor of
                // 1.3 with delta 1 gives 2^-0.3, about 0.81.
                roundPinchFactor = if (zoomDelta == 0) {
                    1f / pinchScale
                } else {
                    (Math.pow(2.0, zoomDelta.toDouble()) / pinchScale).toFloat()
                }

                // The target is the current matrix scaled about the gesture end point, so the
                // point under the fingers stays put while the scale is corrected.
                zoomDstMatrixOf.reset()
                synchronized(zoomDstMatrixOf) {
                    zoomDstMatrixOf.set(tileMatrix)
                    zoomDstMatrixOf.postScale(roundPinchFactor, roundPinchFactor, clickX, clickY)
                }

                // Each frame blends from the current matrix toward the target and writes the
                // result back into tileMatrix.
                val matrixProxy = MatrixInterpolation(tileMatrix, zoomDstMatrixOf)
                val anim = ValueAnimator.ofFloat(0f, 1f)
                anim.duration = 350
                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // After the snap, the zoom change moves into zoomLevel, and the matrix is
                        // rebuilt from baseScale times overZoomFactor plus mapRotation, so it
                        // carries no leftover scale.
                        centerTile(centerX, centerY, animationAnchor)

                        // Reset tileMatrix to base scale and map rotation
                        synchronized(tileMatrix) {
                            val scale = baseScale * overZoomFactor
                            tileMatrix.setScale(scale, scale, centerX, centerY)
                            tileMatrix.postRotate(mapRotation, centerX, centerY)
                        }

                        // Update center position and zoom level
                        setMapCenter(animationAnchor)
                        zoomLevel += this@ZoomGestureListener.zoomDelta.toInt()

                        isZoomAnimating = false
                        // isAnimating stays true only if pinchZoomActive is still set when the
                        // animation ends.
                        isAnimating = pinchZoomActive
                        invalidate()
                        // Notify callback if zoom level changed
                        if (this@ZoomGestureListener.zoomDelta != 0) callback?.onZoomLevelChanged(zoomLevel)
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
                anim.addUpdateListener { animation ->
                    val fraction = animation.animatedValue as Float
                    matrixProxy.interpolate(fraction, matrixValues)
                    synchronized(tileMatrix) { tileMatrix.setValues(matrixValues) }
                    invalidate()
                }

                anim.start()
            } else {
                // Reset tileMatrix to base scale and map rotation
                centerTile(centerX, centerY, animationAnchor)
                synchronized(tileMatrix) {
                    val scale = baseScale * overZoomFactor
                    tileMatrix.setScale(scale, scale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }

                setMapCenter(animationAnchor)
                invalidate()
            }
        }

        override fun onGestureCancel() {
        }

        override fun onSwipe(swipeX: Float, swipeY: Float) {
        }

        override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
            synchronized(tileMatrix) {
                // Scrolling only translates the matrix; the new map center is taken at gesture end
                // through setMapCenter.
                tileMatrix.postTranslate(distanceX, distanceY)
            }
            invalidate()
            return true
        }

        override fun onPinchStart(): Boolean {
            pinchScale = 1f
            isAnimating = true
            isZoomAnimating = true
            return true
        }

        override fun onPinch(
            detectorFocusX: Float,
            detectorFocusY: Float,
            relativePinchScale: Float,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            pinchScale *= relativePinchScale
            synchronized(tileMatrix) {
                // The translation is applied before the scale about the focus point, so the pinch
                // pans and zooms in one update.
                tileMatrix.postTranslate(distanceX, distanceY)
                tileMatrix.postScale(
                    relativePinchScale,
                    relativePinchScale,
                    detectorFocusX,
                    detectorFocusY
                )
            }
            invalidate()

            return true
        }

        override fun onMoved(dx: Float, dy: Float) {
            callback?.onMapMoved(dx, dy)
        }

        override fun onRotate(deltaX: Float, deltaY: Float, deltaDegrees: Float): Boolean {
            // With tiles disabled, rotation returns false and leaves both the matrix and
            // mapRotation unchanged.
            if (!isTilesEnabled) return false

            synchronized(tileMatrix) {
                tileMatrix.postRotate(deltaDegrees, deltaX, deltaY)
                // mapRotation is updated in the same lock as the matrix so both stay in step; the
                // callback receives its negation.
                mapRotation += deltaDegrees
            }

            invalidate()

            callback?.onMapRotated(-mapRotation)

            return true
        }

        override fun isEnabled(): Boolean {
            return true
        }
    }
}
