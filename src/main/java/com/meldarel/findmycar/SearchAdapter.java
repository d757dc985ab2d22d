/*
 * Adapts a list of SearchItem results to rows that show each place's name and address. The adapter
 * keeps a reference to that list, not a copy, so any change to the list must be followed by
 * notifyDataSetChanged. getView inflates a row only when no recycled view is given, and caches the
 * row's two text views in a ViewHolder stored as the view's tag.
 */
package com.meldarel.findmycar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the caller's list of search results, so results appended to that list show after
 * notifyDataSetChanged.
 */
public class SearchAdapter extends BaseAdapter {

	private ArrayList<SearchItem> items;
	LayoutInflater layoutInflater;
	int layout;

	public SearchAdapter(Context context, int layout, ArrayList<SearchItem> items) {
		this.items = items;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SearchItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are inserted ahead of others.
		return position;
	}

	class ViewHolder {
		TextView name;
		TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			// Passing parent with attachToRoot false gives the row its layout params, while the
			// list adds the row itself.
			convertView = layoutInflater.inflate(this.layout, parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.textName);
			holder.address = (TextView) convertView.findViewById(R.id.textAddr);

			convertView.setTag(holder);
		} else {

			// A recycled row already carries its ViewHolder, so findViewById runs only once per
			// inflated row.
			holder = (ViewHolder) convertView.getTag();
		}

		SearchItem item = getItem(position);
		holder.name.setText(item.name);
		holder.address.setText(item.address);

		return convertView;
	}

}
