/*
 * Shows a dialog, or an embedded panel, holding a ViewPager of layer-list tabs under a TabLayout,
 * with two or three tabs depending on TabMode. onCreate reads the arguments: the map view index,
 * embedded mode, and whether the close and manage buttons are wired. onCreateView builds the
 * pager, the buttons and a ViewSwitcher that follows tab selection. It casts the hosting activity
 * both to ItemEventListener and to TileMapActivity, so the host must be both. The current tab is
 * written to the activity's preferences on pause and restored on resume.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.miberen.mapapp.util.PrefsHelper;

/**
 * Dialog to toggle the current map or overlays.
 */
public class LayerToggleDialog extends DialogFragment {

    /**
     * TwoTabs shows maps and user overlays. ThreeTabs shows maps, tiled overlays and overlays.
     */
    enum TabMode {
        TwoTabs,
        ThreeTabs
    }

    /**
     * Gives the two-tab mode a public no-argument constructor, which the fragment framework needs
     * when it re-creates a fragment.
     */
    public static class TwoTabLayerToggleDialog extends LayerToggleDialog {
        public TwoTabLayerToggleDialog() {
            super(TabMode.TwoTabs);
        }
    }


    private final TabMode tabMode;

    private int mapViewId;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;

    private Button clearMapButton;

    private ItemEventListener listener;
    /**
     * When true, onCreateView never touches getDialog(), so no dialog window setup happens.
     */
    boolean embedded;

    /**
     * When false, the close button is made invisible and the manage button gets no click listener.
     */
    private boolean showCloseButton = true;

    @SuppressLint("ValidFragment")
    LayerToggleDialog(TabMode tabMode) {
        this.tabMode = tabMode;
    }

    public LayerToggleDialog() {
        this(TabMode.ThreeTabs);
    }

    /**
     * Uses the activity's own preferences, so it only works while the fragment is attached.
     */
    private SharedPreferences getPrefs() {
        return getActivity().getPreferences(Activity.MODE_PRIVATE);
    }

    /**
     * Position 1 depends on the tab mode. Positions outside 0 to 2 return null.
     */
    Fragment createTab(int position) {
        MapFragmentBase tab = null;

        switch (position) {
            case 0:
                tab = new GroupsTabFragment();
                break;
            case 1:
                tab = tabMode == TabMode.TwoTabs ? new UserOverlaysFragment() : new TiledOverlaysFragment();
                break;
            case 2:
                tab = new OverlayListFragment();
                break;
        }

        return tab;
    }

    /**
     * Caches each tab fragment in tab0 to tab2, so repeated getItem calls for a position return
     * the same instance. The clear-map button relies on this to reach the fragment it refreshes.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private Fragment tab0;
        private Fragment tab1;
        private Fragment tab2;

        private TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabMode == TabMode.TwoTabs ? 2 : 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (tab0 == null) {
                        tab0 = createTab(position);
                    }
                    fragment = tab0;
                    break;
                case 1:
                    if (tab1 == null) {
                        tab1 = createTab(position);
                    }
                    fragment = tab1;
                    break;
                case 2:
                    if (tab2 == null) {
                        tab2 = createTab(position);
                    }
                    fragment = tab2;
                    break;
            }

            return fragment;
        }

        /**
         * Uses the position as the item id, so each page keeps a fixed identity in
         * FragmentPagerAdapter.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Position 0, and any position not listed, falls back to the maps title. Position 1
         * follows the tab mode.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            final Context ctx = getContext();
            String title;
            switch (position) {
                case 1:
                    title = tabMode == TabMode.TwoTabs ? ctx.getString(R.string.overlays) : ctx.getString(R.string.tiled_overlays);
                    break;
                case 2:
                    title = ctx.getString(R.string.overlays);
                    break;
                default:
                    title = ctx.getString(R.string.maps);
            }
            return title;
        }
    }

    /**
     * Only valid after onCreateView has found the button; before that clearMapButton is null.
     */
    void setClearMapEnabled(boolean enabled) {
        clearMapButton.setEnabled(enabled);
    }

    /*
        Lifecycle
   ========================================================================================================== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults stay in place: map view 0, not embedded, close button
        // shown.
        Bundle args = getArguments();
        if (args != null) {
            mapViewId = args.getInt("mapview_id", 0);
            embedded = args.getBoolean("emb", false);
            showCloseButton = args.getBoolean("show.close.bt", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the hosting activity does not implement ItemEventListener.
        listener = (ItemEventListener) getActivity();

        final View v = inflater.inflate(R.layout.dlg_layer_toggle_tabs, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        // The child fragment manager makes the tab fragments belong to this dialog rather than to
        // the activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) v.findViewById(R.id.tablayout);
        final ViewSwitcher switcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int displayedChild;
                // Tab 0 shows switcher child 0, and every other tab shows child 1. The switcher is
                // changed only when the target differs from the child already displayed.
                switch (tab.getPosition()) {
                    case 0:
                        displayedChild = 0;
                        break;
                    default:
                        displayedChild = 1;
                        break;
                }
                if (displayedChild != switcher.getDisplayedChild()) {
                    switcher.setDisplayedChild(displayedChild);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        final Button closeButton = (Button) v.findViewById(R.id.bt_close);
        if (showCloseButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            final Button manageBt = (Button) v.findViewById(R.id.bt_manage);
            manageBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports -1 rather than mapViewId, as the clear-map button does too.
                    listener.onManageLayersRequested(-1);
                    dismiss();
                }
            });
        } else {
            closeButton.setVisibility(View.INVISIBLE);
        }

        clearMapButton = (Button) v.findViewById(R.id.bt_clear_map);

        // The clear button starts enabled if any overlay is visible, or failing that if the map
        // view has a tiled overlay tile cache. For example, no visible overlays but a non-null
        // cache still enables it.
        final TileMapActivity tileMapActivity = (TileMapActivity) getActivity();
        boolean enabled = !tileMapActivity.getLayers().getVisibleOverlays().isEmpty();
        if (!enabled) {
            enabled = tileMapActivity.getMapView().getTiledOverlayTileCache() != null;
        }
        clearMapButton.setEnabled(enabled);

        clearMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClearMapRequested(-1);
                // After clearing, the fragment for the page on screen is asked to reload. getItem
                // creates that fragment if it has not been made yet.
                MapFragmentBase fragment = (MapFragmentBase) pagerAdapter.getItem(viewPager.getCurrentItem());
                if (fragment != null)
                    fragment.onDataChanged();
            }
        });


        // Window.requestFeature only takes effect before the window content is set, which is why
        // it runs here during view creation.
        if (!embedded) {
            final Dialog dlg = getDialog();
            dlg.setCanceledOnTouchOutside(true);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return v;
    }

    @Override
    public void onPause() {
        final int currentTabPos = viewPager.getCurrentItem();

        // The tab index is saved under "last_tab" before super.onPause.
        final SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("last_tab", currentTabPos);
        PrefsHelper.applyEditor(edit);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The key is shared by both tab modes. Position 0 is the default and the first page, so
        // only positive values move the pager.
        final int prevTabPos = getPrefs().getInt("last_tab", 0);
        if (prevTabPos > 0) {
            viewPager.setCurrentItem(prevTabPos);
        }
    }
}
