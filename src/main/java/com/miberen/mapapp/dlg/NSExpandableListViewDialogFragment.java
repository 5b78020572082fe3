/*
 * Shows named groups of strings in a fully expanded two-level list and reports the integer paired
 * with the tapped child. Groups holds the data as two insertion-ordered maps keyed by group name.
 * It travels in the arguments as a Parcelable and, on first read, flattens itself into parallel
 * arrays. onCreateDialog unpacks the arguments and builds ExpandableAdapter over those arrays. On
 * a child click it passes action, that integer and the optional returnData Intent to the activity,
 * then dismisses.
 */
package com.miberen.mapapp.dlg;

import com.miberen.mapapp.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.util.ArrayUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple dialog for showing one-level nested selectable menus.
 */
public class NSExpandableListViewDialogFragment extends DialogFragment {

    /**
     * Each group name maps to its display strings in stringArrays and to its return values in
     * intArrays; the two arrays are matched by child index.
     */
    public static class Groups implements Parcelable {

        private LinkedHashMap<String, String[]> stringArrays = new LinkedHashMap<>();
        private LinkedHashMap<String, Integer[]> intArrays = new LinkedHashMap<>();

        /**
         * Filled once by prepare; index i of each array belongs to the i-th group in insertion
         * order.
         */
        private String[] names;
        private String[][] values;
        private Integer[][] retvals;

        public Groups() {
        }

        /**
         * Reads the ordered group names and the Bundle written by writeToParcel. Each name is read
         * as a string array, and with the retvalKey suffix as an int array.
         */
        private Groups(Parcel in) {
            // The key array is read first and drives the loop, so groups come back in the order
            // writeToParcel listed them.
            String[] strKeys = in.createStringArray();
            Bundle b = in.readBundle();
            for (String strKey : strKeys) {
                stringArrays.put(strKey, b.getStringArray(strKey));
                intArrays.put(strKey, ArrayUtils.toIntegerArray(b.getIntArray(retvalKey(strKey))));
            }
        }

        /**
         * Example: the return values of group "Zoom" are stored in the Bundle under
         * "Zoom_retvals", next to its strings under "Zoom".
         */
        private String retvalKey(String strKey) {
            return new StringBuilder(strKey).append("_retvals").toString();
        }

        private void prepare() {
            // The arrays are built only on the first call, so groups added with put afterwards do
            // not appear in names, values or retvals; every put must come before the dialog reads
            // the data.
            if (names == null) {
                Set<Map.Entry<String, String[]>> set = stringArrays.entrySet();
                int size = set.size();

                names = new String[size];
                values = new String[size][];
                retvals = new Integer[size][];

                Iterator<Map.Entry<String, String[]>> iter = set.iterator();
                int idx = 0;
                Map.Entry<String, String[]> item;
                while (iter.hasNext()) {
                    item = iter.next();
                    names[idx] = item.getKey();
                    values[idx] = item.getValue();
                    retvals[idx] = intArrays.get(item.getKey());
                    idx++;
                }
            }
        }

        /**
         * Add one group and it's member.
         *
         * @param name The string to show.
         * @param strVals The string values to show.
         * @param retVals The values to return on click.
         */
        public void put(String name, String[] strVals, int[] retVals) {
            // Putting an existing name replaces both arrays but keeps the group's first position,
            // since a LinkedHashMap keeps insertion order when a key is re-inserted.
            stringArrays.put(name, strVals);
            intArrays.put(name, ArrayUtils.toIntegerArray(retVals));
        }

        String[] getNames() {
            prepare();
            return names;
        }

        String[][] getValues() {
            prepare();
            return values;
        }

        public static final Parcelable.Creator<Groups> CREATOR = new Creator<Groups>() {
            @Override
            public Groups createFromParcel(Parcel parcel) {
                return new Groups(parcel);
            }

            @Override
            public Groups[] newArray(int i) {
                return new Groups[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The Bundle carries each group's strings under its name and its return values under
            // the retvalKey name.
            Bundle b = new Bundle();
            Set<Map.Entry<String, String[]>> set = stringArrays.entrySet();
            Iterator<Map.Entry<String, String[]>> iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String[]> entry = iter.next();
                String key = entry.getKey();

                b.putStringArray(key, entry.getValue());
                b.putIntArray(retvalKey(key), ArrayUtils.toIntArrayUnboxed(intArrays.get(key)));
            }
            // The names go out separately because the reader iterates this array, not the Bundle's
            // key set, to restore the group order.
            parcel.writeStringArray(stringArrays.keySet().toArray(new String[0]));
            parcel.writeBundle(b);
        }

    }


