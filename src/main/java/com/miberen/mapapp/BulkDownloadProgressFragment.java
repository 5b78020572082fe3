/*
 * Shows a BulkDownloadProgressView driven by a simulated download instead of real tile requests.
 * One second after the view is created, a background task walks zoom levels 0 to 8, feeds tile
 * events to the view through its TileDownloadListener methods and requests a redraw after each
 * event. Destroying the view cancels the run.
 */
package com.miberen.mapapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BulkDownloadProgressFragment extends Fragment {

    private BulkDownloadProgressView progressView ;

    private ProgressSimulationTask simulationTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_bulkdownload_with_dfields_progress, container, false);

        progressView = (BulkDownloadProgressView) v.findViewById(R.id.bulkdownloadprogressview);

        final ProgressSimulationTask task = new ProgressSimulationTask();
        simulationTask = task;
        // The simulation starts a second after view creation, and the progress view itself is
        // passed as the task's listener.
        progressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.execute(progressView);
            }
        }, 1000);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The run belongs to this view; a new view starts its own.
        simulationTask.cancel(false);
    }

    private static class ProgressMarker {

    }

    /**
     * Simulates a tile download to animate the progress view.
     */
    private class ProgressSimulationTask extends AsyncTask<TileDownloader.TileDownloadListener, ProgressMarker, Void> {

        /**
         * There are two sleeps per tile, and zoom levels 0 to 8 hold 87381 tiles in all, so a full
         * run takes about 874 seconds.
         */
        private int delayMillis = 5;

        @Override
        protected Void doInBackground(TileDownloader.TileDownloadListener... params) {
            TileDownloader.TileDownloadListener listener = params[0];

            for (int currZoomLevel = 0; currZoomLevel < 9; currZoomLevel++) {
                // Each level is a full square grid with 2^z tiles per side, for example 256 by 256
                // at zoom 8.
                int size = (int) Math.pow(2, currZoomLevel);

                listener.onRangeComputed(currZoomLevel, 0, 0, size, size);

                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Cancellation is checked before each tile, so a cancelled run ends after
                        // at most the tile in progress.
                        if (isCancelled()) {
                            return null;
                        }
                        listener.onTileQueued(x, y, currZoomLevel);
                        // Listener calls happen on the worker thread; publishProgress moves the
                        // redraw to the UI thread through onProgressUpdate.
                        publishProgress(new ProgressMarker[0]);
                        SystemClock.sleep(delayMillis);

                        // About 5 percent of tiles are reported as failed, and the rest as already
                        // existing.
                        boolean isFailed = Math.random() > .95;

                        if (isFailed) {
                            listener.onTileFailed(x, y, currZoomLevel);
                        } else {
                            listener.onTileExists(x, y, currZoomLevel);
                        }

                        publishProgress(new ProgressMarker[0]);
                        SystemClock.sleep(delayMillis);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ProgressMarker... values) {
            super.onProgressUpdate(values);
            progressView.invalidate();
        }
    }

}
