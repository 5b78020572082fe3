/*
 * Runs in the background to load a waypoint by id from WayPointStore, build its URL with
 * JsonRequestHelper, open an HttpURLConnection and read the response code. Steps 1 and 2 are
 * reported to a progress dialog whose maximum is 3. The untyped AsyncTask-style callbacks copy
 * their Object arrays into typed arrays and forward to openExportConnection, updateProgress and
 * handleResponse. lastError and responseCode are written on the background side and read on
 * completion to show toasts.
 */
package com.miberen.mapapp;

import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Async task that opens an upload connection for a waypoint.
 */
public class WayPointUploadTask extends ProgressTask {

    private Exception lastError = null;

    private Integer responseCode = null;

    public WayPointUploadTask(FragmentActivity activity) {
        super(activity, false, false);
    }

    /**
     * Open a http-connection for the waypoint with the given id.
     *
     * @return the connection or null on error
     */
    protected HttpURLConnection openExportConnection(Long... params) {
        // With no id both fields stay null, so handleResponse shows no toast.
        if (params.length < 1)
            return null;

        HttpURLConnection result = null;
        try {
            publishProgress(1);
            final long id = params[0];
            final WayPoint waypoint = WayPointStore.getInstance(activity).getById(id);

            publishProgress(2);

            URL url = new URL(JsonRequestHelper.buildWayPointUrl(waypoint));
            result = (HttpURLConnection) url.openConnection();
            try {
                // getResponseCode sends the request; a failure here is only logged, so
                // responseCode stays null and no toast appears.
                responseCode = result.getResponseCode();
            } catch (IOException e) {
                AppLog.logException(e);
            }
        } catch (IOException e) {
            lastError = e;
            AppLog.logException(e);
        }

        return result;
    }

    protected void handleResponse(HttpURLConnection result) {
        super.onPostExecute(result);

        if (result != null && responseCode != null) {
            Toast.makeText(activity, "Statuscode " + responseCode, Toast.LENGTH_SHORT).show();
        }

        if (lastError != null) {
            Toast.makeText(activity, lastError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void updateProgress(Integer... values) {
        // values[0] both sets the bar position and selects the message; any value other than 1 or
        // 2 keeps the previous message.
        progressDialog.setProgress(values[0]);
        switch (values[0]) {
            case 1:
                progressDialog.setMessage("Exporting...");
                break;
            case 2:
                progressDialog.setMessage("Uploading...");
                break;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The callers' execute(id) passes an Object[]: its ids are copied into a Long[].
        return openExportConnection(java.util.Arrays.copyOf(params, params.length, Long[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((HttpURLConnection) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMax(3);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress(java.util.Arrays.copyOf(values, values.length, Integer[].class));
    }
}
