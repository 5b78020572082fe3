/*
 * Asks the server for the map index stored under "mf_idx", and on a usable response opens a
 * download screen for a Mapsforge map file. The download goes into the "mapsforge" folder under
 * the app's root storage directory. onServerResponse and onError are the two callbacks passed to
 * ServerRequests.request, so one of them handles each reply. Errors are shown as a short toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import j0.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class BrowseMapsforgeMapsFragmentActivity : BaseActivity(), ResponseListener, ErrorListener {

	companion object {
		/**
		 * File.mkdir creates only the last folder, so the storage root must already exist.
		 */
		fun getDownloadDir(ctx: Context): File {
			val rootDir = StorageDirs.rootDir(ctx)
			val downloadDir = File(rootDir, "mapsforge")
			if (!downloadDir.exists()) {
				downloadDir.mkdir()
			}
			return downloadDir
		}

	}

	override fun onServerResponse(response: JSONObject?) {
		// A reply that arrives after the activity started finishing is dropped, so no fragment is
		// added to a closing activity.
		if (isFinishing) {
			return
		}

		if (response != null && response.has("result")) {
			try {
				val resArray = response.getJSONArray("result")
				// Only the first entry of "result" is used. An empty array makes getJSONObject
				// throw, which is logged below, and no download screen is shown.
				val firstMapsforgeObj = resArray.getJSONObject(0)
				if (firstMapsforgeObj != null && firstMapsforgeObj.has("tsUrl")) {
					val frag = MapDownloadFragment()
					frag.arguments = Bundle().apply {
						putString("url", firstMapsforgeObj.getString("tsUrl"))
						putString("dl.dir", getDownloadDir(applicationContext).absolutePath)
						putString("dl.fext", ".map")
						putString("contentTypeId", "mapsforge")
						putString("mime_type", "application/map")
						putBoolean("show.go_back", true)
					}
					supportFragmentManager.beginTransaction()
						.add(android.R.id.content, frag)
						.commit()
				}
			} catch (e: JSONException) {
				Log.e(e)
			}

		}
	}

	override fun onError(errorCode: ErrorListener.ErrorCode, errorMessage: String?) {
		Toast.makeText(this, errorMessage ?: getString(R.string.error_occurred),Toast.LENGTH_SHORT).show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The request is made only on first creation, so a rotation does not send it again.
		if (savedInstanceState == null) {
			val idx = ServerRequests.getStoredIndex(this, "mf_idx")
			ServerRequests.request(this, idx, this, this)
		}
	}
}
