/*
 * Shows how many search history entries are stored and lets the user delete all of them. onCreate
 * binds the views and calls updateUI, which counts entries on the IO dispatcher and then sets the
 * texts and the button on the main thread. A click either finishes the activity or deletes
 * everything on IO and calls updateUI again, chosen by the empty flag that updateUI sets.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import search.SearchManager

/**
 * Activity to delete the search history's entries.
 */
class DeleteSearchHistoryEntriesActivity : BaseActivity() {

    /**
     * Uses the main dispatcher, so view changes made after each IO call run on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var tvEntries: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var btDelete: Button
    private lateinit var prgContainer: View

    /**
     * Stays false until the first count finishes, so an early click starts a delete rather than
     * closing.
     */
    private var empty = false

    private lateinit var searchMan: SearchManager

    private fun deleteSearchHistoryEntries() {
        scope.launch {
            prgContainer.visibility = View.VISIBLE

            // Deletion runs off the main thread, and the progress view stays visible until it
            // returns.
            withContext(Dispatchers.IO) {
                searchMan.deleteAll()
            }

            prgContainer.visibility = View.GONE
            // Counts again rather than assuming zero, so the texts and the flag come from the
            // stored data.
            updateUI()
        }
    }

    private fun onDeleteClick(v: View?) {
        if (empty) {
            finish()
        } else {
            deleteSearchHistoryEntries()
        }
    }

    private fun updateUI() {
        scope.launch {
            val count = withContext(Dispatchers.IO) {
                searchMan.count()
            }

            // The count is passed twice: once to pick the plural form and once to fill in the
            // number.
            val entries = resources.getQuantityString(R.plurals.entries, count, count)
            tvEntries.text = getString(R.string.entries_found, entries)
            if (count > 0) {
                tvQuestion.visibility = View.VISIBLE
                btDelete.setText(R.string.delete)
                btDelete.visibility = View.VISIBLE
            } else {
                tvQuestion.visibility = View.GONE
                btDelete.setText(R.string.close)
            }
            // Once this is true, the next click closes the activity instead of deleting.
            empty = count <= 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.delete_search_history_entries)

        tvEntries = findViewById(R.id.tv_entries)
        tvQuestion = findViewById(R.id.tv_question)
        btDelete = findViewById(R.id.bt_delete)
        prgContainer = findViewById(R.id.progress)

        prgContainer.visibility = View.GONE

        btDelete.setOnClickListener { onDeleteClick(it) }

        searchMan = SearchManager.get(this)

        updateUI()
    }
}
