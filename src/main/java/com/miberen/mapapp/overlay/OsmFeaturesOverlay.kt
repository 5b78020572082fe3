/*
 * Draws line and circle map features, each coloured by its label, together with a legend box in
 * the bottom-left corner. The constructor builds every paint from resources once. drawContent
 * draws nothing unless ready is true and loadState is non-null. For any state type other than
 * TYPE_MULTIPLE it draws the view bounding box, then every line feature, then every circle
 * feature, and finally the legend. The paints and scratch objects are shared and changed while
 * drawing, so each feature's fill colour is set just before that feature is drawn.
 */
package com.miberen.mapapp.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.miberen.mapapp.CircleOverlay
import com.miberen.mapapp.MapView
import com.miberen.mapapp.PathOverlay
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.GeometryUtils
import com.miberen.mapapp.util.LocalizedStrings
import com.miberen.mapapp.util.TaggedValues
import de.miberen.tilemapview.TilemapViewResources

/**
 * Draws OSM features.
 */
class OsmFeaturesOverlay(ctx: Context) : BaseOverlay() {

    private val appContext = ctx.applicationContext
    /**
     * Index 0 is the fallback colour for any label that is null or missing from typeColors.
     */
    private val palette: IntArray
    private val padding: Float
    private val smallPadding: Float

    private var ready = false

    private val labelPaint =  Paint()
    private val legendTextPaint = Paint()
    private val legendTextSize: Float
    private val legendBgPaint = Paint()
    private val swatchPaint = Paint()
    private val outlinePaint = Paint()
    private val swatchStrokePaint = Paint()
    private val highlightPaint: Paint
    private val textBounds = Rect()

    /**
     * These scratch objects are reused on every frame instead of being allocated per draw.
     */
    private val renderHelper = GeometryUtils()
    private val scratchBox = BBox()
    private val scratchPath = Path()
    private val viewBox = BBox()

    private var loadState: TaggedValues.TaggedItem? = null

    /**
     * Maps each label to a colour; its key set also decides which legend rows appear, in HashMap
     * iteration order.
     */
    private val typeColors = HashMap<String, Int>()

    private var lineFeatures = ArrayList<PathOverlay>()
    private var polygonFeatures = ArrayList<CircleOverlay>()

    init {
        val res = ctx.resources
        palette = intArrayOf(
                Color.parseColor("#cccc33cc"),
                Color.parseColor("#cccccc33"),
                Color.parseColor("#cc33cccc"),
                res.getColor(TilemapViewResources.ColorIds.waypoint_orange),
                res.getColor(TilemapViewResources.ColorIds.mc_mag0),
                res.getColor(TilemapViewResources.ColorIds.mc_yellow0)
        )
        padding = res.getDimension(TilemapViewResources.DimenIds.dp12)
        smallPadding = res.getDimension(TilemapViewResources.DimenIds.dp6)

        labelPaint.isAntiAlias = true
        labelPaint.color = Color.parseColor("#cc33cccc")
        labelPaint.textSize = res.getDimension(TilemapViewResources.DimenIds.sp14)


        legendTextPaint.isAntiAlias = true
        legendTextPaint.color = Color.parseColor("#ff111111")
        legendTextSize = res.getDimension(TilemapViewResources.DimenIds.sp12)
        legendTextPaint.textSize = legendTextSize
        legendTextPaint.textAlign = Paint.Align.LEFT


        legendBgPaint.isAntiAlias = true
        legendBgPaint.color = Color.parseColor("#66ffffff")
        legendBgPaint.style = Paint.Style.FILL

        swatchPaint.isAntiAlias = true
        swatchPaint.style = Paint.Style.FILL

        swatchStrokePaint.isAntiAlias = true
        swatchStrokePaint.style = Paint.Style.STROKE
        swatchStrokePaint.color = Color.parseColor("#cc333333")
        swatchStrokePaint.strokeWidth = res.getDimension(TilemapViewResources.DimenIds.dp2)


        // The copy keeps antialiasing and STROKE style, then switches to a white, thicker dp3
        // stroke used to outline enabled features.
        highlightPaint = Paint(swatchStrokePaint)
        highlightPaint.color = Color.parseColor("#ffffffff")
        highlightPaint.strokeWidth = res.getDimension(TilemapViewResources.DimenIds.dp3)
    }

