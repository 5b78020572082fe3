/*
 * Passing true to resolveAttribute follows references down to the final value; for a colour
 * attribute, value.data is the packed ARGB int.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue

/**
 * The colour that the context's theme gives the attribute (0 if the theme has none).
 */
fun resolveThemeColor(ctx: Context, attr: Int): Int {
    val value = TypedValue()
    return if (ctx.theme.resolveAttribute(attr, value, true)) value.data else 0
}