    /**
     * Inner class that reads the fragment's groups field in its constructor, so groups must be
     * assigned before createListView runs.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater inflater;

        private String[] groupNames;
        private String[][] childNames;

        protected ExpandableAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            groupNames = groups.getNames();
            childNames = groups.getValues();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childNames[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions; hasStableIds can return true because the data does not change
            // after the adapter is built.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder cvh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_datafield, parent, false);
                cvh = new ChildViewHolder();
                cvh.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(cvh);

            } else {
                cvh = (ChildViewHolder) convertView.getTag();
                if (cvh == null) {
                    cvh = new ChildViewHolder();
                    convertView.setTag(cvh);
                }
            }

            String s = childNames[groupPosition][childPosition];
            cvh.text.setText(s);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childNames[groupPosition].length;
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder gvh;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_mapoverlay_group, null);
                gvh = new GroupViewHolder();
                gvh.title = (TextView) convertView.findViewById(R.id.textview);
                convertView.setTag(gvh);

            } else {
                gvh = (GroupViewHolder) convertView.getTag();
                if (gvh == null) {
                    gvh = new GroupViewHolder();
                    convertView.setTag(gvh);
                }
            }

            String s = getGroup(groupPosition).toString();
            gvh.title.setText(s);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class GroupViewHolder {
            TextView title;
        }

        class ChildViewHolder {
            TextView text;
        }
    }

    private int action;

    private Intent returnData;

    private Groups groups;

    private ExpandableAdapter adapter;

    private ExpandableListView createListView(LayoutInflater inflater) {
        ExpandableListView lv = (ExpandableListView) inflater.inflate(R.layout.dlg_configure_layers_expandable, null);
        lv.setItemsCanFocus(false);
        adapter = new ExpandableAdapter(inflater);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return lv;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // "groups" is mandatory; the other arguments are optional.
        if (!bundle.containsKey("groups")) {
            throw new IllegalArgumentException("No groups given!");
        }

        if (bundle.containsKey("returnData")) {
            returnData = bundle.getParcelable("returnData");
        }

        // Must precede createListView, whose adapter reads groups and through getNames also fills
        // retvals for the click handler.
        groups = bundle.getParcelable("groups");

        ExpandableListView elv = createListView(getActivity().getLayoutInflater());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(elv);

        if (bundle.containsKey("action")) {
            action = bundle.getInt("action");
        }

        if (bundle.containsKey("title")) {
            builder.setTitle(bundle.getString("title"));
        }

        // Both buttons are added only when "bt.pos.txt" is given, and the positive one only closes
        // the dialog.
        if (bundle.containsKey("bt.pos.txt")) {
            builder.setPositiveButton(bundle.getString("bt.pos.txt"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do, the dialog closes on click
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        // Every group is expanded up front, so all children are visible at once.
        int idx = 0;
        int max = adapter.getGroupCount();
        while (idx < max) {
            elv.expandGroup(idx);
            idx++;
        }

        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                FragmentActivity activity = getActivity();
                // Only an activity implementing ListSelectDialog.OnItemSelectedListener is told;
                // retvals uses the same group and child positions as the strings shown.
                if (activity instanceof ListSelectDialog.OnItemSelectedListener) {
                    ((ListSelectDialog.OnItemSelectedListener) activity).onItemSelected(action, groups.retvals[groupPosition][childPosition], returnData);
                }
                // Dismisses whether or not a listener was found; returning true marks the click as
                // handled.
                getDialog().dismiss();
                return true;
            }
        });

        Dialog d = builder.create();
        // A touch outside the dialog cancels it without reporting anything.
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Applies the outside-touch setting again to the dialog built in onCreateDialog.
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }
}
