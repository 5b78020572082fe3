/*
 * Shows the single task currently held by a LongRunningTaskRunner as a one-row list with title,
 * start time, optional description and a progress bar. Each onResume builds a new runner with the
 * callback and this fragment as service-ready listener, and onPause releases it. When the service
 * becomes ready or a task starts, refreshAdapter asks the runner for its current task and installs
 * a fresh one-item adapter. Progress callbacks store the counts in fields shared by all rows and
 * post a data-set refresh onto the list view, so getView reads them again. The options menu can
 * start two TestTask variants through the same runner.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskCallback;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.lrt.TestTask;
import com.miberen.mapapp.util.DateTimes;

import java.util.HashMap;

public class NSLongRunningTasksListFragment extends ListFragment implements LongRunningTaskRunner.ServiceReadyListener {

    private TaskAdapter adapter;

    /**
     * Nothing in this class assigns this field, so the two test entries are always added to the
     * menu.
     */
    private boolean showTestMenu = true;

    private LongRunningTaskRunner taskRunner;

    /**
     * Written by the task callback and read in getView, hence volatile; there is one pair for the
     * whole fragment, so every row shows the same progress.
     */
    private volatile long progressCount, progressTotal;

    /**
     * View-holder pattern for the list-items
     */
    private static class TaskViewHolder{
        TextView nameView;
        TextView timeView;
        TextView descView;
        ProgressBar progressBar;
    }

    /**
     * Array-adapter for the views showing the tasks.
     */
    class TaskAdapter extends ArrayAdapter<LongRunningTask> {
        private final LayoutInflater inflater;
        private final int layoutRes;
        /**
         * Formatted start times keyed by their millisecond value, so rebinding a row does not
         * format the same time again; entries are never removed.
         */
        private HashMap<Long, String> timeCache = new HashMap<Long, String>();

        TaskAdapter(Context context, int layoutRes, LongRunningTask[] tasks) {
            this(context, LayoutInflater.from(context), layoutRes, tasks);
        }

        TaskAdapter(Context context, LayoutInflater inflater, int layoutRes, LongRunningTask[] tasks) {
            // The -1 resource is never inflated by the base class because getView is overridden
            // and inflates layoutRes itself.
            super(context, -1, tasks);
            this.inflater = inflater;
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TaskViewHolder vh = null;
            if (row == null) {
                // A new row gets its child views looked up once and kept in a holder stored as the
                // view's tag.
                row = inflater.inflate(layoutRes, null);
                vh = new TaskViewHolder();

                vh.timeView = (TextView) row.findViewById(R.id.time);
                vh.nameView = (TextView) row.findViewById(R.id.name);
                vh.descView = (TextView) row.findViewById(R.id.desc);
                vh.progressBar = (ProgressBar) row.findViewById(R.id.progressbar);

                row.setTag(vh);
            } else {
                vh = (TaskViewHolder) row.getTag();
                if (vh == null) {
                    vh = new TaskViewHolder();
                    row.setTag(vh);
                }
            }

            LongRunningTask item = getItem(position);
            vh.nameView.setText(item.getTitle(getContext()));
            // Counts above the int range change value when cast; for example 50 of 200 shows a
            // quarter-filled bar.
            vh.progressBar.setMax((int) progressTotal);
            vh.progressBar.setProgress((int) progressCount);

            long startTime = item.getStartTime();
            // Two tasks starting at the same millisecond share one cached string.
            if (!timeCache.containsKey(startTime)) {
                timeCache.put(startTime, DateTimes.formatDateTime(startTime));
            }
            vh.timeView.setText(timeCache.get(startTime));

            String desc = item.getDescription();
            // A null, empty or whitespace-only description hides the view entirely, so it takes no
            // space in the row.
            if (desc != null && desc.trim().length() > 0) {
                vh.descView.setVisibility(View.VISIBLE);
                vh.descView.setText(desc);
            } else {
                vh.descView.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Starting a task rebuilds the adapter, while progress and finish only refresh the existing
     * one.
     */
    private LongRunningTaskCallback listener = new LongRunningTaskCallback.CallbackStub() {

        @Override
        public void onTaskStarted(LongRunningTask task) {
            refreshAdapter();
        }

        @Override
        public void onProgress(String taskKey, long currentCount, long totalCount, CharSequence msg) {
            progressCount = currentCount;
            progressTotal = totalCount;
            // The counts are stored first, so even when no view exists yet the next bind shows the
            // latest values.
            if (adapter == null || listView == null) return;

            // Posting runs the refresh on the thread that handles the list view's messages,
            // whichever thread delivered the progress.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onTaskFinished(String taskKey, String msg, boolean onScreenMsg) {
            if (adapter == null || listView == null) return;

            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Only a non-null current task replaces the adapter; with no task the previous adapter, or the
     * empty view, stays. It relies on taskRunner, which is set in onResume.
     */
    private void refreshAdapter() {
        LongRunningTask task = taskRunner.getCurrentTask();
        if (task != null) {
            adapter = new TaskAdapter(getActivity(), R.layout.listitem_task, new LongRunningTask[]{task});
            setListAdapter(adapter);
        }
    }

    /**
     * Set in onCreateView and used by the callbacks as the target for posting refreshes.
     */
    private ListView listView;

    /**
     * Called when the service that is used to run the task is ready.
     */
    @Override
    public void onServiceReady() {
        refreshAdapter();
    }

    /**
     * Standard fragment lifecycle method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * Options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
        final int GID = 0;

        if(showTestMenu){
            menu.add(GID, 1, 0, "Run Test Task");
            menu.add(GID, 2, 0, "Run Test Task (Intermediate)");
        }
        else
            super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The ListView is given an empty-view shown if there are no entries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_tasks, null, false);

        // ListFragment expects its custom layout to hold a ListView with the id android.R.id.list.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        return view;
    }

    /**
     * MenuItem selected - delegate
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                TestTask testTask = new TestTask(getActivity(), false);
                taskRunner.executeWithProgress(getActivity(), getFragmentManager(), testTask, false);
                return true;
            case 2:
                testTask = new TestTask(getActivity(), true);
                taskRunner.executeWithProgress(getActivity(), getFragmentManager(), testTask, false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which creates a new runner each time, so each runner is released
        // before it is replaced.
        if (taskRunner != null)
            taskRunner.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        taskRunner = new LongRunningTaskRunner(getActivity(), listener, this);
    }
}
