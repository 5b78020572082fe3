/*
 * Shows where a file was exported and offers to share or open it. The file Uri comes from the
 * "furi" argument in onCreate, and every button handler reads it. Sharing copies the file into
 * FileShareHelper's shared directory on a background task when needed, then passes a share Uri to
 * ShareHelper. Opening hands the original Uri to ShareHelper.viewFile. Each action button appears
 * only when ShareHelper reports it can handle the Uri, and a close button is added unless both
 * actions are available.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.FileShareHelper;
import com.miberen.mapapp.ShareHelper;
import com.miberen.mapapp.StringFormatter;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Small dialog with a path to the exported file, primary button to share it and second one
 * to open it - if possible. Close button, if not both action buttons exist.
 */
public class ExportResultDialog extends DialogFragment {

    /**
     * The Uri's getPath() is used both as the text shown to the user and as a filesystem path for
     * the copy.
     */
    private Uri fileUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, so the Uri is set by the time the buttons are
        // built.
        fileUri = getArguments().getParcelable("furi");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dlg_export_result, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_msg);
        // The placeholder gets an empty string because the path is shown in the separate tv_path
        // view.
        tv.setText(StringFormatter.getFormattedString(getContext(), R.string.exported_to_0, new Object[]{""}));
        tv = (TextView) v.findViewById(R.id.tv_path);
        tv.setText(fileUri.getPath());

        ab.setView(v);

        // Counts the action buttons added (0 to 2) to decide whether a close button is needed.
        int posCount = 0;
        final Context context = getContext();

        // add "share" button
        if (ShareHelper.canHandleUri(context, fileUri)) {
            ab.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The copy runs off the UI thread. On IOException the error is logged and the
                    // original, uncopied file is shared instead.
                    AsyncTask<Void, Void, File> copyTask = new AsyncTask<Void, Void, File>() {
                        @Override
                        protected File doInBackground(Void... voids) {
                            File exportedFile = new File(fileUri.getPath());
                            // need to move the file into the shared directory, if it's not already placed there
                            File shareFile = FileShareHelper.getSharedDir(context);
                            // When the file's parent already is the shared directory, no copy is
                            // made.
                            if (!shareFile.equals(exportedFile.getParentFile())) {
                                try {
                                    exportedFile = FileUtils.copyFileToDir(exportedFile, shareFile);
                                } catch (IOException e) {
                                    AppLog.logException(e);
                                }
                            }
                            return exportedFile;
                        }

                        @Override
                        protected void onPostExecute(File file) {
                            // The fragment may be detached by the time the copy finishes, so the
                            // context captured when the dialog was built is used.
                            if (file != null && context != null) {
                                ShareHelper.shareFile(context, FileShareHelper.getShareUri(context, file), context.getString(R.string.share));
                            }
                        }
                    };
                    copyTask.execute();
                }
            });
            posCount++;
        }

        if (ShareHelper.canViewFile(context, fileUri)) {
            // Open file
            ab.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShareHelper.viewFile(context, fileUri);
                }
            });
            posCount++;
        }

        // A close button is added when at most one action exists. For example, sharing possible
        // but no viewer gives posCount 1, so the dialog shows Share and Close. With both actions,
        // posCount is 2 and the user closes the dialog by cancelling it.
        if (posCount < 2) {
            ab.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                }
            });
        }

        return ab.create();
    }
}
