/*
 * Feeds waypoint icons into a grid with one image view per item. Each item's id is the icon's id,
 * so item-click listeners receive the icon id instead of a position. Recycled views keep their
 * holder in the view tag, so the image view is looked up only once per inflated row.
 */
package com.miberen.mapapp.dlg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.WaypointIconFactory;

import java.util.ArrayList;

/**
 * Adapter to show all available icons in the icon grid.
 */
public class IconGridAdapter extends ArrayAdapter<WaypointIconFactory.Icon> {

    private LayoutInflater inflater;

    public IconGridAdapter(Context context, LayoutInflater inflater, ArrayList<WaypointIconFactory.Icon> data) {
        super(context, R.layout.iconselect_gridview_item, data);

        this.inflater = inflater;
    }

    /**
     * IconSelectDialog depends on this, casting the click id to int and reporting it as the
     * selected icon.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getIconId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated views get a holder. A recycled convertView already carries one from
        // this method, so the cast of getTag below holds for every view this adapter produced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.iconselect_gridview_item, parent, false);
            IconViewHolder holder = new IconViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        }

        WaypointIconFactory.Icon icon = getItem(position);
        IconViewHolder holder = (IconViewHolder) convertView.getTag();
        holder.icon.setImageResource(icon.getDrawableId());

        return convertView;
    }

    private static class IconViewHolder {
        ImageView icon;
    }
}
