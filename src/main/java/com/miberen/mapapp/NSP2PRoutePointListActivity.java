/*
 * Shows the ordered points of a stored route and lets the user drag-reorder, append, delete,
 * rename and reverse them, with undo and redo. onCreate loads the route and its points from
 * RouteStore using the "route_id" intent extra. The points list also backs RoutePointAdapter, so
 * commands that change either one change the same list. Each edit is a RoutePointCommand whose
 * start applies it and whose stop reverts it, and each is pushed to undoManager. Undo-stack
 * changes rebuild the options menu, and list changes start a background length recount. saveRoute
 * writes routePoints back and finishes.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.ui.TouchInterceptor;
import com.miberen.mapapp.util.BaseLayer;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.KeyboardUtil;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.UndoStack;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Allows to edit all route points of a point to point route.
 */
@SuppressLint("NewApi")
public class NSP2PRoutePointListActivity
		extends
		AppCompatActivity
        implements
        TextView.OnEditorActionListener, UndoStack.ChangeListener {

	/**
	 * Route loaded in onCreate; null when the intent carries no "route_id", and saveRoute passes
	 * it to RouteStore together with the edited points.
	 */
	private WayPoint route;
	private ListView listView;
	/**
	 * The same list object the adapter wraps, so adapter.add/remove/insert and direct routePoints
	 * edits in MoveCommand act on one list, and saveRoute writes this list.
	 */
	private ArrayList<AGeoPoint> routePoints;
	private RoutePointAdapter adapter;
	private TextView lengthView;
	/**
	 * The most recently started length computation; startLengthTask cancels it if it is still
	 * running before starting a new one.
	 */
	private LengthTask lengthTask;
	/**
	 * Created at the end of onCreate; every edit goes through it so undo, redo and the save/exit
	 * checks all see the same history.
	 */
	protected UndoStack undoManager;

    /**
     * Rows and the rename dialog show the user label if one is set, otherwise the 1-based position
     * text, e.g. "3" for the third loaded point.
     */
    private String getDisplayLabel(AGeoPoint p) {
        String label = p.getExtra("label");
        if (label == null)
            label = getPositionLabel(p);
        return label;
    }

    private void renamePoint(AGeoPoint p, String label) {
        undoManager.push(new RenameCommand(p, label));
    }

    /**
     * "rp.pos" is set when points are loaded or appended and moves with the point after
     * reordering; "--" appears only for a point that never got one.
     */
    private String getPositionLabel(AGeoPoint p) {
        String pos = p.getExtra("rp.pos");
        return (pos == null?"--":pos);
    }

    /**
     * Sets or restores the "label" extra, then only redraws the list, because renaming changes
     * neither the order nor the length.
     */
    private class RenameCommand extends RoutePointCommand {
        private final String oldLabel;
        private final String newLabel;

        RenameCommand(AGeoPoint p, String label) {
            super(p);
            newLabel = label;
            // Taken at construction, before start runs. It may be null when the point had no
            // label, and stop writes that value back.
            oldLabel = p.getExtra("label");
        }

        @Override
        public void start() {
            point.putExtra("label", newLabel);
            notifyRouteChanged();
        }

        @Override
        public void stop() {
            point.putExtra("label", oldLabel);
            notifyRouteChanged();
        }

        @Override
        public String getName() {
            return getString(R.string.rename);
        }
    }

    /**
     * Moves one point by index. For [A,B,C,D] with from 0 and to 2, start gives [B,C,A,D], and
     * stop removes index 2 and reinserts it at 0, giving [A,B,C,D] again.
     */
    private class MoveCommand extends RoutePointCommand {
        private final int fromPosition;
        private final int toPosition;

        MoveCommand(int from, int to) {
            super(null);
            fromPosition = from;
            toPosition = to;
        }

        /**
         * Remove comes before add, so toPosition is an index into the list that is already one
         * shorter, which matches the drop index the interceptor reports.
         */
        @Override
        public void start() {
            AGeoPoint p = routePoints.remove(fromPosition);
            routePoints.add(toPosition, p);
            refreshRoute();
        }

        @Override
        public void stop() {
            AGeoPoint p = routePoints.remove(toPosition);
            routePoints.add(fromPosition, p);
            refreshRoute();
        }

        @Override
        public String getName() {
            return getString(R.string.move);
        }
    }

    /**
     * Adds one point at the end through the adapter; undo removes that same point object, not the
     * last row.
     */
    private class AppendCommand extends RoutePointCommand {
        AppendCommand(AGeoPoint point) {
            super(point);
        }

        @Override
        public void start() {
            adapter.add(point);
            refreshRoute();
        }

        @Override
        public void stop() {
            adapter.remove(point);
            refreshRoute();
        }

        @Override
        public String getName() {
            return getString(R.string.append_waypoint);
        }
    }

    /**
     * Removes a point and restores it at its former index on undo.
     */
    private class DeleteCommand extends RoutePointCommand {
        private int position;

        DeleteCommand(AGeoPoint point) {
            super(point);
        }

        @Override
        public void start() {
            // The index is recorded on every start, so a redo after other edits reinserts at the
            // index the point had at that moment.
            position = adapter.getPosition(point);
            adapter.remove(point);
            refreshRoute();
        }

        @Override
        public void stop() {
            adapter.insert(point, position);
            refreshRoute();
        }

        @Override
        public String getName() {
            return getString(R.string.delete);
        }
    }

    /**
     * Bundles several commands into one undo step, as used for appending several picked waypoints
     * at once.
     */
    private class CommandGroup extends RoutePointCommand {
        private final ArrayList<BaseLayer> commands = new ArrayList<BaseLayer>();

        CommandGroup() {
            super(null);
        }

        @Override
        public void start() {
            for (BaseLayer c : commands) {
                c.start();
            }
            refreshRoute();
        }

        void add(BaseLayer command) {
            commands.add(command);
        }

        /**
         * Children are undone in reverse order so that each one sees the list as it was right
         * after it ran. A DeleteCommand's saved index then still points at the right row.
         */
        @Override
        public void stop() {
            for (int i = commands.size() - 1; i >= 0; i--) {
                commands.get(i).stop();
            }
            refreshRoute();
        }

        boolean isEmpty() {
            return commands.size() == 0;
        }
    }

    /**
     * Base class for all commands here.
     *
     * Reduces duplication of code e.g. when route needs to be refresh.
     */
    private abstract class RoutePointCommand extends BaseLayer {

        protected AGeoPoint point;

        RoutePointCommand(AGeoPoint p) {
            point = p;
        }

        protected void notifyRouteChanged() {
            adapter.notifyDataSetChanged();
        }

        /**
         * Redraws the rows and recomputes the route length; subclasses call this after changing
         * order or count.
         */
        protected void refreshRoute() {
            notifyRouteChanged();
            startLengthTask();
        }
    }

	/**
	 * Called by the TouchInterceptor list when a dragged row is released.
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {

		@Override
		public void onDrop(int from, int to) {
			// A drop onto the same row would add an empty history entry, and that would enable
			// save and undo for no change.
			if (from != to) {
                undoManager.push(new MoveCommand(from, to));
			}
		}
	};

    /**
     * Id given to the rename dialog's EditText so onPrepareDialog can find the field inside the
     * reused dialog.
     */
    private int editTextId;
    /**
     * Point chosen from the context menu; read by the rename dialog's setup, its Save button and
     * the IME Done action.
     */
    private AGeoPoint selectedPoint;

	/**
	 * Only shows a toast with the index; it does not change the list or the history.
	 */
	private TouchInterceptor.RemoveListener removeListener = new TouchInterceptor.RemoveListener() {

		@Override
		public void onRemove(int which) {
			Context ctx = NSP2PRoutePointListActivity.this;
			Toast.makeText(ctx, "Remove element " + which, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Cancelling first keeps an older, slower result from overwriting a newer length. AsyncTask
	 * does not call onPostExecute for a task that was cancelled.
	 */
	private void startLengthTask() {
		if (lengthTask != null && lengthTask.running) {
			lengthTask.cancel(true);
		}
		lengthTask = new LengthTask();
		lengthTask.execute((Void[]) null);
	}

	@Override
	public void onChanged() {
		invalidateOptionsMenu();
	}

	/**
	 * Computes the track length of routePoints off the UI thread and writes the formatted distance
	 * into lengthView.
	 */
	private class LengthTask extends AsyncTask<Void, Void, Double> {

		boolean running = false;

		@Override
		protected Double doInBackground(Void... params) {
			// Set only once the background work begins, so a task that is queued but not yet
			// started is not cancelled by startLengthTask.
			running = true;
			return GeoUtils.trackLength(routePoints);
		}

		@Override
		protected void onPostExecute(Double result) {
			if (!isCancelled()) {
				Context ctx = getApplicationContext();
				lengthView.setText(StringFormatter.getFormattedString(ctx, R.string.length_0, UnitFormatter
						.formatDistanceDefault(result, null).toDisplayString(ctx)));
			}
			running = false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 5 are what onOptionsItemSelected and onPrepareOptionsMenu switch on and
		// look up: 1 append, 2 save, 3 undo, 4 redo, 5 reverse.
		MenuItem undo = menu.add(1, 3, 0, R.string.undo);
		undo.setIcon(R.drawable.jk_tb_undo_state);
		MenuItemCompat.setShowAsAction(undo, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem redo = menu.add(1, 4, 0, R.string.redo);
		redo.setIcon(R.drawable.jk_tb_redo_state);
		redo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem save = menu.add(0, 2, 0, R.string.save);
		save.setIcon(R.drawable.jk_tb_save_state);
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem append = menu.add(0, 1, 0, R.string.append_waypoint);
		append.setIcon(R.drawable.jk_tb_add_waypoint);
		append.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem reverse = menu.add(0, 5, 0, R.string.reverse_route);
		reverse.setIcon(R.drawable.jk_tb_reset);
		reverse.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
        {
            // Opens the waypoint picker. Its result comes back under request code 1 and is handled
            // in onActivityResult.
            MapAppBase mapApp = AppHelper.getMapApp(this);
            Intent intent = new Intent(this, mapApp.getWaypointListActivity());
            intent.putExtra("req_code", 2);
            startActivityForResult(intent, 1);
            break;
        }
		case 2:
			saveRoute();
			return true;
		case 3:
        {
            undoManager.undo();
            return true;
        }
        case 4:
        {
            undoManager.redo();
            return true;
        }
        case 5:
            // Reverse needs a loaded list; without a route, adapter is null and nothing is pushed.
            if (adapter != null) undoManager.push(new ReverseRouteCommand());
            break;

		// Up in the action bar goes through the same unsaved-changes check as Back.
		case android.R.id.home:
			confirmExit();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    /**
     * Runs again after each undo-stack change, through onChanged and invalidateOptionsMenu. Save
     * is enabled only while there is history, and the undo and redo titles show the labels the
     * stack provides.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(2);
        if (save != null)
            save.setEnabled(undoManager.hasHistory());

		MenuItem undo = menu.findItem(3);
		undo.setEnabled(undoManager.canUndo());
		undo.setTitle(undoManager.getUndoLabel());

        MenuItem redo = menu.findItem(4);
        redo.setEnabled(undoManager.canRedo());
        redo.setTitle(undoManager.getRedoLabel());

        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtil.setOrientationLocked(this, true);

        setContentView(R.layout.ns_list_routepoints);
		// The layout's list must be a TouchInterceptor, because it is cast below to register the
		// drop and remove listeners.
		listView = (ListView) findViewById(android.R.id.list);

		TextView nameView = (TextView) findViewById(R.id.route_name);

		lengthView = (TextView) findViewById(R.id.route_length);
        Intent intent = getIntent();
		// -1 means no route was passed. routePoints and adapter then stay null and the list shows
		// its empty view.
		long routeId = intent.getLongExtra("route_id", -1);
		if (routeId != -1) {
			RouteStore rs = RouteStore.getInstance(this);
			route = rs.getRoute(routeId);
			if (route.name != null) {
				nameView.setText(route.name);
			}

			routePoints = rs.getPoints(routeId);
            // Numbers points from 1 in load order, e.g. the first point gets "1". Appended points
            // continue from size+1.
            for (int i=0; i<routePoints.size(); i++) {
                AGeoPoint p = routePoints.get(i);
                p.putExtra("rp.pos", Integer.toString(i+1));
            }
			adapter = new RoutePointAdapter(this, R.layout.listitem_routepoint, routePoints);
			listView.setAdapter(adapter);

			startLengthTask();
		}

		listView.setEmptyView(findViewById(R.id.empty));
		listView.setCacheColorHint(0);
		((TouchInterceptor) listView).setDropListener(dropListener);
		((TouchInterceptor) listView).setRemoveListener(removeListener);

		listView.setDivider(null);
		listView.setSelector(android.R.drawable.list_selector_background);

		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContextMenu(view);
			}
		});

        // Created after the view setup but before any user action can push a command.
        undoManager = new UndoStack(getString(R.string.undo), getString(R.string.redo));
	    ActionBar acBar = getSupportActionBar();
		acBar.setDisplayHomeAsUpEnabled(true);
		acBar.setDisplayShowTitleEnabled(true);
        undoManager.setListener(this);
	}

    /**
     * Reverses the whole list in place by copying the rows, clearing the adapter and reinserting
     * them in reverse order.
     */
    private class ReverseRouteCommand extends RoutePointCommand {

        ReverseRouteCommand() {
            super(null);
        }

        @Override
        public void start() {
            List<AGeoPoint> points = new ArrayList<AGeoPoint>();

            int size = adapter.getCount();
            for (int i=0; i<size; i++) {
                AGeoPoint gp = adapter.getItem(i);
                points.add(gp);
            }
            adapter.clear();
            Collections.reverse(points);
            size = points.size();
            for (int i=0; i<size; i++) {
                AGeoPoint gp = points.get(i);
                adapter.insert(gp, i);
            }
            notifyRouteChanged();
        }

        @Override
        public void stop() {
            // Reversing twice restores the original order, so undo just reverses again.
            start();
        }

        @Override
        public String getName() {
            return getString(R.string.reverse_route);
        }
    }

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * With unsaved history, dialog 3 offers Save, Exit without saving or Cancel; otherwise the
	 * activity closes at once.
	 */
	protected void confirmExit() {
		if (undoManager.hasHistory()) {
			showDialog(3);
		} else {
			finish();
		}
	}

    /**
     * Writes the current point order off the UI thread, then shows a toast and finishes.
     */
    protected void saveRoute() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                RouteStore rs = RouteStore.getInstance(NSP2PRoutePointListActivity.this);
                rs.updateRoutePoints(route, routePoints);
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Toast.makeText(NSP2PRoutePointListActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        }.execute((Void) null);
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
                    // Without a route there is no list to append to.
                    if (routePoints == null) break;
                    // New points get consecutive position labels after the existing ones, e.g.
                    // with 4 points, two picked waypoints become "5" and "6".
                    int rpPos = routePoints.size()+1;
					WayPointStore wps = WayPointStore.getInstance(this);
					long[] ids = intent.getLongArrayExtra("wps_ids");
					if (ids != null && ids.length > 0) {
						ArrayList<WayPoint> points = wps.getByIds(ids);
                        // All picked waypoints form one undo step, and the group is pushed only if
                        // the store returned at least one point.
                        CommandGroup group = new CommandGroup();
                        for (WayPoint wp : points) {
                            AGeoPoint gp = wp.getPoint();
                            gp.putExtra("label", wp.getName());
                            gp.putExtra("rp.pos", Integer.toString(rpPos));
                            group.add(new AppendCommand(gp));
                            rpPos++;
                        }
                        if (!group.isEmpty()) {
                            undoManager.push(group);
                        }
					}
					break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static final int CTXM_ITEM_DELETE = 1;
    private static final int CTXM_ITEM_RENAME = 2;

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // info.position is the row that was long-pressed or tapped, and it indexes the adapter's
        // shared list.
        AGeoPoint p = adapter.getItem(info.position);

		switch (item.getItemId()) {
			case CTXM_ITEM_DELETE:
                undoManager.push(new DeleteCommand(p));
				break;
            case CTXM_ITEM_RENAME:
                selectedPoint = p;
                showDialog(2);
                break;
			default:
				ret = false;
				break;
		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CTXM_ITEM_RENAME, 0, R.string.rename);
        // Delete is offered only while more than two points remain, e.g. with exactly two points
        // the menu shows only Rename.
        if (adapter.getCount() > 2) {
            menu.add(0, CTXM_ITEM_DELETE, 0, R.string.delete);
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
            case 2:
                // Managed dialogs are reused, so the field is refilled here on every showing with
                // the selected point's current label.
                if (selectedPoint != null) {
                    EditText field = (EditText) dialog.findViewById(editTextId);
                    field.setText(getDisplayLabel(selectedPoint));
                    field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            KeyboardUtil.showKeyboard(NSP2PRoutePointListActivity.this, view);
                        }
                    });
                    field.requestFocus();
                }
                break;

			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
                final EditText field = new EditText(this);
                // A generated id lets onPrepareDialog find this EditText later through
                // dialog.findViewById.
                editTextId = View.generateViewId();
                field.setId(editTextId);
                field.setSingleLine(true);
                field.setImeOptions(8198);
                field.setOnEditorActionListener(this);

                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.edit_name)
                        .setView(field)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                renamePoint(selectedPoint, field.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            // The unsaved-changes dialog shown by confirmExit; Save goes through saveRoute, which
            // finishes once writing is done.
            case 3:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dlg_save_changes_title);
                builder.setMessage(R.string.dlg_save_changes_msg);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveRoute();
                    }
                });
                builder.setNeutralButton(R.string.exit_without_saving, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                ret = builder.create();
                break;
			default:
				ret = super.onCreateDialog(id);
		}
		return ret;
	}

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        boolean handled = false;

        // Done on the keyboard does the same as the dialog's Save button and also closes dialog 2.
        switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                renamePoint(selectedPoint, view.getText().toString());
                dismissDialog(2);
                handled = true;
                break;
        }

        return handled;
    }

    @Override
	protected void onResume() {
		super.onResume();
		// The orientation lock is set in onCreate and onResume and released in onPause.
		ScreenUtil.setOrientationLocked(this, true);
	}

    @Override
	protected void onPause() {
		ScreenUtil.setOrientationLocked(this, false);
		super.onPause();
	}

	/**
	 * Builds one row per point from itemLayout and shows the position label, the display label and
	 * the coordinates formatted by CoordFormatter.
	 */
	private class RoutePointAdapter extends ArrayAdapter<AGeoPoint> {

		class ViewHolder {
            TextView posView;
			TextView labelView;
			TextView latLonView;
		}

		private final LayoutInflater inflater;
		private final int itemLayout;
		private final CoordFormatter formatter;

		RoutePointAdapter(Context ctx, int layout, List<AGeoPoint> items) {
			super(ctx, -1, items);
			inflater = LayoutInflater.from(ctx);
			itemLayout = layout;
			formatter = CoordFormatterFactory.createFormatter(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The child views are looked up once per inflated row and kept in the row's tag for
			// reuse.
			if (convertView == null) {
				convertView = inflater.inflate(itemLayout, null);

				holder = new ViewHolder();
                holder.posView = (TextView) convertView.findViewById(R.id.pos);
				holder.labelView = (TextView) convertView.findViewById(R.id.label);
				holder.latLonView = (TextView) convertView.findViewById(R.id.latLon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Re-Create if null.
				if (holder == null) {
					holder = new ViewHolder();

					convertView.setTag(holder);
				}
			}

			AGeoPoint item = getItem(position);

            holder.posView.setText(getPositionLabel(item));
			holder.labelView.setText(getDisplayLabel(item));

			holder.latLonView.setText(formatter.formatLatLon(item.getLatitude(), item.getLongitude()));

			return convertView;
		}
	}
}
