/*
 * Shares a recommendation of the app and then closes at once. It builds a plain-text send intent
 * whose subject and text include the app name and its content URI, and opens the system chooser.
 * It never sets a layout.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Empty activity just to share links of the app via share intent.
 */
class AppRecommendationActivity : Activity() {

	private fun buildShareText(): String {
		val appName = getString(R.string.app_name)
		return getString(R.string.app_recommendation_text, appName, AppHelper.getMapApp(this).contentUri.toString())
	}

	private fun buildShareSubject(): String {
		return getString(R.string.app_recommendation_subject, getString(R.string.app_name))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val intent = Intent(Intent.ACTION_SEND).apply {
			putExtra(Intent.EXTRA_SUBJECT, buildShareSubject())
			putExtra(Intent.EXTRA_TEXT, buildShareText())
			type = "text/plain"
		}
		startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
		// Finishing right after starting the chooser leaves only the chooser on screen.
		finish()
	}
}
