/*
 * Shows the map's overlays as a checkable list and toggles an overlay's visibility when its row is
 * tapped. onCreateView takes the layer registry from the hosting TileMapActivity, backs the
 * adapter with the registry's visible-overlay list and wires the click listener; populateAdapter
 * and onItemClick both use that adapter, so they work only after the view exists. A tap changes
 * visibility in the registry, asks the map view to redraw, and refreshes the rows so check marks
 * follow the new state.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.miberen.mapapp.overlay.BaseOverlay;

import java.util.List;

public class OverlayListFragment extends MapFragmentBase implements AdapterView.OnItemClickListener {

    private LayerRegistry overlayManager;

    private OverlayListAdapter overlayAdapter;

    /**
     * Holds the row's text view so recycled rows skip findViewById.
     */
    private static class ItemViewHolder {
        CheckedTextView textView;
    }

    private class OverlayListAdapter extends ArrayAdapter<BaseOverlay> {

        private final LayoutInflater inflater;

        private OverlayListAdapter(Context context, LayoutInflater inflater, List<BaseOverlay> objects) {
            // The resource id is unused because getView inflates each row itself.
            super(context, -1, objects);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;
            if (convertView == null) {
                v = inflater.inflate(R.layout.listitem_mapoverlay, null);

                holder = new ItemViewHolder();
                holder.textView = (CheckedTextView) v.findViewById(android.R.id.text1);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }

            BaseOverlay overlay = getItem(position);
            holder.textView.setText(labelFor(overlay));
            // The check mark mirrors the overlay's visibility, read fresh every time a row is
            // bound.
            holder.textView.setChecked(overlay.isVisible());

            return v;
        }
    }

    private String labelFor(BaseOverlay overlay) {
        // Names come from the registry rather than the overlay, using the fragment's context.
        return overlayManager.overlayName(getContext(), overlay);
    }

    @Override
    void populateAdapter() {
        overlayAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapActivity = (TileMapActivity) getActivity();
        overlayManager = mapActivity.getLayers();
        View v = inflater.inflate(R.layout.list_basic, container, false);
        ListView lv = (ListView) v.findViewById(android.R.id.list);

        overlayAdapter = new OverlayListAdapter(getContext(), inflater, overlayManager.getVisibleOverlays());
        lv.setAdapter(overlayAdapter);

        lv.setOnItemClickListener(this);
        lv.setEmptyView(v.findViewById(android.R.id.empty));

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseOverlay ol = overlayAdapter.getItem(position);
        // Visibility is flipped through the registry, not on the overlay directly.
        overlayManager.setOverlayVisible(ol, !ol.isVisible());

        mapActivity.getMapView().requestRedraw();
        overlayAdapter.notifyDataSetChanged();
    }


}
