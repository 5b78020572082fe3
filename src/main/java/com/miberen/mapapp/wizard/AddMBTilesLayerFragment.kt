/*
 * Forwards its path argument and the MBTiles layer class name to AddLocalRenderedMapActivity, then
 * finishes its host activity.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.MBTilesCacheInfo

/**
 * Adds the MBTiles file of its "fPath" argument as a layer: the map-file screen reads, previews
 * and saves it with the MBTiles layer class; its host then closes.
 */
class AddMBTilesLayerFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = requireActivity()
        // Only on first creation: a fragment restored from saved state, or one whose host is
        // already finishing, starts nothing, so the screen opens once.
        if (savedInstanceState == null && !host.isFinishing) {
            startActivity(Intent(host, AddLocalRenderedMapActivity::class.java)
                .putExtra("fpath", arguments?.getString("fPath"))
                .putExtra("lc_tc_classes", arrayOf(MBTilesCacheInfo::class.java.name)))
            host.finish()
        }
    }
}
