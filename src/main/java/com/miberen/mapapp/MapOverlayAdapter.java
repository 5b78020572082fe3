/*
 * Expandable list adapter for overlay layers grouped under headings: groupNames[i] titles group i
 * and childOverlays[i] holds its rows. Each child row shows its label and, through iconFor, an
 * optional type icon. The icon depends on whether the layer is online and whether its class is
 * among the map app's cache class names, with pro status read once at construction. Group and
 * child views keep OverlayListAdapter view holders in their tags so recycled rows skip the view
 * lookups.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing the map overlays
 */
class MapOverlayAdapter extends BaseExpandableListAdapter {

	/**
	 * Four ? placeholders; selection arguments must be supplied in this order: overlay, hidden,
	 * cache_intern, user_defined.
	 */
	static final String SELECTION_CLAUSE =
			"overlay" + "=?" +
					" AND " + "hidden" + "!=?" +
					" AND " + "cache_intern" + "!=?" +
					" AND " + "user_defined" + "=?";

	private final LayoutInflater inflater;
	private final String[] groupNames;
	/**
	 * Indexed [group][child]; needs one inner array for every entry in groupNames.
	 */
	private final LayerManager.LayerRow[][] childOverlays;
	private final Context context;
	private ArrayList<String> unlockedNames;
	private Resources resources;
	private boolean proEnabled;

	MapOverlayAdapter(Context ctx, LayoutInflater inflater, LayerListFragment.GroupedItems gi) {
		this(ctx, inflater, gi.names, gi.items);
	}

	MapOverlayAdapter(Context ctx, LayoutInflater inflater, String[] groupNames, LayerManager.LayerRow[][] childOverlays) {
		super();
		this.context = ctx;
		this.resources = ctx.getResources();
		this.inflater = inflater;
		this.groupNames = groupNames;
		this.childOverlays = childOverlays;

		// Read once, so later changes to pro status or cache class names are not seen by this
		// adapter.
		proEnabled = AppHelper.isProFeatureUnlocked(ctx);
		MapAppBase mapApp = AppHelper.getMapApp(ctx);
		unlockedNames = mapApp.getCacheClassNames();
	}

	/**
	 * With pro enabled no row counts as unlocked; otherwise a row is unlocked when its className
	 * is in unlockedNames.
	 */
	private boolean isUnlocked(LayerManager.LayerRow or) {
		return proEnabled ? false : unlockedNames.contains(or.className);
	}

	/**
	 * Returns -1 for no icon. For example, bulkDownload false with an unlisted class gives the
	 * online icon. bulkDownload true with a listed class and pro off gives the pro icon.
	 * bulkDownload true with pro on gives -1. An unlocked row shows the pro icon even when it is
	 * also online.
	 */
	int iconFor(LayerManager.LayerRow or) {
		boolean isOnlineLayer = !or.bulkDownload;
		boolean isUnlocked = isUnlocked(or);
		boolean render = (isOnlineLayer || isUnlocked);
		if (!render) return -1;

		return isUnlocked ? R.drawable.ic_pro_vector_24dp : R.drawable.ic_layer_online_vector;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childOverlays[groupPosition][childPosition];
	}

	/**
	 * Ids are plain positions; hasStableIds relies on the adapter never reordering its arrays.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View oldView, ViewGroup parent) {
		OverlayListAdapter.ChildViewHolder vh;
		// A recycled view carries its holder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (oldView == null) {
			oldView = inflater.inflate(R.layout.listitem_mapoverlay2, parent, false);
			vh = new OverlayListAdapter.ChildViewHolder();
			vh.label = (CheckedTextView) oldView.findViewById(android.R.id.text1);
			vh.editButton = (ImageButton) oldView.findViewById(R.id.bt_edit);
			vh.typeIcon = (ImageView) oldView.findViewById(R.id.iv_layer_type);
			oldView.setTag(vh);
		} else {
			vh = (OverlayListAdapter.ChildViewHolder) oldView.getTag();
			if (vh == null) {
				vh = new OverlayListAdapter.ChildViewHolder();
				oldView.setTag(vh);
			}
		}
		final LayerManager.LayerRow child = (LayerManager.LayerRow) getChild(groupPosition, childPosition);
		vh.label.setText(child.label);

		int iconId = iconFor(child);
		// GONE rather than INVISIBLE so a row without an icon reserves no space for it.
		vh.typeIcon.setVisibility(iconId != -1 ? View.VISIBLE : View.GONE);
		if (iconId != -1) {
			vh.typeIcon.setImageResource(iconId);
		}

		return oldView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childOverlays[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groupNames.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View oldView, ViewGroup parent) {
		OverlayListAdapter.GroupViewHolder gvh;

		if (oldView == null) {
			oldView = inflater.inflate(R.layout.listitem_mapoverlay_group, null);
			gvh = new OverlayListAdapter.GroupViewHolder();
			gvh.title = (TextView) oldView.findViewById(R.id.textview);
			oldView.setTag(gvh);
		} else {
			gvh = (OverlayListAdapter.GroupViewHolder) oldView.getTag();
			if (gvh == null) {
				gvh = new OverlayListAdapter.GroupViewHolder();
				oldView.setTag(gvh);
			}
		}
		// The group title is the group name string from groupNames.
		gvh.title.setText(getGroup(groupPosition).toString());

		return oldView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
