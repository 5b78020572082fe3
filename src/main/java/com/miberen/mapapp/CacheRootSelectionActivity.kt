/*
 * Hosts CacheRootDialogFragment so the user can pick a cache root directory. The chosen path is
 * saved under "sdcard.cache.root", together with a flag marking that it came from the list. Then
 * this activity finishes and NSMapAppStartActivity is started.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import java.io.File
import com.miberen.mapapp.dlg.CacheRootDialogFragment

class CacheRootSelectionActivity : AppCompatActivity(), CacheRootDialogFragment.OnRootSelectedListener {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.cache_root_selection)

		// The dialog is added only on first creation; after recreation the fragment manager
		// restores the existing one, so no duplicate is added.
		if (savedInstanceState == null) {
			val f = CacheRootDialogFragment()
			f.arguments = Bundle().apply {
				putBoolean("show_on_1_choice", true)
			}
			supportFragmentManager.beginTransaction()
				.add(R.id.fragment_container, f, "dialog")
				.commit()
		}
	}

	override fun onRootSelected(cacheRoot: File) {
		val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
		editor.putString("sdcard.cache.root", cacheRoot.absolutePath)
		editor.putBoolean("cache_selected_from_list", true)
		// apply() updates the in-memory preferences at once, so the start activity launched below
		// already sees the new root.
		editor.apply()

		finish()
		val newIntent = Intent(this@CacheRootSelectionActivity, NSMapAppStartActivity::class.java)
		startActivity(newIntent)
	}
}
