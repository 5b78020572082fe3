/*
 * Shows WMS servers from a JSON index that is downloaded in the background, plus a detail page for
 * a chosen server. onCreateView builds both pages in a ViewSwitcher: page 0 is the list and page 1
 * the details. It also adds a touch-blocked map preview as a child fragment and starts
 * LoadServersTask. The task parses entries on a worker thread, then either fills the list through
 * WmsServerAdapter or shows an error snackbar. Tapping an item stores it in selectedServer and
 * fills the details. The floating button then hands that server's capabilities URL to the
 * activity, and onDestroyView cancels a loader that is still pending.
 */
package com.miberen.mapapp.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.miberen.mapapp.CM;
import com.miberen.mapapp.LayerManager;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileCacheInfo;
import com.miberen.mapapp.TileMapPreviewFragment;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dynamic server infos from WMS Capabilities Directory.
 *
 */
public class WmsServerSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * One index entry, kept as raw strings. Any field is null when its key is absent from the
     * JSON, except title, which the loader requires to be non-blank.
     */
    private static class WmsServerInfo {
        /** Url of GC.*/
        String getCapabilitiesUrl;
        /**
         * Shown through CM.getName, followed by the optional area.
         */
        String region;
        String area;
        String title;
        String abstractText;
        String crs;
        /**
         * Kept as text and parsed with BBox.parse only when the entry is selected.
         */
        String bbox;
        String formats;

        /**
         * Returns the title, so default string conversions of an entry show its title.
         */
        public String toString() {
            return title;
        }
    }

    /**
     * Renders each entry as two text rows: region with optional area, then title.
     */
    private static class WmsServerAdapter extends ArrayAdapter<WmsServerInfo> {

        /**
         * Holds a row's two TextViews so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            TextView regionAndAreaView;
            TextView titleView;
        }

        private final LayoutInflater inflater;

        private WmsServerAdapter(Context ctx, LayoutInflater inflater, ArrayList<WmsServerInfo> items) {
            super(ctx, R.layout.listitem_wms_server, items);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Fresh rows are inflated once, and their views are looked up and tagged for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_wms_server, parent, false);
                vh = new ViewHolder();
                vh.regionAndAreaView = (TextView)convertView.findViewById(R.id.tv_region_and_area);
                vh.titleView = (TextView)convertView.findViewById(R.id.tv_title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
                if (vh == null) {
                    vh = new ViewHolder();
                    convertView.setTag(vh);
                }
            }

            WmsServerInfo wmsServerInfo = getItem(position);
            // Yields the region name from CM.getName, plus ", " and the area when area is set. For
            // example, a region name "X" with area "Y" gives "X, Y"; with no area it gives just
            // "X".
            StringBuilder sb = new StringBuilder(CM.getName(wmsServerInfo.region));
            if (wmsServerInfo.area != null) {
                sb.append(", ").append(wmsServerInfo.area);
            }
            vh.regionAndAreaView.setText(sb.toString());
            vh.titleView.setText(wmsServerInfo.title);

            return convertView;
        }
    }

    private ListView listView;
    private ViewSwitcher viewSwitcher;

    /** Fields for details. */
    private TextView titleView, abstractView, crsView, formatsView;
    private TileMapPreviewFragment mapPreviewFragment;

    /**
     * Set in onItemClick before the detail page shows. The add button reads it, so it is filled
     * only after a row has been tapped.
     */
    private WmsServerInfo selectedServer;

    /**
     * Kept so onDestroyView can cancel the download.
     */
    private LoadServersTask loadServersTask;

    /**
     * Gives null for an absent key instead of throwing, which keeps optional fields null rather
     * than aborting the parse.
     */
    private String getStringOrNull(JSONObject jServer, String name) throws JSONException {
        if (jServer.has(name)) {
            return jServer.getString(name);
        }
        return null;
    }

    /**
     * Index 0 is the server list, index 1 the detail page.
     */
    private void showPage(int idx){
        viewSwitcher.setDisplayedChild(idx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Dialog dlg = getDialog();
        Window window = dlg.getWindow();
        // Window features must be requested before content is added, which is why this comes
        // first. It removes the dialog's title bar.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.dlg_wms_server_selection, container, false);
        listView = (ListView)root.findViewById(R.id.listview);
        viewSwitcher = (ViewSwitcher)root.findViewById(R.id.viewswitcher);
        ImageView ivBack = (ImageView)root.findViewById(R.id.iv_config_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(0);
            }
        });

        titleView = (TextView)root.findViewById(R.id.tv_title);
        abstractView = (TextView)root.findViewById(R.id.tv_abstract);
        crsView = (TextView)root.findViewById(R.id.tv_crs);
        formatsView = (TextView)root.findViewById(R.id.tv_formats);

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.bt_add);
        // Casts the hosting activity to HtmlDialog.LinkListener, so only activities implementing
        // it can host this dialog.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HtmlDialog.LinkListener)getActivity()).onLinkClicked(selectedServer.getCapabilitiesUrl);
            }
        });

        mapPreviewFragment = new TileMapPreviewFragment();
        LayerManager mapMgr = LayerManager.getInstance(getActivity());
        // The preview is configured before it is added. blockTouch makes it display-only, so it
        // shows bounding boxes without taking map gestures.
        TileCacheInfo tci = mapMgr.getInfoOrFirstBaseLayer(getActivity(), -1L, true, null);
        TileMapPreviewFragment.PreviewParams params = new TileMapPreviewFragment
                .PreviewParams(tci, 0.0, 0.0, 0, false, false, false);
        params.blockTouch = true;
        mapPreviewFragment.applyParams(getActivity(), params);
        // Added through the child fragment manager, so the preview's lifecycle follows this
        // dialog's views.
        getChildFragmentManager().beginTransaction().add(R.id.framelayout_map, mapPreviewFragment).commit();

        // Single choice mode keeps one row checked as the current selection.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        // A new loader starts on each onCreateView, and the reference is kept for cancellation.
        LoadServersTask task = new LoadServersTask();
        loadServersTask = task;
        task.execute();

        return root;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt the download thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so showServers does not touch views that are being destroyed.
        if (loadServersTask != null) {
            loadServersTask.cancel(true);
            loadServersTask = null;
        }
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WmsServerInfo wmsServerInfo = (WmsServerInfo)listView.getItemAtPosition(position);
        this.selectedServer = wmsServerInfo;

        titleView.setText(wmsServerInfo.title);
        abstractView.setText(wmsServerInfo.abstractText);
        crsView.setText(wmsServerInfo.crs);
        formatsView.setText(wmsServerInfo.formats);

        // Without a bbox the preview is left unchanged and keeps showing the previously selected
        // server's box.
        if (wmsServerInfo.bbox != null) {
            BBox bbox = BBox.parse(wmsServerInfo.bbox);
            mapPreviewFragment.showBBox(bbox);
        }

        // Switches pages only after every detail field is filled.
        showPage(1);
    }

    private class LoadServersTask extends AsyncTask<Void, Void, ArrayList<WmsServerInfo>> {

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected ArrayList<WmsServerInfo> doInBackground(Void... input) {
            // Any failure makes this return null, which onPostExecute turns into the error
            // snackbar.
            try {
                String sJson = HttpUtils
                        .downloadUtf8("http://wms-directory.example/wmsindex/index_active_only.json");

                // A null download skips parsing and falls through to the null result.
                if (sJson != null) {
                    ArrayList<WmsServerInfo> wmsServers = new ArrayList<WmsServerInfo>();

                    JSONObject jRoot = new JSONObject(sJson);
                    // Expects a root object with a "wmsindex" array whose elements each hold a
                    // "server" object. A missing key throws JSONException, which discards the
                    // whole list, not just the bad entry.
                    JSONArray jArray = jRoot.getJSONArray("wmsindex");

                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        // JSON null elements are skipped without producing an entry.
                        if (jArray.isNull(i))
                            continue; // skip the 'null'...

                        JSONObject jIdx = (JSONObject) jArray.get(i);
                        JSONObject jServer = (JSONObject) jIdx.get("server");

                        WmsServerInfo si = new WmsServerInfo();
                        si.getCapabilitiesUrl = getStringOrNull(jServer, "gcurl");
                        si.region = getStringOrNull(jServer, "region");
                        si.area = getStringOrNull(jServer, "area");
                        si.title = getStringOrNull(jServer, "title");
                        si.abstractText = getStringOrNull(jServer, "abstract");
                        si.crs = getStringOrNull(jServer, "crs");
                        si.bbox = getStringOrNull(jServer, "bbox");
                        si.formats = getStringOrNull(jServer, "formats");

                        // Drops entries whose title is missing or only whitespace. For example, "
                        // " trims to length 0 and is skipped, so every list row and detail page
                        // has a title.
                        if (si.title == null || si.title.trim().length() == 0)
                            continue;
                        wmsServers.add(si);
                    }

                    return wmsServers;
                }

            } catch (IOException e) {
                // IO and JSON failures are only logged, and execution continues to the null return
                // below.
                AppLog.logException(e);
            } catch (JSONException e) {
                AppLog.logException(e);
            }

            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(ArrayList<WmsServerInfo> result) {
            // Runs on the UI thread, so it may touch the list and the switcher.
            showServers(result);
        }

        protected void showServers(ArrayList<WmsServerInfo> servers) {
            if (servers != null) {
                // Uses the activity both as the adapter's context and as the source of the row
                // inflater.
                WmsServerAdapter a = new WmsServerAdapter(getActivity(), getActivity().getLayoutInflater(), servers);
                listView.setAdapter(a);

            } else {
                // The snackbar is anchored to the view switcher because that view is part of this
                // dialog's layout.
                Snackbar.make(viewSwitcher, R.string.error_occurred, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
