/*
 * Shows live tracking values in a grid of field views and keeps them in step with a bound tracking
 * service. onCreateView builds the grid and a shared TrackDataFieldsManager, and onResume binds
 * the service afterwards, so the manager exists before onServiceConnected hands it the service.
 * The service callback and the connection post bit-coded messages to one static Handler, which
 * refreshes the manager and repeats the refresh every 500 ms while the state flags ask for it. The
 * state flags also choose between a record layout and a goto layout. Double taps open an enlarged
 * copy of a field, and menu items reset fields, pick a mode, show grid sizes or open an edit grid.
 */
package com.miberen.mapapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.MultiChoiceDialog;
import com.miberen.mapapp.dlg.NSExpandableListViewDialogFragment;
import com.miberen.mapapp.dlg.SingleChoiceDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;
import com.miberen.mapapp.ui.AGridLayout;
import com.miberen.mapapp.ui.AGridLayout.GridLayoutParams;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.views.Copyable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;

public class TripmasterFragment extends Fragment implements SingleChoiceDialog.SelectionListener {

    /**
     * Defaults only; onCreate overwrites all four so that landscape columns equal portrait rows,
     * and turning the device swaps the grid's axes.
     */
    private int landscapeCols = 5;
    private int portraitCols = 3;

    private int landscapeRows = 3;
    private int portraitRows = 5;

    /**
     * Static, so it is shared by every instance of the fragment and can be reached from the static
     * handler; initGrid replaces it each time a view is built.
     */
    protected static TrackDataFieldsManager adapter;

    protected AGridLayout gridLayout;

    /**
     * Given the same column and row counts as the visible grid, but no field views are added to it
     * here.
     */
    private AGridLayout hiddenGridLayout;

    private boolean landscape;

    /**
     * Static so the static handler can query state flags; it is null before the first connection
     * and after a disconnect.
     */
    private static ITrackingService trackingService;
    private boolean serviceBound;

    /**
     * Static, so a recreated fragment builds its first layout in initGrid with the last mode
     * chosen (0 record, 1 goto).
     */
    private static int currentMode = 0;

    private LayoutInflater inflater;
    private ViewFlipper flipper;

    /**
     * The enlarged field view opened by a double tap; null while none is open, which is what
     * hideView tests.
     */
    private View activeView;

