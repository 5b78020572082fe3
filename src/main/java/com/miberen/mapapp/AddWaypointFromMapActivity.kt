/*
 * Screen that edits a waypoint passed in the intent extra "wp", lets the user pick an icon, a
 * parent folder and a photo, then inserts it into WayPointStore. Editing state lives in
 * AddWaypointViewModel, so the extra is read only on first creation and later recreations reuse
 * the held waypoint. Photos flow from launchPhotoPicker through photoPickerLauncher and
 * PhotoHelper.handleResult into the view model, the photo fragment and the thumbnail. Saving can
 * start from the save button, the Done key on the description field, or the positive button of the
 * exit dialog shown on back; saveWaypoint then finishes, and finish releases the view model.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.miberen.mapapp.ui.FolderSpinnerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.dlg.IconSelectDialog
import com.miberen.mapapp.dlg.ListSelectDialog
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.PhotoHelper
import java.io.File

class AddWaypointFromMapActivity : AppCompatActivity(), TextView.OnEditorActionListener, ListSelectDialog.OnItemSelectedListener, AlertOptionsDialog.OnAlertResultListener {

    private lateinit var btIcon: ImageButton
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var etName: TextInputEditText
    private lateinit var etDesc: TextInputEditText
    private lateinit var tvCoords: TextView
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var folderSpinner: Spinner
    private lateinit var folderParent: View
    private lateinit var btSave: FloatingActionButton
    private lateinit var viewSwitcherPhoto: ViewSwitcher

    /**
     * Holds the waypoint being edited, the chosen photo file and the photo flag, so they outlive
     * view recreation.
     */
    private val viewModel: AddWaypointViewModel by viewModels()

    private lateinit var mapIcons: WaypointIconFactory
    private lateinit var wpMan: WayPointStore

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. Non-OK results are ignored; on success the URI and file go to the
     * view model, the photo fragment and the thumbnail, and an error message from PhotoHelper is
     * shown as a toast instead.
     */
    private val photoPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            val intent = it.data
            val context: Context = this
            PhotoHelper.handleResult(context, intent, object : PhotoHelper.PhotoResultCallback {
                override fun onPhotoResult(result: Pair<Uri, File>?, errorMsg: String?) {
                    if (result != null) {
                        viewModel.setPhotoUri(result.first)
                        viewModel.photoFile = result.second
                        setPhotoUri(result.first)
                        loadThumbnail(context, result.second)
                        viewModel.hasPhoto = true
                    } else if (errorMsg != null) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "wp" extra throws immediately, since no later step can work without a
        // waypoint.
        if (savedInstanceState == null) {
            val wp = intent.getParcelableExtra<WayPoint>("wp") ?: throw IllegalStateException("")
            viewModel.waypoint = wp
        }

        wpMan = WayPointStore.getInstance(this)

        setContentView(R.layout.activity_cm_add_wp)
        findViewById<View>(R.id.scrollView1).visibility = View.GONE

        mapIcons = WaypointIconFactory(this)

        btIcon = findViewById(R.id.bt_icon)
        btIcon.setOnClickListener { onBtIconClick(it) }

        btPhoto = findViewById(R.id.bt_fab)
        btPhoto.setOnClickListener { onBtPhotoClick(it) }
        btPhoto.visibility = View.VISIBLE

        tvCoords = findViewById(R.id.tv_coords)
        ivPhotoThumb = findViewById(R.id.iv_photo_thumb)
        ivPhotoThumb.setOnClickListener { onThumbClick(it) }
        viewSwitcherPhoto = findViewById(R.id.viewswitcher_photo)

        etName = findViewById(R.id.wp_name)
        etDesc = findViewById(R.id.wp_desc)
        etDesc.setOnEditorActionListener(this)

        // Fields are filled only when the view model holds a waypoint; otherwise they keep their
        // layout contents.
        val wp = viewModel.waypoint
        if (wp != null) {
            val coordFormatter = CoordFormatterFactory.createFormatter(this)
            tvCoords.text = coordFormatter.formatCoords(this, wp.latitude, wp.longitude)
            etName.setText(wp.name)
            etDesc.setText(wp.description)
            mapIcons.getIcon(wp.category)?.let {
                btIcon.setImageResource(it.drawableId)
            }
        }

        folderParent = findViewById(R.id.folder_parent)

        folderSpinner = findViewById(R.id.spinner_folder)
        // Folders are stored points whose itemType is 1, ordered by name; with none, the folder
        // row keeps its layout visibility and parentId is never set from here.
        val folders = wpMan.queryPoints("itemType=?", arrayOf("1"), "name", null)
        if (folders.isNotEmpty()) {
            folderSpinner.adapter = FolderSpinnerAdapter(this, folders, android.R.layout.simple_spinner_dropdown_item)
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    // The adapter's item id becomes the parent id, so FolderSpinnerAdapter must
                    // report each folder's store id from getItemId.
                    viewModel.waypoint?.parentId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            folderParent.visibility = View.VISIBLE
        }

        btSave = findViewById(R.id.fab_save)
        btSave.visibility = View.VISIBLE
        btSave.setOnClickListener {
            onSaveClick(it)
        }
    }

    /**
     * Updates the on-screen photo and records the URI in the view model, so a recreated screen
     * still knows a photo was chosen.
     */
    private fun setPhotoUri(uri: Uri) {
        showPhotoFragment(uri)
        viewModel.hasPhoto = true
        viewModel.setPhotoUri(uri)
    }

    /**
     * Decodes a thumbnail into the "thumbs" cache folder; the switcher moves to child 1 only when
     * a bitmap arrives, so a failed decode leaves the current child showing.
     */
    private fun loadThumbnail(context: Context, file: File) {
        val callback = object : ((Bitmap?) -> Unit) {
            override fun invoke(bitmap: Bitmap?) {
                bitmap?.let {
                    ivPhotoThumb.setImageBitmap(it)
                    viewSwitcherPhoto.displayedChild = 1
                }
            }
        }

        PhotoHelper.decodeThumbnail(context, file, "thumb_wp_", File(context.cacheDir, "thumbs"), callback)
    }

    private fun onBtIconClick(v: View) {
        val dlg = IconSelectDialog()
        dlg.arguments = Bundle().apply {
            // Action 453 comes back as requestCode in onItemSelected, where it marks an icon
            // choice.
            putInt("action", 453)
        }
        FragmentDialogs.showDialog(this, dlg)
    }

    private fun onBtPhotoClick(v: View) {
        launchPhotoPicker()
    }

    private fun onThumbClick(v: View) {
        launchPhotoPicker()
    }

    private fun launchPhotoPicker() {
        // Request code 234 is the one onRequestPermissionsResult checks, so granting that request
        // launches the picker again.
        PhotoHelper.launchPicker(this, 234, photoPickerLauncher)
    }

    private fun onSaveClick(v: View) {
        saveWaypoint()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Done on the description field saves at once; returning false for other actions leaves
        // them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveWaypoint()
            return true
        }
        return false
    }

    /**
     * Show the fragment with the photo.
     */
    private fun showPhotoFragment(uri: Uri) {
        val fm = supportFragmentManager
        // The tag "vpFrag" is looked up first so a second photo pick updates the existing fragment
        // instead of adding another one to the container.
        val f = fm.findFragmentByTag("vpFrag")
        if (f != null) {
            (f as ViewPhotoFragment).setPhotoUri(uri)
        } else {
            val transaction = fm.beginTransaction()
            val vpFragment = ViewPhotoFragment()

            val args = Bundle()
            args.putString("photo_uri", uri.toString())
            args.putBoolean("rounded_corners", true)
            vpFragment.arguments = args

            transaction.add(R.id.container, vpFragment, "vpFrag").commit()
        }
    }

    /**
     * Save runs onPositiveClick and discard runs onNegativeClick, both through the
     * AlertOptionsDialog listener this activity implements.
     */
    fun showExitDialog() {
        val dialog = AlertOptionsDialog()
        dialog.arguments = Bundle().apply {
            putString("title", getString(R.string.unsaved_changes))
            putString("msg", getString(R.string.save_changes_question))
            putString("bt.pos.txt", getString(R.string.save))
            putString("bt.neg.txt", getString(R.string.discard))
        }
        FragmentDialogs.showDialog(this, dialog)
    }

    /**
     * Name and description are trimmed before insert. The id returned by insert is what attaches
     * the photo, so the photo can only be linked after the row exists. finish runs even with no
     * waypoint, closing the screen without saving.
     */
    private fun saveWaypoint() {
        val wp = viewModel.waypoint
        wp?.let {
            it.name = etName.text.toString().trim()
            it.description = etDesc.text.toString().trim()
            val wpId = wpMan.insert(it)
            val photoFile = viewModel.photoFile
            if (null != photoFile) {
                wpMan.attachPhoto(wpId, photoFile)
            }

            Toast.makeText(this, getString(R.string.waypoint_0_saved, it.name), Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    companion object {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, so a request for several permissions relaunches
        // the picker when the first one alone is granted.
        if (grantResults.isNotEmpty()) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 234) {
                    launchPhotoPicker()
                }
            }
        }
    }

    override fun finish() {
        // Releases the view model before closing; saving, discarding and this path all end here,
        // while onBackPressed does not reach it directly.
        viewModel.release()
        super.finish()
    }

    override fun onItemSelected(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // For an icon choice, resultCode carries the selected category, which also picks the
            // button image; an unknown category keeps the old image.
            453 -> {
                val wp = viewModel.waypoint
                wp?.let {
                    it.category = resultCode
                    mapIcons.getIcon(it.category)?.let { icon ->
                        btIcon.setImageResource(icon.drawableId)
                    }
                }
            }
            else -> return
        }
    }

    override fun onPositiveClick(requestCode: Int, data: Intent?) {
        saveWaypoint()
    }

    /**
     * Discard closes without writing anything to the store.
     */
    override fun onNegativeClick(requestCode: Int, data: Intent?) {
        finish()
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    /**
     * Back always shows the exit dialog, even when nothing was changed, so the screen closes only
     * through save or discard.
     */
    override fun onBackPressed() {
        showExitDialog()
    }
}
