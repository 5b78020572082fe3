/*
 * Shows a confirmation dialog; its positive button copies the content behind a uri into a folder
 * on the IO dispatcher and then reports back on the main thread. The uri and the folder travel in
 * the arguments set by newInstance, so the dialog survives recreation. A success goes to the
 * activity if it implements the callback interface; a failure at any step shows a toast.
 */
package com.miberen.mapapp.dlg

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.StringFormatter
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Asks to copy the file of a uri into a folder, copies it under its own name and tells the
 * activity, which implements [IPickFileFragment].
 */
class CopyFileDialogFragment : DialogFragment() {

    interface IPickFileFragment {
        fun onFileCopied()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val uri = requireArguments().getParcelable<Uri>("uri")!!
        val dir = File(requireArguments().getString("dir")!!)
        // File(...).name keeps only the last path element, so a display name "a/b.map" is written
        // as "b.map" inside dir. The fallbacks are the uri's last path segment, then "map".
        val name = File(FileUtils.getFileInfo(ctx, uri)?.name ?: uri.lastPathSegment ?: "map").name
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.copy_file)
            .setMessage(StringFormatter.getFormattedString(ctx, R.string.copy_file_to_dir, name, dir.name))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.copy_file) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    val copied = withContext(Dispatchers.IO) {
                        try {
                            // The result of mkdirs is ignored; a folder that could not be made
                            // shows up as a failing write, which the catch below handles.
                            dir.mkdirs()
                            FileUtils.writeStreamToFile(ctx.contentResolver.openInputStream(uri), File(dir, name))
                            true
                        } catch (e: Exception) {
                            AppLog.logException(e)
                            false
                        }
                    }
                    // withContext returns to the launching Main dispatcher, so the callback and
                    // the toast run on the main thread.
                    if (copied) {
                        (ctx as? IPickFileFragment)?.onFileCopied()
                    } else {
                        Toast.makeText(ctx, R.string.error_occurred, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .create()
    }

    companion object {
        fun newInstance(uri: Uri, dir: File) = CopyFileDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable("uri", uri)
                putString("dir", dir.absolutePath)
            }
        }
    }
}
