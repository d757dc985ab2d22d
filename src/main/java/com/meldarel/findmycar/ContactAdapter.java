/*
 * Binds a caller-owned list of ContactItem objects to rows holding a text field, a delete button
 * and a checkbox. Deletions and check changes made through the row listeners modify that same
 * list, then call notifyDataSetChanged to redraw. Each row stores its current position as a tag on
 * its button and checkbox, so one shared listener of each kind can find the item.
 */
package com.meldarel.findmycar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {

	final String TAG = getClass().getSimpleName();

	private Context context;
	private ArrayList<ContactItem> items;
	LayoutInflater layoutInflater;
	int layout;

	public ContactAdapter(Context context, int layout,
			ArrayList<ContactItem> items) {
		this.context = context;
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
	public ContactItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		EditText editview;
		Button button;
		CheckBox checkbox;
	}

	/**
	 * Removing by index shifts later items down one place, so their row tags are correct again
	 * only after notifyDataSetChanged rebinds the rows.
	 */
	final View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			int position = (Integer)v.getTag();
			
			items.remove(position);
			
			notifyDataSetChanged();
		}
	};

	final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton v, boolean check) {
			int position = (Integer)v.getTag();
			// checked is a byte, 1 when ticked and 0 otherwise.
			items.get(position).checked = check?(byte)1:0;
			notifyDataSetChanged();
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		ContactItem item = getItem(position);

		// Views are inflated and wired once; a recycled view reuses the holder saved as its tag.
		if (convertView == null) {

			convertView = layoutInflater.inflate(this.layout, parent, false);

			holder = new ViewHolder();

			holder.editview = (EditText) convertView
					.findViewById(R.id.editContact);
			holder.button = (Button) convertView
					.findViewById(R.id.btnContactsDelete);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.check2Send);

			holder.button.setOnClickListener(btnListener);
			holder.checkbox.setOnCheckedChangeListener(checkListener);
			
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
		// A null or empty name makes the row show the phone number instead.
		if(item.name != null && !item.name.equalsIgnoreCase(""))
			holder.editview.setText(item.name);
		else
			holder.editview.setText(item.phone);
		// Tags are reset before setChecked, so a listener call that setChecked triggers refers to
		// the item now shown in this recycled row.
		holder.button.setTag(position);
		holder.checkbox.setTag(position);
		holder.checkbox.setChecked(item.checked==1);
		
		
		return convertView;
	}

}
