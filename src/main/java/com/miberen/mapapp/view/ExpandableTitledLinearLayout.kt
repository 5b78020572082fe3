/*
 * Vertical LinearLayout whose first child is an inflated title row with text, an optional
 * background color and an expand/collapse icon. Tapping the title row flips expanded, which swaps
 * the icon, and then reports the new state to the listener. The layout itself does not show or
 * hide other children; the listener decides that. The title and color attributes are read in init
 * before the title row is inflated, so the color is applied at once.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

class ExpandableTitledLinearLayout(ctx: Context, set: AttributeSet?) : LinearLayout(ctx, set) {

    /**
     * The icon is set only when expanded is assigned, because the initializer does not run the
     * setter and init never calls updateIcon.
     */
    var expanded: Boolean = false
        set(value) {
            field = value
            updateIcon()
        }

    interface ExpandedStateListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    var expandedStateChangedListener: ExpandedStateListener? = null

    private val expandIcon: ImageView
    /**
     * hasTitleBgColor tells "no color given" apart from a color value of 0, which is transparent.
     */
    private var hasTitleBgColor = false
    private var titleBgColor = 0

    init {
        orientation = VERTICAL

        var title: String? = null

        if (set != null) {
            val a = context.obtainStyledAttributes(set, R.styleable.ExpandableTitledLinearLayout)
            if (a.hasValue(R.styleable.ExpandableTitledLinearLayout_title)) {
                title = a.getString(R.styleable.ExpandableTitledLinearLayout_title)
            }
            if (a.hasValue(R.styleable.ExpandableTitledLinearLayout_titleBgColor)) {
                setTitleBGColor(a.getColor(R.styleable.ExpandableTitledLinearLayout_titleBgColor, 0))
            }
            a.recycle()
        }
        val vTitle = LayoutInflater.from(ctx).inflate(R.layout.view_expandable_title, this, false)
        val titleLayout = vTitle.findViewById<ViewGroup>(R.id.title_group)
        if (hasTitleBgColor) {
            titleLayout.setBackgroundColor(titleBgColor)
        }
        val tvTitle = vTitle.findViewById<TextView>(R.id.tv_title)
        if (title != null) {
            tvTitle.text = title
        }

        expandIcon = vTitle.findViewById(R.id.iv_expandcollapse)
        titleLayout.setOnClickListener {
            toggleExpanded()
        }

        addView(vTitle)
    }

    /**
     * The listener is called after the setter has run, so the icon already shows the new state.
     */
    private fun toggleExpanded() {
        expanded = !expanded
        expandedStateChangedListener?.onExpandedStateChanged(expanded)
    }

    private fun updateIcon() {
        expandIcon.setImageDrawable(ContextCompat.getDrawable(context,if(expanded) R.drawable.ic_expanded else R.drawable.ic_collapsed))
    }

    private fun setTitleBGColor(@ColorInt color: Int) {
        hasTitleBgColor = true
        titleBgColor = color
    }

}
