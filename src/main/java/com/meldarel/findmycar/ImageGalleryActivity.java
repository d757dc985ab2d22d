/*
 * Shows the car photos found in MediaStore as a thumbnail strip above a large view of the current
 * photo. onCreate opens the location database, loads the matching image ids and paths into two
 * parallel lists, and picks the start index. photoIDs and photoPaths share indexes, and current
 * points into both. Clicks, deletes and map requests all read current, and every reload must
 * refresh both lists and the adapter together. A delete removes the file, the media entry and the
 * database row, then shows a neighbouring photo, or closes the screen when none is left.
 */
package com.meldarel.findmycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The car photos: the MediaStore images under a FindMyCar path, newest first. Opened with
 * "locinfo", it starts at that spot's photo.
 */
public class ImageGalleryActivity extends Activity implements ViewSwitcher.ViewFactory,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Opened in onCreate and closed in onDestroy; every lookup between a photo name and a saved
	 * spot goes through it.
	 */
	private LocationDBAdapter locationDBAdapter;

	/**
	 * Index i here and in photoPaths describes the same image.
	 */
	private ArrayList<Long> photoIDs = new ArrayList<Long>();
	private ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Index of the photo on screen; only showPhoto sets it.
	 */
	private int current;

	private Gallery gallery;
	private ImageSwitcher imageSwitcher;
	private TextView txtDate;
	/**
	 * The adapter reads photoPaths directly, so each reload has to call notifyDataSetChanged.
	 */
	private ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		locationDBAdapter = new LocationDBAdapter(this);
		locationDBAdapter.open();

		gallery = (Gallery) findViewById(R.id.gallery_imggal);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.imgswitcher_imggal);
		txtDate = (TextView) findViewById(R.id.txt_date);

		imageSwitcher.setFactory(this);
		gallery.setAdapter(thumbnailAdapter);
		gallery.setOnItemClickListener(this);
		findViewById(R.id.btn_delete_photo).setOnClickListener(this);
		findViewById(R.id.btn_view_map).setOnClickListener(this);

		// Photos must be loaded before the start index is chosen, because the match below scans
		// photoPaths.
		loadPhotos();

		int start = 0;
		LocationInfo locInfo = (LocationInfo) getIntent().getSerializableExtra("locinfo");
		if (locInfo != null) {
			// The spot's stored photo name is compared with each path's file name. With no match,
			// start stays 0, the newest photo; with several matches, the last one wins.
			String photoName = locationDBAdapter.getPhotoNamebyLocationID(locInfo.rowID);
			for (int i = 0; i < photoPaths.size(); i++)
				if (new File(photoPaths.get(i)).getName().equals(photoName))
					start = i;
		}
		// When no photo was found, showPhoto finishes the activity instead of indexing an empty
		// list.
		showPhoto(start);
	}

	@Override
	protected void onDestroy() {
		locationDBAdapter.close();
		super.onDestroy();
	}

	// the same images that MainActivity.isExistPhoto counts
	private void loadPhotos() {
		// Clearing first lets this run again after a delete without duplicating entries.
		photoIDs.clear();
		photoPaths.clear();
		String[] proj = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				MediaStore.Images.ImageColumns._ID + " DESC");
		// A null cursor leaves both lists empty, so showPhoto then closes the screen.
		if (cursor == null)
			return;
		while (cursor.moveToNext()) {
			String path = cursor.getString(1);
			// A row counts only when its path is non-null and contains "FindMyCar"; a path under
			// DCIM/Camera is left out.
			if (path != null && path.contains("FindMyCar")) {
				photoIDs.add(cursor.getLong(0));
				photoPaths.add(path);
			}
		}
		cursor.close();
		thumbnailAdapter.notifyDataSetChanged();
	}

	// Closes the screen when there is no photo to show.
	private void showPhoto(int position) {
		if (photoPaths.isEmpty()) {
			finish();
			return;
		}
		current = position;
		File photo = new File(photoPaths.get(position));
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
		imageSwitcher.setImageDrawable(new BitmapDrawable(getResources(), decode(photo, 2)));
		// The time shown is the file's last-modified time, not a value from the database.
		txtDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(photo.lastModified())));
		// setSelection keeps the strip in line with the large view when the index comes from a
		// delete or from the start lookup.
		gallery.setSelection(position);
	}

	private static Bitmap decode(File photo, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
	}

	@Override
	public View makeView() {
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showPhoto(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete_photo:
			new AlertDialog.Builder(this).setTitle(R.string.deletion)
					.setMessage(R.string.confirm_delete)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deletePhoto();
						}
					}).setNegativeButton(android.R.string.no, null).show();
			break;
		case R.id.btn_view_map:
			// A photo with no stored spot gives a null LocationInfo, and so the no_data dialog
			// instead of the map.
			String photoName = new File(photoPaths.get(current)).getName();
			LocationInfo locInfo = locationDBAdapter.getLocationInfo(locationDBAdapter
					.getLocationIDbyPhotoName(photoName));
			if (locInfo == null) {
				new AlertDialog.Builder(this).setMessage(R.string.no_data)
						.setPositiveButton(android.R.string.ok, null).show();
			} else {
				Intent intent = new Intent(this, GoogleMapActivity.class);
				intent.putExtra("locinfo", locInfo);
				startActivity(intent);
			}
			break;
		}
	}

	// removes the file, its MediaStore entry and its photo row
	private void deletePhoto() {
		// The File is only a path, so getName still works after the file is deleted; the database
		// row is removed by that name.
		File photo = new File(photoPaths.get(current));
		photo.delete();
		getContentResolver().delete(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoIDs.get(current)), null, null);
		locationDBAdapter.deletePhoto(photo.getName());
		// The reload rebuilds both lists, and Math.min keeps the index in range. Deleting index 2
		// of three shows index 1. With nothing left, the index is -1 and showPhoto finishes before
		// using it.
		loadPhotos();
		showPhoto(Math.min(current, photoPaths.size() - 1));
	}

	private class ThumbnailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoPaths.size();
		}

		@Override
		public String getItem(int position) {
			return photoPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(ImageGalleryActivity.this);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Thumbnails are 120 by 90 pixels and are decoded at sample size 8. The decode
				// runs on every getView call, even for a recycled view.
				view.setLayoutParams(new Gallery.LayoutParams(120, 90));
			}
			view.setImageBitmap(decode(new File(getItem(position)), 8));
			return view;
		}
	}
}
