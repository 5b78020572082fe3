/*
 * Edits one waypoint's name, description, icon and optional photo, loaded through WaypointManager
 * by the "wpId" extra. onCreate fills the views, shows the first stored photo as a thumbnail and
 * adds a PhotoFragment tagged "vpFrag"; a new photo comes back through photoPickLauncher and
 * PhotoHelper. tempPhotoFile, photoUri and hasPhoto are shared state: hasPhoto controls the
 * visibility of menu item 234, tempPhotoFile is attached to the waypoint only in save and survives
 * recreation under "tpPath". Removing a photo asks for confirmation first, and a dialog result
 * with code 234 runs clearPhoto. Edits call markChanged; save stores the trimmed texts, updates
 * the waypoint, notifies listeners and finishes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dialog.DialogListeners
import dialog.IconPickerDialog
import dialog.SelectionDialog
import manager.WaypointManager
import model.WaypointRecord
import util.DialogHelper
import util.Log
import util.PhotoHelper
import java.io.File

/**
 * Activity to edit all data of a waypoint.
 */
class EditWaypointActivity : BaseLayerActivity(), PhotoFragment.PhotoListener, TextWatcher,
    TextView.OnEditorActionListener, SelectionDialog.DialogListener {

    private var waypoint: WaypointRecord? = null
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText

    private lateinit var btIcon: ImageButton
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var ivPhotoThumb: ImageView

    private lateinit var btPhoto: FloatingActionButton

    private lateinit var wpMan: WaypointManager

    private lateinit var mapIcons: MapIconProvider

    private var tempPhotoFile: File? = null
    private var photoUri: Uri? = null
    private var hasPhoto = false

    /**
     * Registered in a property initializer, so the launcher exists before the activity starts, as
     * AndroidX requires for result launchers.
     */
    private val photoPickLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPhotoPickResult(result)
    }

    private fun showIconChooser(view: View) {
        val dlg = IconPickerDialog()
        val args = Bundle()
        // Action 1 is the request code that onIconPicked checks before applying the chosen icon.
        args.putInt("action", 1)
        dlg.arguments = args
        DialogHelper.show(this, dlg)
    }

    private fun onPhotoFabClicked(v: View) {
        launchPhotoPicker()
    }

    private fun onThumbnailClicked(v: View) {
        launchPhotoPicker()
    }

    /**
     * Remove a photo.
     */
    private fun clearPhoto() {
        with(waypoint) {
            if (this != null) {
                // Stored photos are deleted at once, not at save time, so leaving without saving
                // does not bring them back.
                wpMan.deletePhotos(this.id)
                // Child 1 shows the thumbnail (set by loadThumbnail); switching to child 0 hides
                // it.
                viewSwitcherPhoto.displayedChild = 0
                removePhotoFragment()
                hasPhoto = false
                photoUri = null
                // Dropping tempPhotoFile means save will not attach a photo picked earlier in this
                // session.
                tempPhotoFile = null
                // Rebuilding the menu hides item 234 now that hasPhoto is false.
                invalidateOptionsMenu()
                markChanged()
            }
        }
    }

    /**
     * Handle the photo pick result.
     */
    private fun onPhotoPickResult(result: ActivityResult) {
        // Cancelled or failed picks are ignored.
        if (result.resultCode == Activity.RESULT_OK) {
            processPickedImage(this, result.data)
        }
    }

    /**
     * Process picked image - delegates to PhotoHelper.
     */
    private fun processPickedImage(context: Context, data: Intent?) {
        PhotoHelper.handlePickedImage(
            context, data, object : PhotoHelper.PhotoCallback {
                override fun onPhotoPicked(
                    photoData: kotlin.Pair<Uri, File>?, errorMsg: String?
                ) {
                    Log.info("EditWaypointDialog#onFinish result: $photoData")
                    // A null photoData with a null errorMsg does nothing.
                    if (photoData != null) {
                        photoUri = photoData.first
                        tempPhotoFile = photoData.second
                        // setPhotoUri also rebuilds the menu, so the remove item appears for the
                        // new photo.
                        setPhotoUri(photoData.first)
                        loadThumbnail(context, photoData.second)
                        hasPhoto = true
                        markChanged()
                    } else if (errorMsg != null) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }, true
        )
    }

    private fun setPhotoUri(uri: Uri) {
        showPhotoFragment(uri)
        hasPhoto = true
        photoUri = uri
        invalidateOptionsMenu()
    }

    /**
     * Load thumbnail for display.
     */
    private fun loadThumbnail(context: Context, imageFile: File) {
        // The thumbnail child is shown only when a bitmap comes back; on null the switcher keeps
        // its current child.
        PhotoHelper.loadThumb(
            context, imageFile, "thumb_wp_", CacheDirs.getThumbDir(context)
        ) { bitmap ->
            if (bitmap != null) {
                ivPhotoThumb.setImageBitmap(bitmap)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    private fun launchPhotoPicker() {
        // The same 1679 code is checked in onRequestPermissionsResult, which launches the picker
        // again once the permission is granted.
        PhotoHelper.launchPicker(this, 1679, photoPickLauncher)
    }

    /**
     * Remove the photo fragment.
     */
    private fun removePhotoFragment() {
        with(supportFragmentManager) {
            // The "vpFrag" tag is the same one used by showPhotoFragment and onCreate, so this
            // finds the fragment either of them added.
            val frag = this.findFragmentByTag("vpFrag")
            if (frag != null) {
                this.beginTransaction().remove(frag).commit()
                this@EditWaypointActivity.photoUri = null
                hasPhoto = false
            }
        }
    }

    /**
     * Show a photo / image to the user.
     */
    private fun showPhotoFragment(uri: Uri) {
        with(supportFragmentManager) {
            val frag = this.findFragmentByTag("vpFrag")
            // An existing fragment is reused, so a second fragment with the same tag is never
            // added.
            if (frag != null) {
                val f = frag as PhotoFragment
                f.showPhoto(uri)
            } else {
                this.beginTransaction().also {
                    val newFrag = PhotoFragment().apply {
                        arguments = Bundle().also { b -> b.putString("photo_uri", uri.toString()) }
                    }
                    it.add(R.id.mainEditView, newFrag, "vpFrag").commit()
                }
            }
        }
    }

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        super.onDialogResult(requestCode, data)
        // 234 is the action placed in the confirmation dialog's arguments in
        // onOptionsItemSelected.
        if (requestCode == 234) clearPhoto()
    }

    /**
     * resultCode carries the chosen icon id, not a success status.
     */
    override fun onIconPicked(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            val curWP = waypoint
            if (curWP != null) {
                curWP.icon = resultCode
                val icon = mapIcons.getIcon(curWP.icon)
                if (icon != null) {
                    btIcon.setImageResource(icon.iconRes)

                    if (photoUri == null) removePhotoFragment()
                }
                markChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_waypoint)

        findViewById<View>(R.id.btPos).visibility = View.GONE

        mapIcons = MapIconProvider(this)

        wpMan = WaypointManager.Companion.get(this)
        // Bundle.getLong returns 0 for an absent key, so -1L is used only when the intent has no
        // extras at all.
        val wpId = intent.extras?.getLong("wpId") ?: -1L
        waypoint = wpMan.getWaypoint(wpId)

        // Inside this block `this` is the waypoint, so the activity must be named as
        // this@EditWaypointActivity.
        with(waypoint) {
            if (this == null) {
                Toast.makeText(
                    this@EditWaypointActivity,
                    getString(R.string.error_loading_x, getString(R.string.waypoint)),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            }

            btIcon = findViewById<View>(R.id.bt_icon) as ImageButton
            btIcon.setOnClickListener { view -> showIconChooser(view) }

            wpName = findViewById<View>(R.id.wp_name) as EditText
            wpName.setText(this.name)
            wpName.addTextChangedListener(this@EditWaypointActivity)

            wpDesc = findViewById<View>(R.id.wp_desc) as EditText
            wpDesc.setText(this.desc)
            wpDesc.addTextChangedListener(this@EditWaypointActivity)
            wpDesc.setOnEditorActionListener(this@EditWaypointActivity)

            viewSwitcherPhoto = findViewById<View>(R.id.viewswitcher_photo) as ViewSwitcher
            // When the flag is false, the photo switcher is hidden and no stored photo is loaded.
            if (resources.getBoolean(R.bool.can_edit_waypoint_photo)) {
                btPhoto = findViewById<View>(R.id.bt_fab) as FloatingActionButton
                btPhoto.setOnClickListener { view -> onPhotoFabClicked(view) }
                btPhoto.visibility = View.VISIBLE

                ivPhotoThumb = findViewById<View>(R.id.iv_photo_thumb) as ImageView
                ivPhotoThumb.setOnClickListener { view -> onThumbnailClicked(view) }

                val photoList = wpMan.getPhotos(this.id)
                if (photoList.isNotEmpty()) {
                    // Only the first stored photo is shown, even when the waypoint has several.
                    val pi = photoList.first()
                    val photoFile = File(pi.path)
                    val uri = PhotoHelper.getUriForFile(this@EditWaypointActivity, photoFile)
                    loadThumbnail(this@EditWaypointActivity, photoFile)
                    photoUri = uri
                    hasPhoto = true
                }
            } else viewSwitcherPhoto.visibility = View.GONE

            val icon = mapIcons.getIcon(this.icon)
            if (icon != null) {
                btIcon.setImageResource(icon.iconRes)
            }

            val mngr = supportFragmentManager
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it.
            if (savedInstanceState == null) {
                val frag = PhotoFragment()
                if (this@EditWaypointActivity.photoUri != null) {
                    frag.arguments = Bundle().also {
                        with(this@EditWaypointActivity.photoUri) {
                            it.putString("photo_uri", this.toString())
                        }
                        // rounded_corners is set only on this path; fragments added by
                        // showPhotoFragment do not get it.
                        it.putBoolean("rounded_corners", true)
                    }
                    mngr.beginTransaction().add(
                        R.id.mainEditView, frag, "vpFrag"
                    ).commit()
                } else removePhotoFragment()
            }

            // Restores a picked but unsaved photo that onSaveInstanceState kept under "tpPath", so
            // it survives recreation.
            savedInstanceState?.let {
                it.getString("tpPath")?.let { path ->
                    val photoFile = File(path)
                    val uri = PhotoHelper.getUriForFile(this@EditWaypointActivity, photoFile)
                    loadThumbnail(this@EditWaypointActivity, photoFile)
                    tempPhotoFile = photoFile
                    photoUri = uri
                    hasPhoto = true
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Item id 234 is also used as the confirmation dialog's action code.
        menu.add(0, 234, 0, R.string.remove_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 234) {
            val args = Bundle()
            args.putString("title", getString(R.string.remove_photo))
            args.putString("msg", getString(R.string.remove_photo_msg))
            args.putString("bt.pos.txt", getString(R.string.remove))
            args.putInt("action", 234)
            val dlg = DialogListeners()
            dlg.arguments = args

            DialogHelper.showWithManager(supportFragmentManager, dlg)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Reruns after each invalidateOptionsMenu call, so the item follows hasPhoto.
        menu.findItem(234).isVisible = hasPhoto
        return true
    }

    override fun afterTextChanged(s: Editable) {
        markChanged()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun openPhotoViewer(imgView: ImageView, uri: Uri?, file: File?) {
        // The viewer opens only when the activity has a photoUri; the title falls back to the
        // photo string when the waypoint or its name is null.
        val localUri = this.photoUri ?: return
        val i = Intent(this, ViewPhotoActivity::class.java)
        i.putExtra("title", this.waypoint?.name ?: getString(R.string.photo))
        i.putExtra("photo_uri", localUri.toString())
        startActivity(i)
    }

    override fun save() {
        with(waypoint) {
            if (this != null) {
                // The picked file is attached only here, so leaving without saving adds nothing.
                tempPhotoFile?.let {
                    wpMan.addPhoto(this.id, it)
                }

                // Waypoint name
                this.name = wpName.text.toString().trim()

                // Waypoint desc
                this.desc = wpDesc.text.toString().trim()

                wpMan.updateWaypoint(this)

                // Listeners are notified after the update, so they read the stored data.
                WaypointChangeNotifier.notifyChanged(this.id)

                Toast.makeText(
                    this@EditWaypointActivity, R.string.saved, Toast.LENGTH_SHORT
                ).show()
            }
        }
        // finish runs even when waypoint is null.
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tempPhotoFile?.let {
            outState.putString("tpPath", it.absolutePath)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result, as from an interrupted request, is ignored, and only the first grant
        // result is checked.
        if (grantResults.isNotEmpty()) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    1679 -> {
                        launchPhotoPicker()
                    }
                }
            }
        }
    }

    companion object
}