    /**
     * A null type and an unmapped type both resolve to palette[0].
     */
    private fun colorForType(type: String?): Int {
        return type?.run {
            typeColors[type] ?: palette[0]
        } ?: palette[0]
    }

    /**
     * Stacks one row per typeColors entry upward from the bottom edge. Example: mh 1000, padding
     * 12, textSize 12, three entries gives lineHeight 18 and centerY = 1000 - 12 - 54 = 934. The
     * background then spans y 910 to 988, which ends padding above the bottom.
     */
    private fun drawLegend(canvas: Canvas, mapView: MapView) {
        val mh = mapView.height
        val x = padding
        val lineHeight = legendTextPaint.textSize * 1.5f
        var centerY = mh - padding - typeColors.size * lineHeight

        // The keys are taken once so the measuring loop and the drawing loop see the same order.
        val keys = typeColors.keys.toTypedArray()

        val swatch = RectF()
        var width = 0
        for (i in 0 until typeColors.size) {
            val text = keys[i]
            legendTextPaint.getTextBounds(text, 0, text.length, textBounds)
            width = Math.max(width, textBounds.width())
        }
        // The width covers the widest key, three paddings and one swatch; the height covers all
        // rows plus padding above and below.
        swatch.set(0f, 0f, width + x * 3 + legendTextSize, typeColors.size * lineHeight + padding * 2)
        swatch.offset(x, centerY - padding * 2)
        canvas.drawRect(swatch, legendBgPaint)

        for (i in 0 until typeColors.size) {
            val text = keys[i]
            // Builds a square swatch legendTextSize wide at x = 2*padding. It is raised by 0.3 of
            // the text size because centerY is the text baseline, not the middle of the text.
            swatch.set(0f, -legendTextSize / 2f, legendTextSize, legendTextSize / 2)
            swatch.offset(x * 2, centerY)
            swatch.offset(0f, -legendTextPaint.textSize * 0.3f)
            swatchPaint.color = colorForType(text)
            canvas.drawRect(swatch, swatchPaint)
            // The same rectangle is drawn twice, first filled and then outlined.
            canvas.drawRect(swatch, swatchStrokePaint)

            canvas.drawText(LocalizedStrings.translate(text), x * 3 + legendTextSize, centerY, legendTextPaint)
            centerY += lineHeight
        }
    }

    override fun getTitle(ctx: Context) = "OSM Features"

    override fun drawContent(c: Canvas, mapView: MapView, m: Matrix) {
        if (!ready) return

        val state = loadState ?: return

        // The view bounds are refreshed on every frame before anything is drawn.
        mapView.getViewBounds(viewBox)

        val mw = mapView.width
        val mh = mapView.height

        when(state.type) {
            TaggedValues.TaggedItem.TYPE_MULTIPLE -> {
                if (debugEnabled) {
                    // shr 1 halves the width and height, so the label is centred on the view.
                    c.drawText(state.label, (mw shr 1).toFloat(), (mh shr 1).toFloat(), labelPaint)
                }
            }
            else -> {
                // The timer covers the bounding box, all features and the legend.
                val startTS = System.currentTimeMillis()

                renderHelper.drawBoundingBox(c, mapView, viewBox, legendBgPaint)

                for (po in lineFeatures) {
                    val type = po.label
                    // swatchPaint is shared, so its colour must be set right before each feature
                    // draws.
                    swatchPaint.color = colorForType(type)
                    // Enabled features get the white highlight outline, and disabled ones get the
                    // dark stroke.
                    po.draw(c, mapView, scratchBox, swatchPaint, if (!po.isEnabled) swatchStrokePaint else highlightPaint, scratchPath)
                }


                for (po in polygonFeatures) {
                    val type = po.label
                    swatchPaint.color = colorForType(type)
                    po.draw(c, mapView, scratchBox, swatchPaint, if (!po.isEnabled) swatchStrokePaint else highlightPaint, Unit)
                }

                // The legend is drawn last so it sits above every feature.
                drawLegend(c, mapView)

                if (debugEnabled) {
                    val duration = System.currentTimeMillis() - startTS
                    c.drawText("${state.items.size} : $duration", (mw shr 1).toFloat(), (mh shr 1).toFloat(), labelPaint)
                }
            }
        }
    }

    companion object {
        /**
         * This flag lives in the companion object, so all instances share it.
         */
        private var debugEnabled: Boolean = true
    }
}
