/*
 * Builds the map screen's side menu as a list of action rows and separators, and turns a tap on a
 * row into a call on the hosting TileMapActivity. onCreateView fills a list of DrawerItem objects
 * and hands it to DrawerAdapter. The go-pro entry is added only while the pro feature is locked.
 * DrawerAdapter inflates one of two row layouts, depending on whether the item is a separator.
 * onItemClick maps the tapped item's actionId to a Runnable and passes it to the activity's
 * runAfterDrawerClose, and removeGoProItem can later drop the go-pro row from the live adapter.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity;

import java.util.ArrayList;

/**
 * Fragment for the navigation drawer.
 * <p/>
 * This fragment also encapsulates the actions that get called by the drawer.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView from the fragment's layout; the adapter and click listener are attached
     * to it there.
     */
    private ListView listView;
    /**
     * Null until onCreateView has run; removeGoProItem checks for that, while onItemClick relies
     * on the list already existing.
     */
    private DrawerAdapter adapter;
    /**
     * Holds the exact go-pro instance so removeGoProItem can find it in the adapter; stays null
     * when the pro feature was already unlocked when the view was built.
     */
    private DrawerItem goProItem;

    void refresh() {

    }

    /**
     * Does nothing if the view hasn't been built or the go-pro row was never added.
     * ArrayAdapter.remove matches by equals, which DrawerItem doesn't override, so the same object
     * stored in goProItem is needed.
     */
    void removeGoProItem() {
        if (goProItem != null && adapter != null) {
            adapter.remove(goProItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An adapter for the drawer.
     */
    private static class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        private final LayoutInflater inflater;

        DrawerAdapter(Context ctx, LayoutInflater inflater, ArrayList<DrawerItem> items) {
            super(ctx, R.layout.drawer_list_item_text, items);
            this.inflater = inflater;
        }

        /**
         * Two row kinds, text rows (type 0) and separators (type 1), so ListView only hands
         * getView a recycled view of the same kind as the item.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Separator rows can't be selected or clicked, so they don't trigger onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).separator;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).separator ? 1 : 0;
        }

        /**
         * A new row is inflated only when there is nothing to recycle; a recycled convertView
         * already has the right layout because getItemViewType keeps the two kinds apart.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerItem item = getItem(position);
            if (item.separator) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.drawer_list_item_sep, parent, false);
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.drawer_list_item_text, parent, false);
                }

                // Text rows are rebound every time, since a recycled row still shows the previous
                // item's title and icon.
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                text1.setText(item.title);
                // getIcon returns null in DrawerItem, so the resource-id branch sets the icon. An
                // iconRes of -1 becomes 0, meaning no drawable, which also clears an icon left on
                // a recycled row.
                Drawable icon = item.getIcon(getContext());
                if (icon != null) {
                    text1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                } else {
                    text1.setCompoundDrawablesWithIntrinsicBounds(item.iconRes != -1 ? item.iconRes : 0, 0, 0, 0);
                }
                AppLog.logInfo(((AbsListView.LayoutParams) text1.getLayoutParams()).getClass().getName());
            }

            return convertView;
        }
    }

    /**
     * Bean class for the drawer.
     */
    private static class DrawerItem {

        /**
         * The key onItemClick switches on; separators carry -1, which matches no case.
         */
        private final int actionId;
        private final String title;
        private final int iconRes;
        /**
         * Chooses the row layout and view type, and disables the row in DrawerAdapter.
         */
        private final boolean separator;

        DrawerItem(int actionId, String title, int iconRes) {
            this(actionId, title, iconRes, false);
        }

        DrawerItem(int actionId, String title, int iconRes, boolean separator) {
            this.actionId = actionId;
            this.title = title;
            this.iconRes = iconRes;
            this.separator = separator;
        }

        /**
         * Resolves the title resource at construction, so the item holds plain text from then on.
         */
        DrawerItem(Context ctx, int actionId, int titleId, int iconRes) {
            this(actionId, ctx.getString(titleId), iconRes);
        }

        Drawable getIcon(Context ctx) {
            return null;
        }
    }

    /**
     * A separator item for the drawer.
     */
    private static class SeparatorItem extends DrawerItem {
        /**
         * A separator has no action, title or icon; the true flag is what DrawerAdapter checks.
         */
        SeparatorItem() {
            super(-1, null, -1, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_nav_drawer, container, false);

        // swallow touches on the title so they don't reach the views below
        view.findViewById(R.id.tv_title).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return true;
            }
        });

        listView = ((ListView) view.findViewById(R.id.nav_list));

        FragmentActivity activity = getActivity();
        // Rows appear in the order they are added. onItemClick dispatches on actionId rather than
        // position, so rows can be reordered or left out without touching the switch.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        items.add(new DrawerItem(activity, 1, R.string.tripmaster, R.drawable.jk_nav_tripmaster_vector));
        items.add(new SeparatorItem()); // separator
        items.add(new DrawerItem(activity, 2, R.string.waypoints, R.drawable.jk_nav_waypoints_vector));
        items.add(new DrawerItem(activity, 3, R.string.tracks, R.drawable.jk_nav_tracks_vector));
        items.add(new DrawerItem(activity, 4, R.string.routes, R.drawable.jk_nav_routes_vector));
        items.add(new SeparatorItem()); // separator
        items.add(new DrawerItem(activity, 5, R.string.choose_map, R.drawable.jk_tb_layers_vector));
        items.add(new DrawerItem(activity, 7, R.string.manage_layers, R.drawable.jk_nav_manage_layers_vector));
        items.add(new SeparatorItem()); // separator
        items.add(new DrawerItem(activity, 9, R.string.preferences, R.drawable.jk_nav_preferences_vector));
        items.add(new SeparatorItem()); // separator

        // The pro check is made only here, when the view is built; if the feature unlocks later,
        // removeGoProItem takes the row out.
        if (!AppHelper.isProFeatureUnlocked(activity)) {
            items.add(goProItem = new DrawerItem(activity, 14, R.string.bt_go_pro, R.drawable.jk_nav_gopro_vector));
        }
        items.add(new DrawerItem(activity, 10, R.string.Help, R.drawable.jk_nav_manual_vector));
        items.add(new DrawerItem(activity, 11, R.string.tutorial, R.drawable.jk_nav_help_vector));

        items.add(new SeparatorItem()); // separator
        items.add(new DrawerItem(activity, 12, R.string.quit, R.drawable.jk_nav_quit_vector));

        adapter = new DrawerAdapter(getActivity(), getActivity().getLayoutInflater(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TileMapActivity activity = (TileMapActivity) getActivity();

        // Each case wraps its call in a Runnable instead of running it now. Ids with no case, and
        // case 6 when canShowExtraView is false, leave r null, and the null is still passed on.
        Runnable r = null;
        switch (adapter.getItem(position).actionId) {
            case 1: // tripmaster
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openTripMaster();
                    }
                };
                break;

            case 2: // waypoints
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openWaypointList();
                    }
                };
                break;

            case 3: // tracks
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openTrackList();
                    }
                };
                break;

            case 4: // routes
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openRouteList();
                    }
                };
                break;

            case 5: // choose map
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openLayerPicker();
                    }
                };
                break;

            case 6:
                if (activity.canShowExtraView()) {
                    r = new Runnable() {
                        @Override
                        public void run() {
                            activity.showExtraView();
                        }
                    };
                }
                break;

            case 7: // manage layers
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openLayerManager();
                    }
                };
                break;

            case 9: // preferences
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openSettings();
                    }
                };
                break;

            case 10: // help
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.openHelp();
                    }
                };
                break;

            case 11: // tutorial
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.showTutorial(0);
                    }
                };
                break;

            case 12: // quit
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.confirmAndQuit();
                    }
                };
                break;

            case 14: // pro version
                r = new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the other cases, this one looks up the activity when the Runnable
                        // runs instead of using the one captured at click time.
                        AppHelper.checkLicenseAndShow(getActivity());
                    }
                };
                break;

            case 15: // what's new
                r = new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(activity, WhatsNewFragmentActivity.class));
                    }
                };
                break;

            default:
                break;
        }

        // Every handled tap ends here, including taps that produced no action.
        activity.runAfterDrawerClose(r);
    }
}
