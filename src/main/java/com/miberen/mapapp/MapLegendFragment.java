/*
 * Shows the legend of what the map currently displays as an expandable list of groups, and lets
 * the user open details or external content for each entry. reload() refreshes the coordinates bar
 * and starts LoadLegendTask, which collects groups for the base tile cache, the tiled overlay,
 * waypoints, tracks and routes off the UI thread, then installs a new LegendAdapter. A child click
 * goes through handleItemClick: model entries get a DetailPanel on the ViewSwitcher's second page,
 * and layer entries launch URLs, a web view activity or an exported PDF. onItemsAdded forwards
 * changes to the open panel, which rebinds and reloads the list. onCreateView must have run before
 * reload, and updateFirstGroupState records the first group's collapsed state that the next load
 * reuses.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.RouteOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.view.HTTPLoadingImageView;
import com.miberen.mapapp.ui.MapLegendView;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Show the (tree like structure) of the visible legend of the loaded map(s) or layer(s).
 */
public class MapLegendFragment extends Fragment implements ExpandableListView.OnChildClickListener, ItemActionListener {

    private ExpandableListView expandableList;
    /**
     * Null until the first LoadLegendTask finishes and replaced by every later load; onChildClick
     * and createPanel read groups through it.
     */
    private LegendAdapter adapter;
    private View progressView;
    private View rootView;
    /**
     * Child 0 is the legend list and child 1 the detail panel; reload, onItemsAdded and
     * updateFirstGroupState test getDisplayedChild against these two indices.
     */
    private ViewSwitcher viewSwitcher;
    private LinearLayout configPanelRoot;
    private TextView noItemsText;
    private TextView configTitle;
    private View bottomContainer;
    private TextView coordsText;
    /**
     * Starts true and is never changed in this class, so every reload shows and refreshes the
     * coordinates bar.
     */
    private boolean showCoords = true;
    private ImageView backImage;
    /**
     * One instance handed to UnitFormatter by both the route and the track panel when they format
     * a distance.
     */
    private FormattedValue formattedValue = new FormattedValue();
    /**
     * Written only by updateFirstGroupState and read in LoadLegendTask.onPostExecute, where it
     * keeps group 0 from being expanded.
     */
    private boolean firstGroupCollapsed;
    /**
     * The panel shown on page 1; kept after leaving the page, but onItemsAdded only uses it while
     * page 1 is displayed.
     */
    private DetailPanel currentPanel;

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Before the first load finishes there is no adapter; returning false then leaves the
        // click to the list's default handling.
        if (adapter != null) {
            LegendItem model = (LegendItem) adapter.getChild(groupPosition, childPosition);
            return handleItemClick(model);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_map_legend, container, false);
        rootView = v.findViewById(R.id.root);

