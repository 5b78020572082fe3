/*
 * Feeds an expandable list of overlays from parallel arrays: groups holds each group's title and
 * children[g] that group's entries. Entries are either LayerManager.LayerRow rows, shown by
 * toString, or BaseOverlay objects, named through the formatter; anything else shows the unknown
 * string. Group and child ids are their positions, and views are recycled through small holder
 * objects kept as each view's tag.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miberen.mapapp.overlay.BaseOverlay;

/**
 * Custom expandable list adapter class to handle the Overlay list.
 */
class OverlayListAdapter extends BaseExpandableListAdapter {

    /**
     * Builds "overlay=? AND hidden!=? AND user_defined=?", a selection with three placeholders to
     * bind in that order.
     */
    static final String WHERE_CLAUSE = new StringBuilder("overlay").append("=?").append(" AND ").append("hidden").append("!=?").append(" AND ").append("user_defined").append("=?").toString();

    /**
     * Both arrays need the same length, since each group index g is also used to read children[g].
     */
    protected String[] groups;
    protected Object[][] children;
    private LayoutInflater inflater;
    /**
     * Must be set before a BaseOverlay child is drawn; context is needed likewise for overlay
     * names and the unknown label.
     */
    LayerRegistry formatter;

    Context context;

    /**
     * Child description can either be a DB row
     * or a transient Overlay instance.
     */
    private String describeChild(int groupPos, int childPos){
        Object child = getChild(groupPos, childPos);

        if (child instanceof LayerManager.LayerRow){
            return child.toString();
        }else if (child instanceof BaseOverlay){
            return formatter.overlayName(context, (BaseOverlay) child);
        }
        return context.getString(R.string.unknown);
    }

    private boolean isChildEditable(int groupPos, int childPos){
        Object child = getChild(groupPos, childPos);

        if (child instanceof LayerManager.LayerRow){
            // Only rows not marked bulkDownload count as editable; overlay objects and other
            // entries never do.
            return !((LayerManager.LayerRow) child).bulkDownload;
        }
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's index within its group, so ids repeat across groups;
        // BaseExpandableListAdapter combines them with the group id.
        return childPosition;
    }

    static class ChildViewHolder {
        CheckedTextView label;
        ImageView typeIcon;
        ImageButton editButton;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            // Inflating with a null parent drops the layout root's own layout params, and the list
            // supplies defaults.
            convertView = inflater.inflate(R.layout.listitem_mapoverlay2, null);

            childViewHolder = new ChildViewHolder();
            childViewHolder.label = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            childViewHolder.editButton = (ImageButton) convertView.findViewById(R.id.bt_edit);
            childViewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_layer_type);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
            if (childViewHolder == null){
                childViewHolder = new ChildViewHolder();
                convertView.setTag(childViewHolder);
            }
        }

        childViewHolder.label.setText(describeChild(groupPosition, childPosition));

        boolean editable = isChildEditable(groupPosition, childPosition);
        // The type icon is shown only for editable rows.
        childViewHolder.typeIcon.setVisibility(editable ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    static class GroupViewHolder {
        TextView title;

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_mapoverlay_group, null);

            groupViewHolder = new GroupViewHolder();
            groupViewHolder.title = (TextView) convertView.findViewById(R.id.textview);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
            if (groupViewHolder == null){
                groupViewHolder = new GroupViewHolder();
                convertView.setTag(groupViewHolder);
            }
        }

        groupViewHolder.title.setText(getGroup(groupPosition).toString());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, editable or not.
        return true;
    }

}
