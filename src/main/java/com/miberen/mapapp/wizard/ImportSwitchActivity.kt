/*
 * Routes a file opened through an intent to one of three import screens. onCreate reads the uri
 * and a flag from the intent, and checkFileTypeAndContinue then decides on the IO dispatcher what
 * kind of file it is, first by extension and, for any other extension, by letting FileTypeDetector
 * inspect the content. When the activity was not started from within the app, the file is copied
 * into the temp dir so the next screen can still read it, and isInsideDir guards where that copy
 * lands. Finally the chosen activity is started on the main thread with the copied or original
 * uri, and this one finishes.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.ImportActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RestoreActivity
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileTypeDetector
import com.miberen.mapapp.util.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity to check what to do with the file that was opened.
 */
class ImportSwitchActivity : AppCompatActivity() {

    /**
     * Carries the decision made on the IO dispatcher: Map leads to AddMapAssistantActivity,
     * GeoItems to ImportActivity and BackupFile to RestoreActivity.
     */
    private class ImportChoice(val type: ImportType) {
        enum class ImportType {
            Map, GeoItems, BackupFile
        }
    }

    /**
     * Set in onCreate from the intent extra; the default false makes the file be copied before it
     * is forwarded.
     */
    private var startedFromApp = false

    private fun checkFileTypeAndContinue(uri: Uri) {
        val appContext = applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            // Assigned inside the IO block and read afterwards to decide whether a copy can be
            // made; it stays null when no info could be read.
            var fileInfo: FileUtils.FileInfo? = null
            val importChoice = withContext(Dispatchers.IO) {
                fileInfo = FileUtils.getFileInfo(appContext, uri)

                fileInfo?.let {
                    val fileExt = FileUtils.getExtension(it.name)
                    // Extension checks ignore case, so "Track.GPX" counts as gpx; only
                    // unrecognised extensions cost a content check.
                    when {
                        fileExt == null -> ImportChoice(ImportChoice.ImportType.GeoItems) // b/c we can't tell
                        fileExt.equals("gpx", true) -> ImportChoice(ImportChoice.ImportType.GeoItems) // gpx is ok
                        fileExt.equals(
                            "kml", true
                        ) -> ImportChoice(ImportChoice.ImportType.GeoItems) // kml is ok
                        fileExt.equals(
                            "kmz", true
                        ) -> ImportChoice(ImportChoice.ImportType.GeoItems) // kmz is ok
                        fileExt.equals(
                            "atlbackup",
                            true
                        ) -> ImportChoice(ImportChoice.ImportType.BackupFile) // .atlbackup is ok
                        else -> {
                            // Any detected type other than UNKNOWN is treated as a map.
                            val type = FileTypeDetector.detectFileType(appContext, uri)
                            if (type == FileTypeDetector.DetectedFileType.UNKNOWN) {
                                // Not a Map, so we chose ImportGeoDataActivity
                                ImportChoice(ImportChoice.ImportType.GeoItems)
                            } else {
                                ImportChoice(ImportChoice.ImportType.Map)
                            }
                        }
                    }
                } ?: run {
                    // We have no info about this file, so we skip the file type detection and directly forward to import
                    ImportChoice(ImportChoice.ImportType.GeoItems)
                }
            }

            // If not started from within the app, the file is copied and imported here,
            // to avoid losing access to it when trying to import it later.
            var newUri: Uri? = uri
            fileInfo?.let { fi ->
                if (!startedFromApp) {
                    val copyFile = withContext(Dispatchers.IO) {
                        val dir = AppHelper.getTmpDir(appContext)
                        // The name comes from the file info and may contain path parts, so the
                        // check below rejects a target that resolves outside dir.
                        val newFile = File(dir, fi.name)

                        try {
                            // Returning null leaves newUri at the original uri.
                            if (!isInsideDir(dir, newFile)) return@withContext null
                            val inputStream = contentResolver.openInputStream(uri)
                            if (inputStream != null) {
                                FileUtils.writeStreamToFile(inputStream, newFile)
                                newFile
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            AppLog.logException(e)
                            null
                        }
                    }

                    copyFile?.let { newUri = Uri.fromFile(it) }
                }
            }

            withContext(Dispatchers.Main) {
                val startActivityIntent = when (importChoice.type) {
                    ImportChoice.ImportType.GeoItems -> {
                        Intent(appContext, ImportActivity::class.java)
                    }

                    ImportChoice.ImportType.BackupFile -> {
                        Intent(appContext, RestoreActivity::class.java).apply {
                            // The backup screen gets the original uri as an extra, in addition to
                            // the data uri set below.
                            putExtra("backup_file_uri", uri)
                        }
                    }

                    else -> {
                        Intent(appContext, AddMapAssistantActivity::class.java)
                    }
                }

                // newUri is a file uri of the copy when the copy succeeded, otherwise the incoming
                // uri.
                startActivityIntent.data = newUri
                startActivity(startActivityIntent)

                // Finishing removes this routing screen from the back stack.
                finish()
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the added
     * separator stops base "/tmp" from matching "/tmp2/x".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    private fun reportError(errMsg: String) {
        // The toast is shown only while the activity is still alive; the message is logged either
        // way.
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this, R.string.x_uri_empty, Toast.LENGTH_LONG).show()
        }
        AppLog.logDebug(errMsg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_import_switch)

        intent?.let {
            startedFromApp = it.getBooleanExtra(EXTRA_START_FROM_APP, false)
            // Without data there is nothing to route, so onCreate returns after reporting and the
            // activity stays open.
            val uri = it.data ?: run {
                reportError("Uri is null !!")
                return
            }
            // The app initialises itself on start (MapAppBase), so the file is checked at once.
            checkFileTypeAndContinue(uri)
        }
    }

    companion object {
        private const val EXTRA_START_FROM_APP = "start_from_app"
    }
}