        // Returning true marks every touch on the title as handled, so none of them reaches the
        // views drawn below it.
        v.findViewById(R.id.tv_title).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touch events on the title
                return true;
            }
        });

        viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);
        expandableList = (ExpandableListView) v.findViewById(R.id.expandable_listview);
        // Rows must not take focus, otherwise focusable widgets inside a row could swallow the
        // child click that reaches onChildClick.
        expandableList.setItemsCanFocus(false);
        expandableList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        progressView = v.findViewById(R.id.progress);
        configPanelRoot = (LinearLayout) v.findViewById(R.id.configpanel_root);
        noItemsText = (TextView) v.findViewById(R.id.tv_no_items);
        backImage = (ImageView) v.findViewById(R.id.iv_config_back);
        configTitle = (TextView) v.findViewById(R.id.tv_config_title);
        bottomContainer = v.findViewById(R.id.bottom_container);
        coordsText = (TextView) v.findViewById(R.id.tv_coords);

        // Returns from the detail page to the list, sliding to the right; the left-sliding
        // animations in handleItemClick are its mirror image.
        View.OnClickListener onBackClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSwitcher.setInAnimation(getActivity(), R.anim.push_right_in);
                viewSwitcher.setOutAnimation(getActivity(), R.anim.push_right_out);
                viewSwitcher.setDisplayedChild(0);
            }
        };
        // The back arrow and the panel title share the same listener, so tapping either leaves the
        // detail page.
        backImage.setOnClickListener(onBackClicked);
        configTitle.setOnClickListener(onBackClicked);

        return v;
    }

    /**
     * A header with its children; items is filled right after construction by the builder, and its
     * title is compared with R.string.route to spot the route group.
     */
    private static class LegendGroup {
        final String title;
        ArrayList<LegendItem> items;

        LegendGroup(String title) {
            this.title = title;
        }
    }

    /**
     * One legend row. For ITEM rows model, text and color are used; for LAYER_BASE rows
     * tileCacheInfo, layer, description and text are used.
     */
    private static class LegendItem {
        final ItemKind kind;

        // ----- ITEM
        Item model;
        /**
         * Only track and route rows overwrite this with the overlay's line color; waypoint rows
         * keep white and draw an icon instead.
         */
        int color = Color.WHITE;

        // ----- LAYER
        TileCacheInfo tileCacheInfo;
        TitleProvider layer;
        String description;

        LegendItem() {
            this(ItemKind.ITEM);
        }

        LegendItem(ItemKind kind) {
            this.kind = kind;
        }

        enum ItemKind {ITEM, LAYER_BASE}

        String text;
    }

    /**
     * Adds one LAYER_BASE row per provider, all sharing the cache so their opacity slider acts on
     * the same TileCacheInfo. ItemLabels providers get label 0 as description, NamedLabel
     * providers get their title as text, and other providers get neither.
     */
    private void addLayerGroup(ArrayList<LegendGroup> groups, TileCacheInfo tileCacheInfo, TitleProvider[] layerSources, String title) {
        LegendGroup lineGroup = new LegendGroup(title);
        lineGroup.items = new ArrayList<LegendItem>();
        for (TitleProvider ls : layerSources) {
            LegendItem item = new LegendItem(LegendItem.ItemKind.LAYER_BASE);
            item.tileCacheInfo = tileCacheInfo;
            item.layer = ls;
            if (ls instanceof TitleProvider.ItemLabels) {
                TitleProvider.ItemLabels ols = (TitleProvider.ItemLabels) ls;
                item.description = ols.getLabel(0);
            } else if (ls instanceof TitleProvider.NamedLabel) {
                item.text = ls.getTitle(getContext());
            }
            lineGroup.items.add(item);
        }
        groups.add(lineGroup);
    }

    /**
     * Builds the groups in doInBackground and binds them on the UI thread in onPostExecute; a new
     * task is started by every reload.
     */
    private class LoadLegendTask extends AsyncTask<Void, Void, ArrayList<LegendGroup>> {
        private final TileMapActivity tileActivity;
        private final MapView mapView;

        private LoadLegendTask(TileMapActivity tileActivity) {
            this.tileActivity = tileActivity;
            // The map view is fetched in the constructor, which runs on the UI thread, and reused
            // by doInBackground and the adapter.
            this.mapView = tileActivity.getMapView();
        }

        @Override
        protected ArrayList<LegendGroup> doInBackground(Void... args) {
            ArrayList<LegendGroup> groups = new ArrayList<LegendGroup>();

            // ----- base map and tiled overlay -----
            TileCacheInfo tci = mapView.getTileCache();
            // A missing cache or a null provider array adds no group; an empty array still adds a
            // group with no rows.
            if (tci != null) {
                TitleProvider[] layerSources = tci.getTitleProviders(getActivity());
                if (layerSources != null) {
                    addLayerGroup(groups, tci, layerSources, tci.getTitle(getContext()));
                }
            }

            tci = mapView.getTiledOverlayTileCache();
            if (tci != null) {
                TitleProvider[] layerSources = tci.getTitleProviders(getActivity());
                if (layerSources != null) {
                    addLayerGroup(groups, tci, layerSources, tci.getTitle(getContext()));
                }
            }

            // Without a layer registry the legend holds only the tile cache groups.
            LayerRegistry oManager = tileActivity.getLayers();
            if (oManager != null) {
                // ----- waypoints -----
                if (oManager.isOverlayActive(2)) {
                    // Overlay slot 2 is cast to WayPointOverlay2, so the registry must keep that
                    // type at that slot.
                    WayPointOverlay2 wpo2 = (WayPointOverlay2) oManager.getOverlay(2);
                    List<WayPoint> wpts = wpo2.getPoints();
                    // An empty or null point list adds no waypoint group at all, rather than an
                    // empty header.
                    if (wpts != null && wpts.size() > 0) {
                        LegendGroup wptGrp = new LegendGroup(getString(R.string.waypoints));
                        wptGrp.items = new ArrayList<LegendItem>();
                        for (WayPoint wpt : wpts) {
                            LegendItem item = new LegendItem();
                            item.model = wpt;
                            item.text = wpt.name;
                            wptGrp.items.add(item);
                        }
                        groups.add(wptGrp);
                    }
                }

                // ----- tracks -----
                if (oManager.isOverlayActive(3)) {
                    RouteOverlay tracks = (RouteOverlay) oManager.getOverlay(3);
                    if (tracks.getRouteCount() > 0) {
                        LegendGroup tracksGroup = new LegendGroup(getString(R.string.tracks));
                        tracksGroup.items = new ArrayList<LegendItem>();
                        // Each route id of the track overlay is looked up in TrackDatabase to get
                        // its name, and the overlay supplies the line color for the row.
                        List<Long> ids = tracks.getRouteIds();
                        TrackDatabase ts = TrackDatabase.getInstance(tileActivity);
                        for (long id : ids) {
                            Poi track = ts.getTrack(id);
                            LegendItem item = new LegendItem();
                            item.model = track;
                            item.text = track.name;
                            item.color = tracks.getRouteColor(id);
                            tracksGroup.items.add(item);
                        }
                        groups.add(tracksGroup);
                    }
                }
                // ----- route -----
                if (oManager.isOverlayActive(10)) {
                    // Overlay slot 10 is cast to RouteOverlay2; its routes are WayPoint objects
                    // fetched from RouteStore by the overlay's ids.
                    RouteOverlay2 routeOverlay2 = (RouteOverlay2) oManager.getOverlay(10);
                    if (routeOverlay2.getRouteCount() > 0) {
                        RouteStore rStore = RouteStore.getInstance(getActivity());
                        LegendGroup routeGroup = new LegendGroup(getString(R.string.route));
                        routeGroup.items = new ArrayList<LegendItem>();
                        for (WayPoint route : rStore.getRoutes(routeOverlay2.getRouteIds())) {
                            LegendItem item = new LegendItem();
                            item.model = route;
                            item.text = route.name;
                            // The route's key is the id the overlay uses for its color, visibility
                            // and the edit dialog.
                            item.color = routeOverlay2.getRouteColor(route.key);
                            routeGroup.items.add(item);
                        }
                        groups.add(routeGroup);
                    }
                }
            }
            return groups;
        }

        @Override
        protected void onPostExecute(ArrayList<LegendGroup> groups) {
            // The result is dropped when the fragment is detached or the activity is finishing,
            // but the progress view is hidden in every case.
            Activity a = getActivity();
            if (groups != null && a != null && !a.isFinishing() && a.getLayoutInflater() != null) {
                adapter = new LegendAdapter(getActivity(), mapView, a.getLayoutInflater(), groups);
                expandableList.setAdapter(adapter);
                expandableList.setOnChildClickListener(MapLegendFragment.this);

                // Expands every group except group 0 when the user had collapsed it before this
                // reload, so the reload keeps that choice.
                for (int i = 0; i < groups.size(); i++) {
                    if (i == 0 && firstGroupCollapsed) {
                        continue;
                    }
                    // The two-argument expandGroup with animation exists only from API 14, so
                    // older devices use the plain call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        expandableList.expandGroup(i);
                    } else {
                        expandableList.expandGroup(i, true);
                    }
                }
                // The empty text shows only when no group was built at all; groups with rows hide
                // it.
                if (groups.size() == 0) {
                    noItemsText.setVisibility(View.VISIBLE);
                } else {
                    noItemsText.setVisibility(View.GONE);
                }
            }
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Always returns true, so a child click is reported as handled whether or not anything opened.
     */
    private boolean handleItemClick(final LegendItem item) {
        switch (item.kind) {
            case ITEM:
                // Model rows get a panel from createPanel; a null result leaves the list page as
                // it is.
                currentPanel = createPanel(item);
                if (currentPanel != null) {
                    // Old panel views are removed first so only one panel sits in the container.
                    configPanelRoot.removeAllViews();
                    configTitle.setText(currentPanel.getTitleRes());

                    // createView has to run before addView because it is what binds the panel's
                    // text views and listeners.
                    View configPanel = currentPanel.createView(getActivity(), getActivity().getLayoutInflater(), configPanelRoot);

                    configPanelRoot.addView(configPanel);

                    viewSwitcher.setInAnimation(getActivity(), R.anim.push_left_in);
                    viewSwitcher.setOutAnimation(getActivity(), R.anim.push_left_out);

                    viewSwitcher.setDisplayedChild(1);
                }
                break;

            // A provider may implement several of the interfaces below, and each matching check
            // runs in turn, so one click can start more than one intent.
            case LAYER_BASE:
                TitleProvider ls = item.layer;
                if (ls != null) {
                    if (ls instanceof TitleProvider.NamedLabel) {
                        TitleProvider.NamedLabel linkSource = (TitleProvider.NamedLabel) ls;
                        if (linkSource.getName() != null) {
                            Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(linkSource.getName()));
                            startActivity(openUrl);
                        }
                    }
                    if (ls instanceof TitleProvider.ItemLabels) {
                        TitleProvider.ItemLabels ols = (TitleProvider.ItemLabels) ls;
                        if (ols.getHint() != null) {
                            Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(ols.getHint()));
                            startActivity(openUrl);
                        }
                    }
                    if (ls instanceof TitleProvider.ValueLabel) {
                        TitleProvider.ValueLabel la = (TitleProvider.ValueLabel) ls;

                        // Warning MapLegendWebviewActivity must be in the manifest!
                        Intent startLegend = new Intent(getActivity(), MapLegendWebviewActivity.class);
                        // The provider's value is passed under "local_asset_path" for
                        // MapLegendWebviewActivity to read.
                        startLegend.putExtra("local_asset_path", la.getValue());
                        startActivity(startLegend);
                        // This break leaves the whole switch, so the ResourceTitleProvider step
                        // below is never reached for ValueLabel providers.
                        break;

                    } else if (ls instanceof TitleProvider.TextLabel) {
                        final TitleProvider.TextLabel pdfSource = (TitleProvider.TextLabel) ls;
                        // Copying the asset is file work, so it runs in doInBackground; the viewer
                        // is started in onPostExecute on the UI thread.
                        new AsyncTask<Void, Void, Uri>() {
                            @Override
                            protected Uri doInBackground(Void... params) {
                                return exportPdf();
                            }

                            // Copies the asset named by getText into the app's temp directory
                            // under the same file name and returns its file Uri; any IOException
                            // is logged and null is returned.
                            private Uri exportPdf() {
                                Uri fileUri = null;
                                try {
                                    final String assetFileName = pdfSource.getText();
                                    AssetManager am = getContext().getAssets();
                                    File dstFile = new File(AppHelper.getTmpDir(getContext()), assetFileName);
                                    FileUtils.writeStreamToFile(am.open(assetFileName), dstFile);
                                    fileUri = Uri.fromFile(dstFile);
                                } catch (IOException e) {
                                    AppLog.logException(e);
                                }
                                return fileUri;
                            }

                            @Override
                            protected void onPostExecute(Uri fileUri) {
                                super.onPostExecute(fileUri);
                                try {
                                    Intent openPdf = new Intent(Intent.ACTION_VIEW);
                                    openPdf.setDataAndType(fileUri, "application/pdf");
                                    startActivity(openPdf);
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                    Intent openApp = new Intent(getContext(), PrintDialogActivity.class);
                                    openApp.setDataAndType(fileUri, "application/pdf");
                                    openApp.putExtra("title", getString(R.string.app_name));
                                    if (openApp.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(openApp);
                                    }
                                }
                            }
                        }.execute();
                    }
                    // The intent is resolved first so a missing handler shows a toast with the
                    // link instead of failing in startActivity.
                    if (ls instanceof TitleProvider.ResourceTitleProvider) {
                        TitleProvider.ResourceTitleProvider externalLinkSource = (TitleProvider.ResourceTitleProvider) ls;
                        if (externalLinkSource.getName() != null) {
                            Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(externalLinkSource.getName()));
                            if (openUrl.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(openUrl);
                            } else {
                                Toast.makeText(getContext(), StringFormatter.getFormattedString(getContext(), R.string.no_activity_found_to_open_0,
                                        externalLinkSource.getName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // For a provider that is also a NamedLabel its name is opened as a second
                        // link, with the same resolve check and toast.
                        if (ls instanceof TitleProvider.NamedLabel) {
                            TitleProvider.NamedLabel linkSource = (TitleProvider.NamedLabel) ls;
                            String url = linkSource.getName();
                            if (url != null) {
                                Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                if (openUrl.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(openUrl);
                                } else {
                                    Toast.makeText(getContext(), StringFormatter.getFormattedString(getContext(), R.string.no_activity_found_to_open_0,
                                            url), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Picks the panel from the model type and the row's group. Example: a WayPoint row in the last
     * group titled R.string.route gets a RoutePanel, the same type in the waypoint group gets a
     * WayPointPanel, a Poi gets a TrackPanel, and a row with no model gets null.
     */
    private DetailPanel createPanel(LegendItem item) {
        // Routes are WayPoints too (RouteStore.getRoutes): the route group's items get the route panel.
        LegendGroup last = adapter.groups.get(adapter.groups.size() - 1);
        // contains compares by identity because LegendItem does not override equals, so only rows
        // of that exact route group count as routes.
        if (item.model instanceof WayPoint && !(getString(R.string.route).equals(last.title) && last.items.contains(item))) {
            return new WayPointPanel((WayPoint) item.model);
        } else if (item.model instanceof Poi) {
            return new TrackPanel((Poi) item.model);
        } else if (item.model instanceof WayPoint) {
            return new RoutePanel((WayPoint) item.model);
        }
        return null;
    }

    @Override
    public void onItemsAdded(ItemType type, long[] newIds) {
        // Only the first id of newIds reaches the panel, and only while the detail page is shown;
        // the panel itself ignores ids of other types or items.
        if (currentPanel != null && viewSwitcher.getDisplayedChild() == 1) {
            currentPanel.onItemChanged(type, newIds[0]);
        }
    }

    @Override
    public void onItemsRemoved(ItemType type, long[] removedIds) {
        // not needed here
    }

    /**
     * Needs an attached TileMapActivity and the views from onCreateView; the coordinates shown are
     * the map center at the moment of the call.
     */
    void reload() {
        TileMapActivity activity = (TileMapActivity) getActivity();
        MapView mapView = activity.getMapView();

        if (showCoords) {
            bottomContainer.setVisibility(View.VISIBLE);
            CoordFormatter cf = CoordFormatterFactory.createFormatter(activity);
            coordsText.setText(cf.formatCoords(getActivity(), mapView.getLatitude(), mapView.getLongitude()));
        }

        // The progress view stays visible until LoadLegendTask.onPostExecute hides it.
        progressView.setVisibility(View.VISIBLE);
        new LoadLegendTask(activity).execute();
    }

    /**
     * A panel is built with its model, createView runs once to inflate and bind it, and
     * onItemChanged may later rebind it; subclasses keep their views in fields for that rebinding.
     */
    private abstract static class DetailPanel {
        /**
         * Null or empty text hides the view entirely instead of showing a blank line.
         */
        void setTextOrHide(TextView tv, CharSequence text) {
            if (text != null && text.length() > 0) {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        abstract int getTitleRes();

        abstract View createView(Context ctx, LayoutInflater inflater, ViewGroup parent);

        /**
         * Default does nothing, for panels that do not react to changes.
         */
        void onItemChanged(ItemType type, long id) {
            // not needed here
        }
    }

    /**
     * Detail page for a route row, drawn with the track layout and bound to the RouteOverlay2 in
     * slot 10 for color and visibility.
     */
    private class RoutePanel extends DetailPanel {

        private WayPoint route;
        private TextView nameText;
        private TextView descText;

        RoutePanel(WayPoint route) {
            this.route = route;
        }

        @Override
        int getTitleRes() {
            return R.string.route;
        }

        /**
         * Relies on nameText and descText, so it can only run after createView has looked them up.
         */
        private void bindRoute(WayPoint route) {
            nameText.setText(route.name);
            setTextOrHide(descText, route.notes);
        }

        @Override
        View createView(Context ctx, LayoutInflater inflater, ViewGroup parent) {
            final TileMapActivity activity = (TileMapActivity) getActivity();
            final MapView mapView = activity.getMapView();
            final RouteOverlay2 routeOverlay = (RouteOverlay2) activity.getLayers().getOverlay(10);
            Resources r = ctx.getResources();

            View v = inflater.inflate(R.layout.cpanel_track, parent, false);
            MapLegendView mlv = (MapLegendView) v.findViewById(R.id.maplegendview);
            mlv.setType(MapLegendView.LegendType.LINE);
            // The sample line uses the overlay's current color for this route key, matching the
            // list row.
            mlv.setLineColor(routeOverlay.getRouteColor(route.key));

            nameText = (TextView) v.findViewById(R.id.tv_name);
            descText = (TextView) v.findViewById(R.id.tv_desc);

            bindRoute(route);

            TextView distance = (TextView) v.findViewById(R.id.tv_distance);
            // route.rating is what gets formatted as the distance shown here.
            distance.setText(UnitFormatter.formatDistanceDefault(route.rating, formattedValue).toDisplayString(ctx));

            TextView segmentsOrPoints = (TextView) v.findViewById(R.id.tv_segments_or_points);
            // route.iconIndex is both the plural selector and the number in the text, so a value
            // of 1 picks the singular form.
            segmentsOrPoints.setText(r.getQuantityString(R.plurals.points, route.iconIndex,
                    route.iconIndex));

            ImageButton bt = (ImageButton) v.findViewById(R.id.bt_edit);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RouteEditDialog re = new RouteEditDialog();
                    Bundle arguments = new Bundle();
                    // The dialog finds the route through the "_id" argument.
                    arguments.putLong("_id", route.key);
                    re.setArguments(arguments);
                    FragmentDialogs.showDialog(getActivity(), re);
                }
            });
            Button btDetails = (Button) v.findViewById(R.id.bt_details);
            // Routes have no details screen, so the button is hidden.
            btDetails.setVisibility(View.GONE);

            final CheckBox cbVisible = (CheckBox) v.findViewById(R.id.cb_visible);
            // The box is set before the listener is attached, so setting the initial state does
            // not call setRouteVisible.
            cbVisible.setChecked(routeOverlay.isRouteVisible(route.key));
            cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    routeOverlay.setRouteVisible(route.key, isChecked);
                    mapView.requestRedraw();
                }
            });

            Button btCenter = (Button) v.findViewById(R.id.bt_center);
            btCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bounds come from the points stored in RouteStore for this key, not from
                    // what the overlay draws.
                    final BBox bbox2 = BBox.boundsOfLocations(RouteStore.getInstance(getActivity()).getPoints(route.key));

                    TileCacheInfo tci = mapView.getTileCache();
                    int zoom = mapView.getZoomLevelForBounds(bbox2);
                    // The fitted zoom is clamped to the cache's range. Example: min 5, max 18 and
                    // a fitted zoom of 20 become 18, and 17 is then applied because of the minus
                    // one below.
                    zoom = Math.min(tci.getMaxZoomLevel(), Math.max(tci.getMinZoomLevel(), zoom));

                    final AGeoPoint c = new AGeoPoint();
                    mapView.setMapCenter(bbox2.getCenter(c));
                    // One level less than the fit leaves some margin around the route.
                    activity.setZoomLevelSafe(zoom - 1);
                    mapView.requestRedraw();
                }
            });
            return v;
        }

        @Override
        void onItemChanged(ItemType type, long id) {
            // On a matching change the route is read again, rebound, and the legend list reloaded
            // so its row name matches.
            if (ItemType.ROUTE == type && id == route.key) {
                route = RouteStore.getInstance(getContext()).getRoute(id);
                bindRoute(route);
                reload();
            }
        }
    }

    /**
     * Detail page for a track row, bound to the RouteOverlay in slot 3 and to TrackDatabase for
     * edits, details and centering.
     */
    private class TrackPanel extends DetailPanel {

        private Poi track;
        private TextView nameText;
        private TextView descText;
        private TextView activityText;

        TrackPanel(Poi track) {
            this.track = track;
        }

        @Override
        int getTitleRes() {
            return R.string.track;
        }

        private void bindTrack(Poi track) {
            nameText.setText(track.name);
            setTextOrHide(descText, track.address);
            setTextOrHide(activityText, track.category);
        }

        @Override
        View createView(Context ctx, LayoutInflater inflater, ViewGroup parent) {
            final TileMapActivity activity = (TileMapActivity) getActivity();
            final MapView mapView = activity.getMapView();
            final RouteOverlay trackOverlay = (RouteOverlay) activity.getLayers().getOverlay(3);
            Resources r = ctx.getResources();

            View v = inflater.inflate(R.layout.cpanel_track, parent, false);
            MapLegendView mlv = (MapLegendView) v.findViewById(R.id.maplegendview);
            mlv.setType(MapLegendView.LegendType.LINE);
            mlv.setLineColor(trackOverlay.getRouteColor(track.key));

            nameText = (TextView) v.findViewById(R.id.tv_name);
            descText = (TextView) v.findViewById(R.id.tv_desc);
            activityText = (TextView) v.findViewById(R.id.tv_activity);

            TextView distance = (TextView) v.findViewById(R.id.tv_distance);
            // track.radius is what gets formatted as the distance.
            distance.setText(UnitFormatter.formatDistanceDefault(track.radius, formattedValue).toDisplayString(ctx));

            TextView segmentsOrPoints = (TextView) v.findViewById(R.id.tv_segments_or_points);
            // Above one segment the count of segments from iconId is shown; otherwise the point
            // count in typeId. Example: iconId 3 gives the plural text for 3 segments.
            if (track.iconId > 1) {
                segmentsOrPoints.setText(r.getQuantityString(R.plurals.segments, track.iconId, track.iconId));
            } else {
                segmentsOrPoints.setText(r.getQuantityString(R.plurals.points, track.typeId, track.typeId));
            }

            // Bound only after all three text views are assigned, since bindTrack writes to each.
            bindTrack(track);

            ImageButton bt = (ImageButton) v.findViewById(R.id.bt_edit);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackEditDialog te = new TrackEditDialog();
                    Bundle arguments = new Bundle();
                    // TrackEditDialog reads the id from "track_id", while the details screen below
                    // expects "trackId".
                    arguments.putLong("track_id", track.key);
                    te.setArguments(arguments);
                    FragmentDialogs.showDialog(getActivity(), te);
                }
            });

            Button btDetails = (Button) v.findViewById(R.id.bt_details);
            btDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startDetails = new Intent(getActivity(), NSTrackDetailsFragmentActivity.class);
                    startDetails.putExtra("trackId", track.key);
                    startActivity(startDetails);
                }
            });

            final CheckBox cbVisible = (CheckBox) v.findViewById(R.id.cb_visible);
            cbVisible.setChecked(trackOverlay.isRouteVisible(track.key));
            cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    trackOverlay.setRouteVisible(track.key, isChecked);
                    mapView.requestRedraw();
                }
            });

            Button btCenter = (Button) v.findViewById(R.id.bt_center);
            btCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackDatabase ts = TrackDatabase.getInstance(getActivity());
                    // The full track is loaded to get its bounds; a null result leaves the map
                    // unchanged.
                    Route2 route = ts.loadTrack(track.key);
                    if (route != null) {
                        TileCacheInfo tci = mapView.getTileCache();
                        int zoom = mapView.getZoomLevelForBounds(route.getBounds());
                        zoom = Math.min(tci.getMaxZoomLevel(), Math.max(tci.getMinZoomLevel(), zoom));

                        final AGeoPoint c = new AGeoPoint();
                        mapView.setMapCenter(route.getBounds().getCenter(c));
                        activity.setZoomLevelSafe(zoom - 1);
                        mapView.requestRedraw();
                    }
                }
            });
            return v;
        }

        @Override
        void onItemChanged(ItemType type, long id) {
            if (ItemType.TRACK == type && id == track.key) {
                track = TrackDatabase.getInstance(getContext()).getTrack(id);
                bindTrack(track);
                reload();
            }
        }
    }

    /**
     * Detail page for a waypoint row, using the WayPointOverlay2 in slot 2 for visibility.
     */
    private class WayPointPanel extends DetailPanel {

        private WayPoint waypoint;
        private TextView nameText;
        private TextView descText;
        private MapLegendView legendView;

        WayPointPanel(WayPoint waypoint) {
            this.waypoint = waypoint;
        }

        @Override
        int getTitleRes() {
            return R.string.waypoint;
        }

        @Override
        View createView(Context ctx, LayoutInflater inflater, ViewGroup parent) {
            final TileMapActivity activity = (TileMapActivity) getActivity();
            final MapView mapView = activity.getMapView();
            View v = inflater.inflate(R.layout.cpanel_waypoint, parent, false);

            // Kept in a field because bindWaypoint updates its icon on every rebind.
            legendView = (MapLegendView) v.findViewById(R.id.maplegendview);
            legendView.setType(MapLegendView.LegendType.ICON);

            nameText = (TextView) v.findViewById(R.id.tv_name);
            descText = (TextView) v.findViewById(R.id.tv_desc);

            // Runs after legendView, nameText and descText are assigned, since bindWaypoint
            // touches all three.
            bindWaypoint(waypoint);

            ImageButton bt = (ImageButton) v.findViewById(R.id.bt_edit);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showEditWaypointDialog(waypoint.getId());
                }
            });

            final WayPointOverlay2 overlay = (WayPointOverlay2) activity.getLayers().getOverlay(2);

            final CheckBox cbVisible = (CheckBox) v.findViewById(R.id.cb_visible);
            // Initial state is set before the listener so it does not trigger setPointVisible.
            cbVisible.setChecked(overlay.isVisiblePoint(waypoint));
            cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    overlay.setPointVisible(waypoint, isChecked);
                    mapView.requestRedraw();
                }
            });

            Button btCenter = (Button) v.findViewById(R.id.bt_center);
            btCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the center moves; the zoom level stays as it is.
                    mapView.setMapCenter(waypoint.getPoint());
                    mapView.requestRedraw();
                }
            });

            return v;
        }

        @Override
        void onItemChanged(ItemType type, long id) {
            // Waypoints are matched by getId, and the fresh copy comes from WayPointStore before
            // rebinding and reloading the list.
            if (ItemType.WAYPOINT == type && id == waypoint.getId()) {
                waypoint = WayPointStore.getInstance(getContext()).getById(id);
                bindWaypoint(waypoint);
                reload();
            }
        }

        /**
         * Shared by createView and onItemChanged; the category picks the icon drawn by the legend
         * view.
         */
        void bindWaypoint(WayPoint waypoint) {
            legendView.setMapIconType(waypoint.getCategory());
            nameText.setText(waypoint.getName());
            setTextOrHide(descText, waypoint.getDescription());
        }
    }

    /**
     * Binds the groups to the list, with four child view types chosen per row and one group header
     * type; it reads the enclosing fragment for handleItemClick.
     */
    private class LegendAdapter extends BaseExpandableListAdapter {

        private final Context context;
        private final ArrayList<LegendGroup> groups;
        private final LayoutInflater inflater;
        private final MapView mapView;
        private Resources resources;

        protected LegendAdapter(Context ctx, MapView mapView, LayoutInflater inflater,
                                ArrayList<LegendGroup> groups) {
            context = ctx;
            this.mapView = mapView;
            this.inflater = inflater;
            this.groups = groups;
            resources = ctx.getResources();
        }

        /**
         * Reuses the row's ItemHolder when the list hands back a recycled view; the line width is
         * set only when the row is inflated.
         */
        private View getItemView(final LegendItem item, View v, ViewGroup parent) {
            ItemHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.map_legend_item, parent, false);
                holder = new ItemHolder();
                holder.legendView = (MapLegendView) v.findViewById(R.id.mltv);
                holder.legendView.setLineWidth(resources.getDimension(R.dimen.dip3));
                holder.nameView = (CheckedTextView) v.findViewById(R.id.tv_name);
                v.setTag(holder);
            } else {
                holder = (ItemHolder) v.getTag();
            }
            holder.nameView.setText(item.text);
            // The model type decides between an icon and a line sample. The line color comes from
            // the item.
            // Routes are WayPoints too: the route group's items get the line sample.
            LegendGroup last = groups.get(groups.size() - 1);
            boolean isRoute = context.getString(R.string.route).equals(last.title) && last.items.contains(item);
            if (item.model instanceof WayPoint && !isRoute) {
                holder.legendView.setType(MapLegendView.LegendType.ICON);
                holder.legendView.setMapIconType(((WayPoint) item.model).getCategory());
            } else if (item.model instanceof Poi) {
                holder.legendView.setType(MapLegendView.LegendType.LINE);
                holder.legendView.setLineColor(item.color);
            } else if (item.model instanceof WayPoint) {
                holder.legendView.setType(MapLegendView.LegendType.LINE);
                holder.legendView.setLineColor(item.color);
            }
            return v;
        }

        /**
         * Same rule as in DetailPanel: null or empty text hides the target.
         */
        private void setTextOrHide(TextView target, CharSequence text) {
            if (text != null && text.length() > 0) {
                target.setText(text);
                target.setVisibility(View.VISIBLE);
            } else {
                target.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the opacity slider only for transparent caches and hides it otherwise; any null
         * argument leaves the views untouched.
         */
        private void bindOpacity(final LegendItem item, View opacityContainer, SeekBar sb) {
            if (item == null || opacityContainer == null || sb == null) {
                return;
            }
            final TileCacheInfo lsi = item.tileCacheInfo;
            if (lsi.transparent) {
                // The float opacity is truncated to an int for the slider, so 55.7 shows as 55.
                sb.setProgress((int) lsi.getOpacity());
                opacityContainer.setVisibility(View.VISIBLE);

                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags change the cache, so the setProgress call above does not
                        // write back.
                        if (fromUser) {
                            // The value is clamped to 10..100, so a drag to 5 stores 10 and the
                            // layer never becomes fully invisible.
                            float opacity = Math.min(100f, Math.max(10f, progress));
                            lsi.setOpacity(opacity);
                            mapView.requestRedraw();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
            } else {
                opacityContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Row for an ItemLabels provider; getChildView sends only those here, which is what makes
         * the cast below hold.
         */
        private View getLegendView(final LegendItem item, View v, ViewGroup parent) {
            MapHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.map_legend_maplegend, parent, false);
                holder = new MapHolder();
                holder.title = (TextView) v.findViewById(R.id.tv_title);
                holder.desc = (TextView) v.findViewById(R.id.tv_legend_desc);
                holder.legendImage = (HTTPLoadingImageView) v.findViewById(R.id.iv_legend);
                holder.copyright = (TextView) v.findViewById(R.id.tv_copyright);
                holder.opacityContainer = v.findViewById(R.id.container_opacity);
                holder.opacitySeekBar = (SeekBar) v.findViewById(R.id.sb_opacity);

                v.setTag(holder);
            } else {
                holder = (MapHolder) v.getTag();
            }

            if (item.layer != null) {
                TitleProvider.ItemLabels ols = (TitleProvider.ItemLabels) item.layer;

                String title = ols.getTitle(context);
                setTextOrHide(holder.title, title);

                // Only the first label is used, as the URL of the legend image.
                String strs[] = ols.getLabels();
                if (strs != null && strs.length > 0) {
                    holder.legendImage.setImageURL(strs[0]);
                }

                setTextOrHide(holder.desc, item.description);
                setTextOrHide(holder.copyright, ols.getDescription());
                bindOpacity(item, holder.opacityContainer, holder.opacitySeekBar);
            }

            return v;
        }

        /**
         * Row for providers that are neither ItemLabels nor NamedLabel; tapping its text runs the
         * same path as a child click.
         */
        private View getLocalAssetView(final LegendItem item, View v, ViewGroup parent) {
            AssetHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.map_legend_maplegend_local_asset, parent, false);
                holder = new AssetHolder();
                holder.text = (TextView) v.findViewById(R.id.tv_details);
                holder.container = v.findViewById(R.id.container_opacity);
                holder.seekBar = (SeekBar) v.findViewById(R.id.sb_opacity);
                v.setTag(holder);
            } else {
                holder = (AssetHolder) v.getTag();
            }

            bindOpacity(item, holder.container, holder.seekBar);
            // A new listener is set on every bind so a recycled row always acts on its current
            // item.
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(item);
                }
            });

            return v;
        }

        private View getTextView(final LegendItem item, View v, ViewGroup parent) {
            AssetHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.map_legend_maplegend_txt, parent, false);
                holder = new AssetHolder();
                holder.text = (TextView) v.findViewById(R.id.tv_anno);
                holder.container = v.findViewById(R.id.container_opacity);
                holder.seekBar = (SeekBar) v.findViewById(R.id.sb_opacity);

                v.setTag(holder);
            } else {
                holder = (AssetHolder) v.getTag();
            }
            // Text with "http" in it is linkified as plain text; anything else is parsed as HTML.
            if (item.text != null && item.text.contains("http")) {
                SpannableString s = new SpannableString(item.text);
                Linkify.addLinks(s, Linkify.ALL);
                setTextOrHide(holder.text, s);
            } else {
                setTextOrHide(holder.text, Html.fromHtml(item.text));
            }
            bindOpacity(item, holder.container, holder.seekBar);

            return v;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Maps a row to a view type in 0..3: 0 for model rows, 1 for ItemLabels, 3 for NamedLabel,
         * and 2 for ValueLabel and everything else. The list only recycles views of the same type,
         * so each type must keep to one layout.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            LegendItem item = groups.get(groupPosition).items.get(childPosition);
            return item.kind == LegendItem.ItemKind.ITEM ? 0 : item.layer instanceof TitleProvider.ItemLabels ? 1 : item.layer instanceof TitleProvider.ValueLabel ? 2 : item.layer instanceof TitleProvider.NamedLabel ? 3 : 2;
        }

        @Override
        public int getChildTypeCount() {
            // Must stay above the highest value returned by getChildType.
            return 4;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v,
                                 ViewGroup parent) {
            final LegendItem item = groups.get(groupPosition).items.get(childPosition);
            // Model rows use the item layout, ItemLabels the legend layout, NamedLabel the text
            // layout and every other layer the local asset layout.
            return item.kind == LegendItem.ItemKind.ITEM ? getItemView(item, v, parent) : item.layer instanceof TitleProvider.ItemLabels ? getLegendView(item, v, parent) : item.layer instanceof TitleProvider.NamedLabel ? getTextView(item, v, parent) : getLocalAssetView(item, v, parent);
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).items.size();
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            // A null list reports zero groups instead of failing.
            return groups != null ? groups.size() : 0;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are plain positions.
            return groupPosition;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
            GroupHolder holder;

            // A fresh header is inflated and tagged only when nothing is recycled.
            if (v == null) {
                v = inflater.inflate(R.layout.map_legend_group, parent, false);
                holder = new GroupHolder();
                holder.title = (TextView) v.findViewById(R.id.textview);
                v.setTag(holder);
            } else {
                holder = (GroupHolder) v.getTag();

                if (holder == null) {
                    holder = new GroupHolder();
                    v.setTag(holder);
                }
            }
            // The header shows the group title built by LoadLegendTask.
            LegendGroup grp = (LegendGroup) getGroup(groupPosition);
            holder.title.setText(grp.title);

            return v;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            // Reports stable ids although ids are positions; each load installs a new adapter
            // rather than changing this one.
            return true;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every row can be selected, so every click reaches onChildClick.
            return true;
        }

        /**
         * View-holder for a single item of this adapter
         */
        private class ItemHolder {
            /**
             * Icon or line sample plus the name for a model row.
             */
            MapLegendView legendView;
            CheckedTextView nameView;
        }

        /**
         * Views of a legend row for an ItemLabels provider: title, image, texts and opacity
         * slider.
         */
        private class MapHolder {
            TextView title;
            TextView desc;
            TextView copyright;
            HTTPLoadingImageView legendImage;
            View opacityContainer;
            SeekBar opacitySeekBar;
        }

        /**
         * Used by both the local asset row and the text row, each inflating its own layout into
         * it.
         */
        private class AssetHolder {
            TextView text;
            View container;
            SeekBar seekBar;
        }

        /**
         * Header row text only.
         */
        private class GroupHolder {
            TextView title;
        }
    }

    /**
     * Remembers whether the first group is collapsed, so that a reload keeps it collapsed.
     */
    void updateFirstGroupState() {
        // Records the state only while the list page is shown and an adapter with at least one
        // group exists; otherwise the last recorded value stays in place.
        if (expandableList != null && viewSwitcher != null &&
                viewSwitcher.getDisplayedChild() == 0 &&
                expandableList.getExpandableListAdapter() != null &&
                expandableList.getExpandableListAdapter().getGroupCount() > 0) {
            firstGroupCollapsed = !expandableList.isGroupExpanded(0);
        }
    }
}
