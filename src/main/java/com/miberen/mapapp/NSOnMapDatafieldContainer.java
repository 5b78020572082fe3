/*
 * Shows a row or column of data-field item views over the map and refreshes them once a second.
 * The constructor inflates one item view per column, using the count from computeLayoutMetrics.
 * bind then hands those views to a TrackDataFieldsManager, together with a field set picked by
 * layout type. A Handler loop on message 1 calls the manager's refresh every 1000 ms, and the loop
 * dereferences the manager, so bind must run before startUpdates. stopUpdates, the hide action and
 * setVisibility(GONE) remove the loop. Tapping an item opens a popup whose actions replace, reset
 * or hide fields through the manager.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.miberen.mapapp.dlg.MultiChoiceDialog;

import java.util.ArrayList;
import java.util.Collection;

public class NSOnMapDatafieldContainer extends LinearLayout implements View.OnClickListener {

    /**
     * Column count and the pixel width per column, computed once from resources and the display;
     * the constructor reads only the count.
     */
    static class LayoutMetrics {
        int columnCount;
        int columnWidth;
    }

    /**
     * Landscape divides the display width by 6 and uses 6 columns on sw600dp devices, else 5.
     * Portrait divides by 6 (sw600dp) or 4, scales by 0.75 and uses 4 or 3 columns. Example: a
     * 1080 px portrait phone gives 1080/4 = 270, then 202, with 3 columns.
     */
    static LayoutMetrics computeLayoutMetrics(Context ctx) {
        Resources res = ctx.getResources();
        boolean isLandscape = res.getBoolean(R.bool.landscape);
        boolean is600Plus = res.getBoolean(R.bool.is_sw600dp_device);
        LayoutMetrics m = new LayoutMetrics();

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (isLandscape) {
            m.columnWidth = (int) (d.getWidth() / 6f);
            m.columnCount = is600Plus ? 6 : 5;
        } else {
            m.columnWidth = (int) (d.getWidth() / (is600Plus ? 6f : 4f));
            // The compound assignment with a float narrows back to int, truncating: 270 * 0.75 =
            // 202.5 becomes 202.
            m.columnWidth *= 0.75f;
            m.columnCount = is600Plus ? 4 : 3;
        }

        return m;
    }

    /**
     * One entry per column in creation order; the same list is passed to every layout object that
     * createLayout builds.
     */
    private ArrayList<View> itemViews = new ArrayList<>();
    private TrackDataFieldsManager datafieldController;
    private int columnCount;
    private int layoutType;
    private AppCompatActivity activity;
    /**
     * Holds the field id returned by fieldIdOfView, not a position; the popup listener reads it
     * after the click has returned.
     */
    private int clickedIndex;
    /**
     * Set by register and cleared by unregister; isActive also requires the view to be VISIBLE.
     */
    private boolean resumed;

    /**
     * Each message 1 refreshes once and schedules the next message a second later, so one message
     * keeps the loop running. Callers remove pending message 1 before sending, so a second loop
     * cannot run alongside. The test on bit 0 passes any odd what value, but this class sends only
     * 1.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ((msg.what & 0x1) == 1) {
                datafieldController.refresh();
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    /**
     * Constructor to allow instantiation from XML
     *
     * @param ctx   the context to be used.
     * @param attrs the attributes from the xml tag.
     */
    public NSOnMapDatafieldContainer(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        Resources res = getResources();
        boolean isLandscape = res.getBoolean(R.bool.landscape);
        // In landscape the items stack vertically; in portrait they sit side by side.
        setOrientation(isLandscape ? VERTICAL : HORIZONTAL);

        LayoutMetrics m = computeLayoutMetrics(ctx);
        columnCount = m.columnCount;
        // Every item gets weight 1, so with the weight sum equal to the count each item takes an
        // equal share of the length.
        setWeightSum(columnCount);

        // One-dip gap in pixels, used as the margin between neighbouring items.
        int dimen1 = res.getDimensionPixelOffset(R.dimen.dip1);

        for (int i = 0; i < columnCount; i++) {
            View v = inflate(getContext(), R.layout.ns_onmap_datafield_item, null);
            // Gives the item views ids 1 to columnCount.
            v.setId(i + 1);
            LayoutParams llp;
            if (isLandscape) {
                llp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                // Only the first item has no leading margin, so gaps appear between items and not
                // before the first one.
                llp.topMargin = i == 0? 0 : dimen1;
                llp.bottomMargin = 0;
                llp.leftMargin = 0;
                llp.rightMargin = dimen1;
                llp.weight = 1;
            } else {
                llp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                llp.topMargin = 0;
                llp.bottomMargin = dimen1;
                llp.leftMargin = i == 0? 0 : dimen1;
                llp.rightMargin = 0;
                llp.weight = 1;
            }
            addView(v, llp);
            itemViews.add(v);
        }
    }

    /**
     * Type 2 selects Goto, 3 Route and 4 LocateMe; every other value, including the initial 0,
     * falls back to Record.
     */
    private ViewSetting createLayout(int type) {
        DatafieldLayout layout;

        switch (type) {
            case 2:
                layout = new GotoLayout(getContext(), itemViews);
                break;

            case 3:
                layout = new RouteLayout(getContext(), itemViews);
                break;

            case 4:
                layout = new LocateMeLayout(getContext(), itemViews);
                break;

            default:
                layout = new RecordLayout(getContext(), itemViews);
                break;
        }

        return layout;
    }

    /**
     * Each layout subclass passes its own ordered field-id list and a distinct key to ViewSetting.
     * Each id goes through addIfCapacity with the item count cnt.
     */
    static class GotoLayout extends DatafieldLayout {

        GotoLayout(Context ctx, ArrayList<View> itemViews) {
            super(ctx, itemViews, buildFieldIds(ctx, itemViews.size()), "omDfGt");
        }

        private static ArrayList<Integer> buildFieldIds(Context ctx, int cnt) {
            ArrayList<Integer> list = new ArrayList<>();
            addIfCapacity(list, cnt, 16);
            addIfCapacity(list, cnt, 14);
            addIfCapacity(list, cnt, 7);
            addIfCapacity(list, cnt, 1);
            addIfCapacity(list, cnt, 4);
            addIfCapacity(list, cnt, getCoordFormat(ctx));
            return list;
        }
    }

    static class RecordLayout extends DatafieldLayout {

        RecordLayout(Context ctx, ArrayList<View> itemViews) {
            super(ctx, itemViews, buildFieldIds(ctx, itemViews.size()), "omDfRc");
        }

        private static ArrayList<Integer> buildFieldIds(Context ctx, int cnt) {
            ArrayList<Integer> list = new ArrayList<>();
            addIfCapacity(list, cnt, 1);
            addIfCapacity(list, cnt, 24);
            addIfCapacity(list, cnt, 26);
            addIfCapacity(list, cnt, 2);
            addIfCapacity(list, cnt, 7);
            addIfCapacity(list, cnt, getCoordFormat(ctx));
            return list;
        }
    }

    static class RouteLayout extends DatafieldLayout {

        RouteLayout(Context ctx, ArrayList<View> itemViews) {
            super(ctx, itemViews, buildFieldIds(ctx, itemViews.size()), "omDfRt");
        }

        private static ArrayList<Integer> buildFieldIds(Context ctx, int cnt) {
            ArrayList<Integer> list = new ArrayList<>();
            addIfCapacity(list, cnt, 16);
            addIfCapacity(list, cnt, 14);
            addIfCapacity(list, cnt, 32);
            addIfCapacity(list, cnt, 7);
            addIfCapacity(list, cnt, 1);
            addIfCapacity(list, cnt, getCoordFormat(ctx));
            return list;
        }
    }

    static class LocateMeLayout extends DatafieldLayout {

        LocateMeLayout(Context ctx, ArrayList<View> itemViews) {
            super(ctx, itemViews, buildFieldIds(ctx, itemViews.size()), "omDfLocMe");
        }

        /**
         * Unlike the other layouts, LocateMe places the coordinate-format field first.
         */
        private static ArrayList<Integer> buildFieldIds(Context ctx, int cnt) {
            ArrayList<Integer> list = new ArrayList<>();
            addIfCapacity(list, cnt, getCoordFormat(ctx));
            addIfCapacity(list, cnt, 7);
            addIfCapacity(list, cnt, 33);
            addIfCapacity(list, cnt, 19);
            addIfCapacity(list, cnt, 1);
            addIfCapacity(list, cnt, 3);
            return list;
        }
    }

    /**
     * Common base for the four layouts; it only forwards its arguments to ViewSetting.
     */
    static class DatafieldLayout extends ViewSetting {

        protected DatafieldLayout(Context ctx, ArrayList<View> itemViews, ArrayList<Integer> fieldIds, String key) {
            super(ctx, itemViews, fieldIds, key);
        }
    }

    /**
     * Start the auto updates of the datafields.
     */
    void startUpdates() {
        // Removing first keeps exactly one refresh loop running if startUpdates is called twice.
        refreshHandler.removeMessages(1);
        refreshHandler.sendEmptyMessage(1);
    }

    /**
     * Initialize the datafield-container.
     */
    void bind(AppCompatActivity activity, ITrackingService service, int layoutType) {
        this.activity = activity;
        // The first call creates the manager. Later calls swap its config only when the type
        // changes, so rebinding the same type keeps the fields the user has chosen.
        if (datafieldController == null) {
            datafieldController = new TrackDataFieldsManager(getContext(), activity.getLayoutInflater(), createLayout(layoutType), this);

        } else {
            if (this.layoutType != layoutType) {
                datafieldController.applyConfig(createLayout(layoutType));
            }
        }

        // Stored after the comparison above so the next bind compares against this type.
        this.layoutType = layoutType;

        datafieldController.setService(service);

        // Restarts the loop immediately so the newly set service is shown without waiting a
        // second.
        refreshHandler.removeMessages(1);
        refreshHandler.sendEmptyMessage(1);
    }

    /**
     * Stop the auto update of the datafields.
     */
    void stopUpdates() {
        // The null check allows stopUpdates before any bind; field ids are saved only once a
        // manager exists.
        refreshHandler.removeMessages(1);
        if (datafieldController != null)
            datafieldController.saveFieldIds();
    }

    boolean isActive() {
        return getVisibility() == VISIBLE && resumed;
    }

    /**
     * Register the datafield container by showing it.
     */
    void register() {
        ViewAnimations.fadeIn(getContext(), this);
        resumed = true;
    }

    /**
     * Un-register the datafield container by hiding it.
     */
    void unregister() {
        ViewAnimations.fadeOut(getContext(), this);
        resumed = false;
    }

    /**
     * Simple getter.
     */
    TrackDataFieldsManager getDatafieldController() {
        return datafieldController;
    }

    @Override
    public void onClick(View v) {
        // The tapped view sits inside an item view, so the parent is what the manager maps to a
        // field id.
        final View itemView = (View) v.getParent();
        // The clicked view sits inside an item view, so the field id is looked up from its parent.
        clickedIndex = datafieldController.fieldIdOfView(itemView);
        final PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;

                switch (item.getItemId()) {
                    case 1:
                        // replace datafield
                        DialogHelper.showGroupDialog(activity, datafieldController, clickedIndex, 2310);
                        break;

                    case 2:
                        getDatafieldController().sendCommand(clickedIndex);
                        break;

                    case 3:
                        // reset layout
                        popup.dismiss();
                        refreshHandler.removeMessages(1);
                        getDatafieldController().restoreFields();
                        refreshHandler.sendEmptyMessage(1);
                        break;

                    case 4:
                        showResetMenu();
                        break;

                    case 5:
                        // Hiding stops the loop first; unregister then fades the container out and
                        // clears resumed.
                        refreshHandler.removeMessages(1);
                        unregister();
                        break;

                    default:
                        handled = false;
                }

                return handled;
            }
        });
        Menu menu = popup.getMenu();
        menu.add(0, 1, 0, StringFormatter.concatResource(getContext(), R.string.replace_with, new String[]{"\u2026"}));
        // The single-value reset entry is offered only when the tapped field is a filter field.
        if (datafieldController.isFilterField(clickedIndex))
            menu.add(0, 2, 0, R.string.reset_value);
        menu.add(0, 3, 0, R.string.reset_layout);
        menu.add(0, 4, 0, R.string.reset_values);
        menu.add(0, 5, 0, R.string.hide);
        popup.show();
    }

    /**
     * Show the menu to reset filtered display field values.
     */
    private void showResetMenu() {
        // Builds two parallel lists of labels and ids in the same order, so a chosen label's index
        // maps to its field id in the returned values. With no filter fields, both arrays are
        // empty.
        Collection<Integer> ids = datafieldController.getAvailableIds();
        ArrayList<Integer> filterFieldIds = new ArrayList<Integer>();
        ArrayList<String> items = new ArrayList<String>();
        for (Integer id : ids) {
            if (datafieldController.isFilterField(id)) {
                filterFieldIds.add(id);
                items.add(TrackDataFieldsManager.getLabel(activity, id));
            }
        }

        int[] result = new int[filterFieldIds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = filterFieldIds.get(i);
        }

        MultiChoiceDialog resetDialog = new MultiChoiceDialog();
        Bundle args = new Bundle();
        args.putString("title", activity.getString(R.string.reset));
        args.putString("bt.pos.txt", activity.getString(R.string.reset));
        args.putStringArray("slct.arr", items.toArray(new String[items.size()]));
        args.putIntArray("slct.retvals.arr", result);
        // Action 4 is passed in the dialog arguments; the dialog's result is not handled in this
        // class.
        args.putInt("action", 4);
        resetDialog.setArguments(args);
        FragmentDialogs.showDialog(activity, resetDialog);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void setVisibility(int visibility) {

        // Only GONE stops the loop; INVISIBLE keeps refreshing. After GONE, startUpdates or bind
        // must restart it.
        switch (visibility) {
            case GONE:
                refreshHandler.removeMessages(1);
                break;
        }

        super.setVisibility(visibility);
    }
}
