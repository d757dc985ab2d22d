/*
 * Binds the saved-spot cursor to list rows as SimpleCursorAdapter does. The one change is that the
 * toptext column is turned from epoch milliseconds into a local date and time string before it is
 * shown.
 */
package com.meldarel.findmycar;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The saved spots of getAllMap(): gpsdate, stored as epoch milliseconds, is shown as a date and
 * time.
 */
public class MapListAdapter extends SimpleCursorAdapter {

	public MapListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void setViewText(TextView v, String text) {
		// Only the toptext view is converted, and a null value passes through unchanged. A value
		// parseLong can't read throws NumberFormatException.
		if (v.getId() == R.id.toptext && text != null) {
			text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(text)));
		}
		super.setViewText(v, text);
	}
}
