/*
 * Shows the instructions of one route in a grid, headed by the route's name. onCreate reads the
 * route id from the arguments and gets the RouteStore. onCreateView loads the name and the
 * instruction list from the store and hands the list to InstructionAdapter. The adapter fills one
 * recycled row per instruction through a ViewHolder.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.ui.RouteSignView;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

public class RouteInstructionsFragment extends Fragment {

	private RouteStore dataSource;
	/**
	 * Stays -1 when there are no arguments or no route_id, and the store is then queried with -1.
	 */
	private long routeId = -1L;
	private GridView gridView;
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataSource = RouteStore.getInstance(getContext());

		Bundle args = getArguments();
		if (args != null)
			routeId = args.getLong("route_id", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.grid_instructions, container, false);
		gridView = (GridView) v.findViewById(android.R.id.list);
		if (gridView == null) {
			// The layout must supply a GridView with id android.R.id.list, or no view is returned.
			throw new IllegalStateException("No list view found.");
		}
		((TextView) v.findViewById(R.id.tv_route_name)).setText(dataSource.getRoute(routeId).name);

		emptyView = (TextView) v.findViewById(android.R.id.empty);
		// The grid shows this view when the adapter has no items.
		gridView.setEmptyView(emptyView);

		ArrayList<Route.RouteInstruction> items = dataSource.getInstructions(routeId);

		InstructionAdapter adapter = new InstructionAdapter(getContext(), items);
		gridView.setAdapter(adapter);

		return v;
	}

	private static class InstructionAdapter extends ArrayAdapter<Route.RouteInstruction> {

		private final LayoutInflater inflater;
		private FormattedValue distanceFormatter = new FormattedValue();

		InstructionAdapter(Context ctx, ArrayList<Route.RouteInstruction> data) {
			// getView is overridden and inflates its own row layout in place of the resource
			// passed here.
			super(ctx, -1, data);
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public long getItemId(int position) {
			Route.RouteInstruction ri = getItem(position);
			// Row ids are the instruction timestamps, which hasStableIds declares stable.
			return ri.timestamp;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.listitem_route_instruction, parent, false);

				holder = new ViewHolder();
				holder.number = (TextView) convertView.findViewById(R.id.tv_no);
				holder.text = (TextView) convertView.findViewById(R.id.tv_text);
				holder.distance = (TextView) convertView.findViewById(R.id.tv_dist);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.interval = (TextView) convertView.findViewById(R.id.tv_interval);
				holder.signView = (RouteSignView) convertView.findViewById(R.id.routesignview);
				// Set only once, when the row is created; recycled rows keep it.
				holder.signView.setShowRouteInstructionText(true);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					convertView.setTag(holder);
				}
			}

			Route.RouteInstruction ri = getItem(position);

			// Numbering is one-based: position 0 shows "1.".
			holder.number.setText(new StringBuilder(Integer.toString(position + 1)).append(".").toString());
			holder.text.setText(ri.text);
			holder.distance.setText(UnitFormatter.formatDistanceDefault(ri.distance, distanceFormatter).toDisplayString(getContext()));
			// The duration is divided by 1000 before formatting, so 90000 becomes 90.0.
			holder.time.setText(UnitFormatter.formatHms(ri.duration / 1000.0));
			// Shows the first two point indices, so {4, 9} becomes "4 - 9". With fewer than two,
			// the text is not set.
			if (ri.pointIndices != null && ri.pointIndices.length >= 2) {
				String idx1Str = Integer.toString(ri.pointIndices[0]);
				String idx2Str = Integer.toString(ri.pointIndices[1]);
				holder.interval.setText(new StringBuilder(idx1Str).append(" - ").append(idx2Str).toString());
			}

			holder.signView.setRouteInstruction(ri);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		class ViewHolder {
			TextView number;
			TextView text;
			TextView distance;
			TextView time;
			TextView interval;
			RouteSignView signView;
		}
	}
}
