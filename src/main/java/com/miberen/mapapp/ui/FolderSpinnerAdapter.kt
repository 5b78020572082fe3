/*
 * Shows folder names in a spinner and maps each position back to its folder's id. The names are
 * copied once at construction, while ids are read from the list when asked.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import com.miberen.mapapp.model.WayPoint

/**
 * The folders' names for a spinner; an item's id is its folder's row id.
 */
class FolderSpinnerAdapter(context: Context, private val folders: List<WayPoint>, layout: Int) :
    ArrayAdapter<String>(context, layout, folders.map { it.name }) {

    override fun getItemId(position: Int): Long = folders[position].id

    override fun hasStableIds(): Boolean = true
}