    private GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener());

    /**
     * Slot views in the order initGrid adds them; the same list is handed to every layout built by
     * createLayout or onSelected.
     */
    protected ArrayList<View> fieldViews;
    /**
     * Field ids in the same order as the labels in the reset dialog, so a chosen index maps back
     * to its id; it is kept across recreation through the saved state.
     */
    private ArrayList<Integer> selectedIds;

    private class SwipeGestureListener extends com.miberen.mapapp.ui.SwipeGestureListener {
        SwipeGestureListener() {
            super(false, true);
        }

        @Override
        protected void onSwipe(int direction) {
            // Direction value 4 hides the whole grid and 3 shows it again; other values do
            // nothing.
            if (direction == 4) {
                Toast.makeText(getActivity(), "swipe right", Toast.LENGTH_SHORT).show();
                gridLayout.setVisibility(AGridLayout.INVISIBLE);
            } else if (direction == 3) {
                gridLayout.setVisibility(AGridLayout.VISIBLE);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // hideView returns true only when no enlarged view was open, so a double tap closes an
            // open view and opens the tapped field only when nothing was open.
            if (hideView()) {
                View clicked = gridLayout.getViewAt((int) e.getX(), (int) e.getY());
                if (clicked != null) {
                    showView(clicked);
                }
            }
            return true;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is wrapped as the service interface before any call; registration comes
            // first so state changes after this point reach locationListener.
            trackingService = ITrackingService.TrackingServiceStub.asInterface(binder);
            try {
                trackingService.registerListener(locationListener);
                int flags = trackingService.getStateFlags();
                // flags 128 or 256 switch to the goto layout, flag 64 to the record layout
                if (BitFlags.hasFlag(flags, 384)) {
                    if (currentMode != 1) {
                        setMode(1);
                    }
                } else if (BitFlags.hasFlag(flags, TrackingService.STATE_TRACKING_ACTIVE)) {
                    if (currentMode != 0) {
                        setMode(0);
                    }
                }
                // The manager gets the service before the first message is handled, since a
                // refresh may read service data.
                adapter.setService(trackingService);
                // what is 1 | 4 = 5, so one message both refreshes the fields and reads the state
                // flags in handleMessage.
                handler.sendEmptyMessage(MSG_ADAPTER_DATA_CHANGED | MSG_ADAPTER_DATA_STATE_CHANGED);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            try {
                // Removing the queued messages stops the 500 ms refresh chain, which would
                // otherwise keep calling into a service that is now null.
                trackingService.unregisterListener(locationListener);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
            handler.removeMessages(MSG_DELAYED_LAYOUT_RECALC);
            handler.removeMessages(MSG_ADAPTER_DATA_CHANGED);
            handler.removeMessages(MSG_ADAPTER_DATA_STATE_CHANGED);
            trackingService = null;
            serviceBound = false;
        }
    };

    /**
     * The three ids are distinct bits (1, 2, 4), so several can be OR-ed into one what and
     * handleMessage tests each bit on its own.
     */
    private static final int MSG_ADAPTER_DATA_CHANGED = 1;
    private static final int MSG_DELAYED_LAYOUT_RECALC = 2;
    private static final int MSG_ADAPTER_DATA_STATE_CHANGED = 4;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each bit is checked separately; for what = 5, bits 1 and 4 run while the delayed
            // branch is skipped.
            if ((msg.what & MSG_ADAPTER_DATA_CHANGED) == MSG_ADAPTER_DATA_CHANGED) {
                adapter.refresh();
            }
            if ((msg.what & MSG_DELAYED_LAYOUT_RECALC) == MSG_DELAYED_LAYOUT_RECALC) {
                // Every arrival refreshes and queues the next one 500 ms later, so the chain only
                // ends when removeMessages clears it in the state branch, onServiceDisconnected or
                // onPause.
                adapter.refresh();
                sendEmptyMessageDelayed(MSG_DELAYED_LAYOUT_RECALC, 500);
            }
            if ((msg.what & MSG_ADAPTER_DATA_STATE_CHANGED) == MSG_ADAPTER_DATA_STATE_CHANGED) {
                try {
                    int flags = trackingService.getStateFlags();
                    // 448 combines 64, 128 and 256, the same bits that pick a layout in
                    // onServiceConnected and onStateChanged. A value of exactly 0 stops the refresh
                    // loop; any other value leaves it as it is.
                    if (BitFlags.hasFlag(flags, 448)) {
                        handler.sendEmptyMessage(MSG_DELAYED_LAYOUT_RECALC);
                    } else if (flags == 0) {
                        handler.removeMessages(MSG_DELAYED_LAYOUT_RECALC);
                    }
                    adapter.onDataChanged(flags);
                } catch (RemoteException e) {
                    AppLog.logException(e);
                }
            }
        }
    };

    /**
     * Only the four-argument onLocationChanged and onStateChanged do any work; the other callbacks
     * are left empty.
     */
    private TrackingCallback locationListener = new TrackingCallback.Stub() {

        @Override
        public void onOrientationChanged(Orientation azimuth) {
        }

        @Override
        public void onLocationChanged(Location location, boolean headingCertain, float heading, int accuracyLevel, boolean fromCompass, boolean pointStored) {
        }

        @Override
        public void onLocationChanged(Location loc, boolean headingCertain, float heading, int accuracyLevel) {
            // Refreshing is left to the handler, so values are redrawn on the thread the handler
            // was created on rather than on the thread that delivered the callback.
            handler.sendEmptyMessage(MSG_ADAPTER_DATA_CHANGED);
        }

        @Override
        public void onPositionChanged(AGeoPoint position) {

        }

        @Override
        public void onStateChanged(int newFlags, int oldFlags) {
            // The state message makes the handler read the flags from the service again, rather
            // than using newFlags.
            handler.sendEmptyMessage(MSG_ADAPTER_DATA_STATE_CHANGED);

            // The layout mode is read from the bits of newFlags, using the same masks as
            // onServiceConnected.
            if (BitFlags.hasFlag(newFlags, 384)) {
                if (currentMode != 1) {
                    setMode(1);
                }
            } else if (BitFlags.hasFlag(newFlags, TrackingService.STATE_TRACKING_ACTIVE)) {
                if (currentMode != 0) {
                    setMode(0);
                }
            }
        }

    };

    /**
     * Mode 1 gives the goto layout; 0 and any other value fall through to the record layout.
     */
    private ViewSetting createLayout(int mode, ArrayList<View> fieldViews) {
        ViewSetting layout;
        switch (mode) {
            case 1:
                layout = new NSOnMapDatafieldContainer.GotoLayout(getActivity(), fieldViews);
                break;
            default:
                layout = new NSOnMapDatafieldContainer.RecordLayout(getActivity(), fieldViews);
                break;
        }
        return layout;
    }

    private void setMode(int mode) {
        // Returning early keeps a repeated state callback from rebuilding and reapplying the same
        // layout and showing the toast again.
        if (mode == currentMode) {
            return;
        }

        // currentMode is set before the post, so a second call made before the runnable runs
        // already sees the new mode and returns.
        currentMode = mode;
        final ViewSetting layout = createLayout(mode, fieldViews);

        // Posting to the flipper runs applyConfig and the toast on the UI thread, whichever thread
        // setMode was called from.
        flipper.post(new Runnable() {
            @Override
            public void run() {
                adapter.applyConfig(layout);
                Toast.makeText(getActivity(), layout.toString(), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            selectedIds = savedInstanceState.getIntegerArrayList("selectedIds");
        }

        Resources res = getResources();
        // Devices flagged as sw600dp get a 6 x 4 grid (landscape columns x rows) and others 5 x 3,
        // each transposed in portrait.
        boolean xlscreen = res.getBoolean(R.bool.is_sw600dp_device);
        if (xlscreen) {
            landscapeCols = portraitRows = 6;
            landscapeRows = portraitCols = 4;
        } else {
            landscapeCols = portraitRows = 5;
            landscapeRows = portraitCols = 3;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a reset-dialog result delivered after recreation can still turn its indices
        // into field ids in onSelected.
        outState.putIntegerArrayList("selectedIds", selectedIds);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Ids 100, 102 and 103 must match the cases in onOptionsItemSelected; only 102 and 103
        // lead to actions.
        SubMenu sm = menu.addSubMenu(Menu.NONE, 100, Menu.NONE, R.string.data_fields);
        MenuItemCompat.setShowAsAction(sm.getItem(), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        sm.add(Menu.NONE, 102, Menu.NONE, R.string.reset_layout);
        sm.add(Menu.NONE, 103, Menu.NONE, R.string.reset_values);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mi = menu.findItem(101);
        if (mi != null) {
            // Child 1 of the flipper is the state in which the item's title offers to show the
            // fields; any other child offers to hide them.
            if (flipper != null && flipper.getDisplayedChild() == 1) {
                mi.setTitle("Show Datafields");
            } else {
                mi.setTitle("Hide Datafields");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = inflater;
        flipper = (ViewFlipper) inflater.inflate(R.layout.ns_tripmaster_fragment, null, false);
        flipper.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retVal = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed only when it closed an enlarged view; with none open
                    // hideView returns true and the key passes on.
                    retVal = !hideView();
                }
                return retVal;
            }
        });

        Resources res = getResources();

        landscape = res.getBoolean(R.bool.landscape);

        gridLayout = (AGridLayout) flipper.findViewById(R.id.agridlayout);
        hiddenGridLayout = (AGridLayout) flipper.findViewById(R.id.agridlayout_hidden);

        // Example on a device that is not sw600dp, in portrait: cols = 3 and rows = 5, and both
        // grids get that size.
        int cols = landscape ? landscapeCols : portraitCols;
        int rows = landscape ? landscapeRows : portraitRows;

        gridLayout.setCols(cols);
        gridLayout.setRows(rows);
        gridLayout.setGestureDetector(gestureDetector);

        hiddenGridLayout.setCols(cols);
        hiddenGridLayout.setRows(rows);

        // Must run after the grid's size is set, because initGrid places one slot per row or
        // column of that size.
        initGrid(inflater, res, landscape, cols, rows);

        return flipper;
    }

    protected void resetFields() {
        // The handler refresh is queued, while saveFieldIds runs at once, so the restored ids are
        // stored before the views are redrawn.
        adapter.restoreFields();
        handler.sendEmptyMessage(MSG_ADAPTER_DATA_CHANGED);
        adapter.saveFieldIds();
    }

    protected void showResetDialog() {
        Set<Integer> viewParamIds = adapter.getViewIds();
        // selectedIds and selection are filled together, so index i in the dialog always names
        // selectedIds.get(i).
        selectedIds = new ArrayList<Integer>();
        ArrayList<String> selection = new ArrayList<String>();
        for (Integer paramId : viewParamIds) {
            if (adapter.isFilterField(paramId)) {
                selectedIds.add(paramId);
                selection.add(TrackDataFieldsManager.getLabel(getActivity(), paramId));
            }
        }
        // With no field matching the filter, only a message dialog is shown, with its positive
        // button hidden, and selectedIds stays empty.
        if (selectedIds.size() == 0) {
            AlertOptionsDialog dialog = new AlertOptionsDialog();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.reset_values));
            args.putString("msg", getString(R.string.no_items_matching_filter));
            args.putBoolean("bt.pos.visible", false);
            dialog.setArguments(args);

            FragmentDialogs.showDialog(this, dialog);
        } else {
            MultiChoiceDialog dlg = new MultiChoiceDialog();
            Bundle args = new Bundle();
            // Action 2 sends the result to the second case of onSelected, which maps the checked
            // indices through selectedIds.
            args.putInt("action", 2);
            args.putString("title", getString(R.string.reset_values));
            args.putString("bt.pos.txt", getString(R.string.reset));
            args.putStringArray("slct.arr", selection.toArray(new String[selection.size()]));
            dlg.setArguments(args);

            FragmentDialogs.showDialog(this, dlg);
        }
    }

    /**
     * Fills the grid with one data field view per row (landscape) or per column (portrait).
     */
    protected void initGrid(LayoutInflater inflater, Resources res, boolean isLandscape, int cols, int rows) {
        fieldViews = new ArrayList<View>();
        // Example for portrait with cols = 3: slots go to (0,0), (1,0) and (2,0) with ids 1, 2 and
        // 3; the first has no left margin, so the row starts flush.
        int margin = res.getDimensionPixelOffset(R.dimen.dip1);

        int rnum = isLandscape ? rows : cols;
        int x = 0;
        int y = 0;
        for (int i = 0; i < rnum; i++) {
            View tmItem = inflater.inflate(R.layout.ns_tripmaster_fragment_item, null);
            // Ids start at 1, so a slot never carries id 0.
            tmItem.setId(i + 1);
            GridLayoutParams tmItemLayoutParams = new GridLayoutParams(x, y);
            if (isLandscape) {
                tmItemLayoutParams.topMargin = margin;
                tmItemLayoutParams.bottomMargin = 0;
                tmItemLayoutParams.leftMargin = 0;
                tmItemLayoutParams.rightMargin = margin;
            } else {
                tmItemLayoutParams.topMargin = margin;
                tmItemLayoutParams.bottomMargin = margin;
                tmItemLayoutParams.leftMargin = i == 0 ? 0 : margin;
                tmItemLayoutParams.rightMargin = 0;
            }
            gridLayout.addView(tmItem, tmItemLayoutParams);
            // Landscape stacks slots down column 0 by raising y; portrait lines them along row 0
            // by raising x.
            if (isLandscape) {
                y++;
            } else {
                x++;
            }

            fieldViews.add(tmItem);
        }

        // A new manager replaces the static one each time, built with the layout for the current
        // static mode.
        adapter = new TrackDataFieldsManager(getActivity(), inflater, createLayout(currentMode, fieldViews));
    }

    private void showView(View clicked) {
        int viewId = adapter.fieldIdOfView(clicked);
        // -1 means the view holds no known field, so a tap on an empty slot opens nothing.
        if (viewId == -1) {
            return;
        }

        activeView = adapter.viewFactory.createView(getActivity(), viewId);
        // Copyable views take their state from the tapped view, so the enlarged copy starts with
        // the values already shown.
        if (activeView instanceof Copyable) {
            Copyable copyable = (Copyable) activeView;
            copyable.copyFrom(clicked);
        }
        activeView.setBackgroundDrawable(null);
        GridLayoutParams params;
        if (landscape) {
            // Landscape: placed at column 1, row 0 with cols - 1 and all rows, beside the single
            // field column; for a 5 x 3 grid that is (1, 0, 4, 3).
            params = new GridLayoutParams(1, 0,
                    gridLayout.getCols() - 1,
                    gridLayout.getRows());
        } else {
            // Portrait: placed at column 0, row 1 with all columns and rows - 1, below the single
            // field row.
            params = new GridLayoutParams(0, 1,
                    gridLayout.getCols(),
                    gridLayout.getRows() - 1);
        }

        gridLayout.addView(activeView, params);
        // Registered as pending with the manager so it receives updates for viewId until hideView
        // clears it.
        adapter.setPendingPosition(activeView, viewId);
    }

    private boolean hideView() {
        boolean retVal = true;
        if (activeView != null) {
            // Pending state is cleared before removal so the manager stops updating a view that
            // has left the grid.
            adapter.clearPending(activeView);
            gridLayout.removeView(activeView);
            activeView = null;
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding is skipped while serviceBound is set; the application context is used here and
        // in onPause, as unbindService needs the context that bound.
        if (!serviceBound) {
            Context ctx = getActivity().getApplicationContext();
            ctx.bindService(new Intent(ctx, TrackingService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPause() {
        if (trackingService != null) {
            try {
                trackingService.unregisterListener(locationListener);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
            // Pending messages are dropped so no refresh runs while paused; the 500 ms chain would
            // otherwise keep itself alive.
            handler.removeMessages(MSG_DELAYED_LAYOUT_RECALC);
            handler.removeMessages(MSG_ADAPTER_DATA_CHANGED);
            handler.removeMessages(MSG_ADAPTER_DATA_STATE_CHANGED);

            try {
                trackingService.unregisterListener(locationListener);
                getActivity().getApplicationContext().unbindService(serviceConnection);
                // Cleared here because onServiceConnected/onServiceDisconnected are not called for
                // a normal unbind, and onResume relies on this flag to bind again.
                serviceBound = false;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        if (adapter != null) {
            // Field ids are stored on every pause, even when no service was connected.
            adapter.saveFieldIds();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case 101:
                // Toggles the flipper between child 0 (the field grid) and child 1.
                flipper.setDisplayedChild(flipper.getDisplayedChild() == 0 ? 1 : 0);
                break;
            case 102:
                resetFields();
                break;
            case 103:
                showResetDialog();
                break;
            case 104: {
                SingleChoiceDialog dlg = new SingleChoiceDialog();
                Bundle args = new Bundle();

                String[] modes = new String[]{"Record", "Goto", "Route"};
                // Action 1 and the target fragment send the choice back to onSelected; index 0 is
                // Record and any other index leads to the goto layout.
                args.putInt("action", 1);
                args.putString("title", "Choose Tripmaster Mode");
                args.putStringArray("slct.arr", modes);
                dlg.setArguments(args);
                dlg.setTargetFragment(this, 0);

                FragmentDialogs.showDialog(this, dlg);
            }
            break;
            case 105:
                ((AppCompatActivity) getActivity()).startSupportActionMode(new EditModeCallback());
                break;
            case 106:
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putString("title", "Grid Info");
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                float density = outMetrics.density;
                DecimalFormat df = new DecimalFormat("#.0");
                StringBuilder sb = new StringBuilder();
                sb.append(gridLayout.getCols()).append(" columns, ").append(gridLayout.getRows()).append(" rows.\n");
                sb.append("Cell size:\n");
                sb.append(df.format(gridLayout.getColWidth())).append("px").append(" x ").append(df.format(gridLayout.getRowHeight())).append("px").append("\n");
                // Dividing pixels by density gives dp; for example a 240 px column at density 1.5
                // shows "240.0px" and "160.0dp" with the "#.0" pattern.
                sb.append(df.format(gridLayout.getColWidth() / density)).append("dp x ").append(df.format(gridLayout.getRowHeight() / density)).append("dp");
                args.putString("msg", sb.toString());
                dlg.setArguments(args);
                FragmentDialogs.showDialog(this, dlg);
                break;
            case 107:
                ArrayList<TrackDataFieldsManager.DataFieldSection> datafieldSections
                        = adapter.getSections(getActivity(), true);

                NSExpandableListViewDialogFragment nsdlg = new NSExpandableListViewDialogFragment();
                Bundle nsargs = new Bundle();
                nsargs.putString("title", getString(R.string.replace_0_with___));
                nsargs.putString("bt.pos.txt", getString(android.R.string.ok));

                NSExpandableListViewDialogFragment.Groups groups = new NSExpandableListViewDialogFragment.Groups();
                // Each section becomes one group whose labels and field ids sit in two parallel
                // arrays, so index i in both names the same option.
                for (TrackDataFieldsManager.DataFieldSection section : datafieldSections) {
                    int childCount = section.options.length;
                    String[] childItems = new String[childCount];
                    int[] childItemIds = new int[childCount];
                    for (int i = 0; i < childCount; i++) {
                        childItems[i] = section.options[i].label;
                        childItemIds[i] = section.options[i].fieldId;
                    }
                    groups.put(section.title, childItems, childItemIds);
                }
                nsargs.putParcelable("groups", groups);
                nsdlg.setArguments(nsargs);
                FragmentDialogs.showDialog(this, nsdlg);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    @Override
    public void onSelected(int action, int[] which) {
        switch (action) {
            case 1:
                if (which[0] == 0) {
                    // The layout is applied directly rather than through setMode, so currentMode
                    // keeps its value and a later state change can switch back.
                    adapter.applyConfig(new NSOnMapDatafieldContainer.RecordLayout(getActivity(), fieldViews));
                } else {
                    adapter.applyConfig(new NSOnMapDatafieldContainer.GotoLayout(getActivity(), fieldViews));
                }
                break;
            case 2:
                for (int i = 0; i < which.length; i++) {
                    // which holds indices into the dialog's list, turned into field ids through
                    // selectedIds in the order that list was built.
                    int paramId = selectedIds.get(which[i]);
                    adapter.sendCommand(paramId);
                }
                // One refresh after all commands, rather than one per field.
                handler.sendEmptyMessage(MSG_ADAPTER_DATA_CHANGED);
                break;
        }
    }

    /**
     * Drives the edit grid: creation fills flipper child 2 and shows it, and ending the action
     * mode shows child 0 again.
     */
    private class EditModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No item is handled, so the Save item added in onCreateActionMode does nothing here.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.save);

            AGridLayout editLayout = (AGridLayout) flipper.findViewById(R.id.agridlayout_edit);
            int cols = gridLayout.getCols();
            int rows = gridLayout.getRows();

            // Cleared first so each new action mode starts with exactly cols x rows placeholders
            // instead of adding to the last set.
            editLayout.removeAllViews();

            Resources res = getResources();
            boolean isLandscape = res.getBoolean(R.bool.landscape);

            int margin = res.getDimensionPixelOffset(R.dimen.dip1);

            editLayout.setCols(cols);
            editLayout.setRows(rows);
            // Every cell of the edit grid gets an add placeholder. In portrait, the cells of
            // row 0 switch to their second child and show the label of the grid child at the
            // same index, taken in insertion order.
            int y = 0;
            // Example for portrait 3 x 5: 15 placeholders are added column by column, and cells
            // (0,0), (1,0) and (2,0) show the labels of grid children 0, 1 and 2.
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    View editItem = inflater.inflate(R.layout.ns_tripmaster_fragment_item_add, null);

                    GridLayoutParams editParams = new GridLayoutParams(col, row);
                    editParams.rightMargin = margin;
                    editParams.leftMargin = margin;
                    editParams.topMargin = margin;
                    editParams.bottomMargin = margin;
                    editLayout.addView(editItem, editParams);

                    if (!isLandscape) {
                        if (row == 0) {
                            // Assumes the inflated placeholder layout's root is a ViewSwitcher;
                            // child 1 is the view that shows an existing field.
                            ViewSwitcher vs = (ViewSwitcher) editItem;
                            vs.setDisplayedChild(1);
                            View view = gridLayout.getChildAt(y);
                            int paramId = adapter.fieldIdOfView(view);
                            String label = DefaultTrackLoader.getLabel(getActivity(), paramId);
                            ((TextView) editItem.findViewById(R.id.tm_item_edit_existing)).setText(label);

                            y++;
                        }
                    }
                }
            }

            flipper.setDisplayedChild(2);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            flipper.setDisplayedChild(0);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode nothing in the menu changed.
            return false;
        }

    }
}
