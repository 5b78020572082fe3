/*
 * Runs one file import of tracks, routes or waypoints on a background AsyncTask chosen from the
 * fragment's arguments, and reports start, progress, cancellation and the outcome to the host
 * activity through ImportListener. The fragment is retained across activity re-creation, so the
 * task keeps running while no activity is attached. A result that finishes in that gap is parked
 * in pendingResult and handed over on the next onAttach. Each task resolves the file format from
 * the URI and lets the matching store parse it. An ElementListener counts parsed elements for
 * progress, and the returned ids become an ImportResult.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.xml.ElementListener;

public class ImportTaskFragment extends Fragment {

	/**
	 * Set from the host activity in onAttach and cleared in onDetach, so each task callback checks
	 * it for null before use.
	 */
	private ImportListener listener;
	private Uri importUri;
	private ImportTask importTask;
	private Resources resources;

    private boolean generalizeRoute = false;
	/**
	 * Holds a result finished while detached; onAttach forwards it and then clears it.
	 */
	private PendingResult pendingResult;

	/**
	 * Only the first returned id is kept: ids {17, 18} give a successful result with recordId 17,
	 * while null or an empty array gives a failure carrying the generic error text.
	 */
	private ImportResult buildResult(long[] ids) {
		if (ids != null && ids.length > 0) {
			return new ImportResult(true, ids[0]);
		}
		return new ImportResult(getString(R.string.error_occurred));
	}

	/*
	 * Interface definition for callbacks to be invoked during long
	 * running import tasks.
	 */
	interface ImportListener {
		void onTaskStarted(int category);
		void onTaskFinished(int category, int importType, ImportResult result);
		void onTaskProgress(int category, ImportProgress progress);
		void onTaskCancelled(int category);
	}

	static class ImportResult {
        boolean success;
        String message;
        /**
         * Stays -1 for failures, since only the success constructor sets it.
         */
        long recordId = -1;

        ImportResult() {}

		ImportResult(boolean success, long recordId) {
			this.success = success;
			this.recordId = recordId;
            this.message = null;
		}

		ImportResult(String errorMessage) {
			this.success = false;
			this.message = errorMessage;
		}
	}

	static class ImportProgress {
		/**
		 * A single instance per task is reused and republished, so the count keeps growing for the
		 * whole import.
		 */
		int count;
		String label;
	}

	/* Async Task for importing Tracks. */
	private class TrackImportTask extends ImportTask {
		private final String importName;

		TrackImportTask(String importName) {
            // Category 2 with import type 1, which makes the progress listener count Track and
            // Tracksegment elements.
            super(2, 1);
			this.importName = importName;
		}

        protected ImportResult importTracks(Void... params) {
            ImportResult result;

            try {
                final TrackDatabase trackDb = TrackDatabase.getInstance(getActivity());
                ShareHelper.FileFormat fileType = ShareHelper.formatFromUri(getContext(), importUri);
                if (fileType != null) {
                    long[] ids = trackDb.importTrack(getContext(), fileType, importUri, importName, parseListener, null);
                    result = buildResult(ids);
                } else {
                    result = new ImportResult(getString(R.string.unknown_type));
                }
            } catch (OutOfMemoryError e) {
                AppLog.logException(e);
                result = new ImportResult(e.getLocalizedMessage());
            } catch (Exception ex) {
                AppLog.logException(ex);
                result = new ImportResult(ex.getLocalizedMessage());
            }
            return result;
        }

		@Override
		protected void deliverResult(ImportResult result) {
			// Type 1 is reported directly when a listener is attached, otherwise kept for
			// onAttach.
			if (listener != null)
				listener.onTaskFinished(category, 1, result);
			else pendingResult = new PendingResult(1, result);
		}

        @Override
        protected Object doInBackground(Object[] params) {
            return importTracks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((ImportResult) result);
        }
    }

	/* Async Task for importing Routes. */
	private class RouteImportTask extends ImportTask {
		private final String importName;
        private final boolean generalize;

        protected RouteImportTask(String importName, boolean generalize) {
            // Import type 4 makes the progress listener count Route and Track elements.
            super(2, 4);
            this.importName = importName;
            this.generalize = generalize;
        }

        protected ImportResult importRoute(Void... params) {
            RouteStore routeStore = RouteStore.getInstance(getActivity());
            ImportResult result;
            // The generalize choice is wrapped in a flag object and passed to the store's import
            // call.
            Flagged.FlagState generalizeFlag = new Flagged.FlagState();
            generalizeFlag.enabled = generalize;

            try {
                ShareHelper.FileFormat fileType = ShareHelper.formatFromUri(getContext(), importUri);
                if (fileType != null) {
                    long[] ids = routeStore.importRoute(getContext(), fileType, importUri, importName, parseListener, generalizeFlag);
                    result = buildResult(ids);
                } else {
                    result = new ImportResult(getString(R.string.unknown_type));
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                result = new ImportResult(ex.getLocalizedMessage());
            }
            return result;
        }

        @Override
		protected void deliverResult(ImportResult result) {
			if (listener != null)
				listener.onTaskFinished(category, 4, result);
			else pendingResult = new PendingResult(4, result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return importRoute((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ImportResult) result);
		}
	}

	/**
	 * Async Task for importing Waypoints.
     */
	private class WaypointImportTask extends ImportTask {
		private final String importName;

		WaypointImportTask(String importName) {
            // Import type 2 makes the progress listener count only Waypoint elements.
            super(2, 2);
			this.importName = importName;
		}

        protected ImportResult importWaypoints(Void... params) {
            ImportResult result;
            WayPointStore wpStore = WayPointStore.getInstance(getActivity());

            try {
                ShareHelper.FileFormat fileType = ShareHelper.formatFromUri(getContext(), importUri);
                if (fileType != null) {
                    long[] ids = wpStore.importFile(getContext(), fileType, importUri, importName, parseListener, null);
                    result = buildResult(ids);
                } else {
                    result = new ImportResult(getString(R.string.unknown_type));
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
                result = new ImportResult(ex.getLocalizedMessage());
            }
            return result;
        }

		@Override
		protected void deliverResult(ImportResult result) {
			if (listener != null)
				listener.onTaskFinished(category, 2, result);
			else pendingResult = new PendingResult(2, result);
		}

		@Override
        protected Object doInBackground(Object[] params) {
            return importWaypoints((Void[]) params);
        }

		@Override
        protected void onPostExecute(Object result) {
            deliverResult((ImportResult) result);
        }
    }

	abstract private class ImportTask extends AsyncTask {
        protected final int category;
        protected final int importType;

        protected ImportTask(int category, int importType) {
            this.category = category;
            this.importType = importType;
        }
        protected void deliverResult(ImportResult result) {
			// Reports import type 0; all three concrete tasks override this with their own type so
			// the listener can tell them apart.
			if (listener != null) listener.onTaskFinished(category, 0, result);
		}

		protected void deliverProgress(ImportProgress... progress) {
			// Only the first progress entry is forwarded.
			if (listener != null) listener.onTaskProgress(category, progress[0]);
		}

		@Override
		protected void onCancelled() {
			if (listener != null) listener.onTaskCancelled(category);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ImportResult) result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			if (listener != null) listener.onTaskStarted(category);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			deliverProgress((ImportProgress[]) values);
		}

		protected ElementListener parseListener = new ElementListener() {
			ImportProgress progress = new ImportProgress();
			private long lastUpdate;

			@Override
			public void onElement(ElementType elementType) {
				// && binds tighter than ||, so this reads as three alternatives: waypoints for
				// type 2, tracks or track segments for type 1, routes or tracks for type 4; any
				// other element is ignored.
				if (importType == 2 && elementType == ElementType.Waypoint
						|| importType == 1
						&& (elementType == ElementType.Tracksegment || elementType == ElementType.Track)
						|| importType == 4
						&& (elementType == ElementType.Route || elementType == ElementType.Track)) {
					progress.count = progress.count + 1;
					long now = System.currentTimeMillis();
					// Publishes at most once per 500 ms; lastUpdate starts at 0, so the first
					// matching element is published at once, and elements counted within 500 ms of
					// the previous update wait for a later one.
					if (now - lastUpdate > 500) {
						publishProgress(new ImportProgress[]{progress});
						lastUpdate = now;
					}
				}
			}
		};
	}

	static class PendingResult {
		final int category;
		final int taskType;
		final ImportResult result;

		PendingResult(int taskType, ImportResult result) {
			// Fixed at 2, the same category every task passes to the listener.
			this.category = 2;
			this.taskType = taskType;
			this.result = result;
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ImportListener, otherwise this cast throws
        // ClassCastException.
        listener = (ImportListener) activity;
        if (pendingResult != null) {
            listener.onTaskFinished(2, pendingResult.taskType, pendingResult.result);
        }
        // Cleared so a parked result is delivered only once.
        pendingResult = null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        resources = getResources();
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("import.task.type") && arguments.containsKey("import.uri")) {
			// Retaining the instance keeps the fragment, and with it the running task and its
			// fields, across activity re-creation.
			setRetainInstance(true);
			importUri = arguments.getParcelable("import.uri");
			if (arguments.containsKey("import.task.route.generalize")) {
				generalizeRoute = arguments.getBoolean("import.task.route.generalize");
			}

			// getInt returns 0 when the key is missing, which falls to the waypoint branch below.
			int importType = arguments.getInt("import.task.import_type");
			String importName = arguments.getString("import.task.import_name");
			switch (importType) {
			case 4:
				importTask = new RouteImportTask(importName, generalizeRoute);
				break;
			case 1:
				importTask = new TrackImportTask(importName);
				break;
			default:
				importTask = new WaypointImportTask(importName);
				break;
			}
            // The only place a task is started; without both required argument keys no task is
            // created.
            importTask.execute(new Void[0]);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// From now on finished results go to pendingResult, while start, progress and cancellation
		// notices are dropped until a new activity attaches.
		listener = null;
	}
}
