/*
 * Shows one saved parking location on a Google map as a draggable marker with an accuracy circle,
 * beside a list of all saved map locations read from the database. Tapping a list row, a location
 * broadcast naming the shown row, or deleting rows swaps the shown location through resetMap,
 * which reuses the single marker and circle. Dragging the marker or long-pressing the map writes
 * new coordinates to the shown row, first stopping LocationService if it reports that same row;
 * that row id comes through a binding made in onCreate only when the service is already running. A
 * context menu on the list deletes one row, deletes all rows, or shares a shortened map link
 * fetched on a background task.
 */
package com.meldarel.findmycar;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapActivity extends FragmentActivity implements
		GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener,
		AdapterView.OnItemClickListener, GoogleMap.OnMapLongClickListener,
		GoogleMap.OnInfoWindowClickListener {

	/**
	 * Menu item ids for the map types; the same constants are added in onCreateOptionsMenu and
	 * matched in onOptionsItemSelected.
	 */
	final int MAPMENU_GEO = 1;
	final int MAPMENU_NORMAL = 2;
	final int MAPMENU_HYBRID = 3;
	final int MAPMENU_TERRAIN = 4;

	GoogleMap googleMap;
	LatLng loc;
	/**
	 * The location currently shown; its rowID is what drags, clicks and broadcasts compare against
	 * and update.
	 */
	LocationInfo locInfo;
	Marker marker;
	Circle circle;
	/**
	 * Holds the row being shared until the URL task returns, because onGetShortUrl reads its
	 * address then.
	 */
	private LocationInfo tempInfo;
	private Cursor maplistcursor;
	private LocationDBAdapter locationDBAdapter;
	/**
	 * Set only while the binding is connected and null otherwise, so each reader checks it first.
	 */
	protected LocationService locservice;
	/**
	 * Row id the service reported when a drag started; -1 means no bound service was seen.
	 */
	protected long serviceRowID = -1;
	boolean serviceBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_googlemap);

		// setup db
		locationDBAdapter = new LocationDBAdapter(this);
		// The adapter must be open before the photo lookup and list cursor below, and it stays
		// open until onDestroy.
		locationDBAdapter.open();

		// get location info from previous intent
		locInfo = (LocationInfo) getIntent().getSerializableExtra("locinfo");
		loc = new LatLng(locInfo.latitude, locInfo.longitude);

		googleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.googlmap)).getMap();

		/* Move the camera to last position with a zoom level */
		CameraPosition cp = new CameraPosition.Builder().target(loc).zoom(15)
				.build();
		// The custom adapter hides the info line when the marker has no snippet.
		googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));

		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));

		// add circle marker
		CircleOptions circleopt = new CircleOptions().center(loc)
				.radius(locInfo.accuracy).fillColor(0x20ff0000)
				.strokeColor(0x40ff0000).strokeWidth(1);
		// Fixes under 500 get a zero radius, so only coarse fixes show a circle; for example,
		// accuracy 120 draws nothing and accuracy 800 draws an 800 m circle.
		if (locInfo.accuracy < 500) // use accuracy to determine with draw
										// circle or not
		{
			circleopt.radius(0);
		}
		circle = googleMap.addCircle(circleopt);

		// Add a marker to last good location

		MarkerOptions markeropt = new MarkerOptions().position(loc)
				.title(getResources().getString(R.string.parked_location))
				.draggable(true);

		// A non-null photo name means the location has a photo; the snippet then advertises it,
		// and marker or info window clicks open the gallery.
		String photoname = locationDBAdapter.getPhotoNamebyLocationID(locInfo.rowID);
		if (photoname != null)
			markeropt.snippet(getResources().getString(R.string.title_activity_image));

		marker = googleMap.addMarker(markeropt);
		marker.showInfoWindow();

		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setOnMarkerDragListener(this);
		googleMap.setOnMapLongClickListener(this);
		googleMap.setMyLocationEnabled(true);

		ListView list = (ListView) findViewById(R.id.maplist_listView);
		// Kept as a field so later edits can requery it and onDestroy can close it.
		maplistcursor = locationDBAdapter.getAllMap();

		MapListAdapter listadapter = new MapListAdapter(this, R.layout.mapitem,
				maplistcursor, new String[] { "gpsdate", "address" },
				new int[] { R.id.toptext, R.id.bottomtext });
		list.setAdapter(listadapter);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		list.setOnItemClickListener(this);

		// Service Binding
		if (this.isServiceRunning()) {
			Intent sintent = new Intent(this, LocationService.class);
			serviceBound = this.bindService(sintent, mConnection, 0);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.meldarel.findmycar.LOCATION_UPDATED");
		// Stays registered until onDestroy, so broadcasts are handled even while the activity is
		// paused.
		this.registerReceiver(mReceiver, filter);
	}

	/**
	 * Moves the existing marker and circle to li instead of adding new ones, and makes li the
	 * current location for later drags and clicks, with the same 500 threshold as onCreate.
	 */
	void resetMap(LocationInfo li) {
		locInfo = li;
		loc = new LatLng(locInfo.latitude, locInfo.longitude);

		circle.setCenter(loc);

		if (locInfo.accuracy < 500) // use accuracy to determine with draw
									// circle or not
		{
			circle.setRadius(0);
		} else
			circle.setRadius(locInfo.accuracy);

		marker.setPosition(loc);
		// Hiding and then showing the info window rebuilds it, so the changed snippet appears.
		marker.hideInfoWindow();

		String photoname = locationDBAdapter.getPhotoNamebyLocationID(locInfo.rowID);
		if (photoname != null)
			marker.setSnippet(getResources().getString(R.string.title_activity_image));
		else
			marker.setSnippet(null);
		marker.showInfoWindow();

		// Recentres only and keeps the user's current zoom.
		googleMap.moveCamera(CameraUpdateFactory.newLatLng(loc));

		Log.d("LocationService", "item's accuracy: " + locInfo.accuracy);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		// The cursor is closed before the adapter closes its database.
		maplistcursor.close();
		maplistcursor = null;
		locationDBAdapter.close();

		// Unbinds whenever onCreate bound, even when the service has stopped since or never
		// connected.
		if (serviceBound)
			this.unbindService(mConnection);

		// Matches the registration in onCreate.
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are the MAPMENU constants matched in onOptionsItemSelected.
		menu.add(0, MAPMENU_NORMAL, 0, "Normal");
		menu.add(0, MAPMENU_GEO, 0, "Satellite");
		menu.add(0, MAPMENU_HYBRID, 0, "Hybrid");
		menu.add(0, MAPMENU_TERRAIN, 0, "Terrain");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MAPMENU_NORMAL:
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case MAPMENU_GEO:
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case MAPMENU_HYBRID:
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case MAPMENU_TERRAIN:
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		}
		// Every id, matched or not, falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMarkerDrag(Marker draggedMarker) {
	}

	@Override
	public void onMarkerDragEnd(Marker draggedMarker) {
		// Stops the service only when the row id captured at drag start equals the shown row.
		if (serviceRowID > -1 && serviceRowID == locInfo.rowID) {
			// stop the service first
			Intent intent = new Intent(this, LocationService.class);
			this.stopService(intent);
		}

		// A manually placed point is saved with accuracy 0 and drawn without a circle; only the
		// database row gets the new coordinates.
		circle.setRadius(0);
		LatLng dragged = draggedMarker.getPosition();

		String strAddress = Utils.getAddressFromLatLng(dragged, this);
		locationDBAdapter.updateLocation(locInfo.rowID, dragged.latitude,
				dragged.longitude, 0f, strAddress);

		// Refreshes the list so the row shows its new address.
		maplistcursor.requery();
		Toast.makeText(this, R.string.postion_changed, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onMarkerDragStart(Marker draggedMarker) {
		// Reset first so an id from an earlier drag is not reused after the service has unbound.
		serviceRowID = -1;
		if (locservice != null)
			serviceRowID = locservice.getRowID();
	}

	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
		// Opens the gallery with a freshly loaded row only when the shown location has a photo,
		// then finishes; returning false keeps the map's default click handling.
		String photoname = locationDBAdapter.getPhotoNamebyLocationID(locInfo.rowID);
		if (photoname != null) {
			LocationInfo nlocInfo = locationDBAdapter
					.getLocationInfo(locInfo.rowID);
			Intent intent = new Intent(this, ImageGalleryActivity.class);
			intent.putExtra("locinfo", nlocInfo);
			startActivity(intent);
			this.finish();
		}
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// id is the list adapter's row id, used directly as the database row id.
		LocationInfo locInfo = locationDBAdapter.getLocationInfo(id);
		resetMap(locInfo);
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Ids 1 to 3 are matched in onContextItemSelected.
		menu.add(0, 1, 0, R.string.delete);
		menu.add(0, 2, 0, R.string.share_location);
		menu.add(0, 3, 0, R.string.delete_all);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo.id is the database id of the long-pressed row.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		long id;

		switch (item.getItemId()) {
		case 1: // delete
			serviceRowID = -1;
			if (locservice != null)
				serviceRowID = locservice.getRowID();

			// The service is stopped before its row is deleted, and only if it reports that row.
			if (serviceRowID == menuInfo.id) {
				// stop the service first
				Intent intent = new Intent(this, LocationService.class);
				this.stopService(intent);
			}
			locationDBAdapter.deleteLocation(menuInfo.id);
			maplistcursor.requery();
			// Closes the map when no rows remain; otherwise shows the newest location with a fix.
			if (locationDBAdapter.getMapCount() == 0)
				finish();
			else {
				id = locationDBAdapter.getLatestMapLocationID();
				LocationInfo locInfo = locationDBAdapter.getLocationInfo(id);
				resetMap(locInfo);
			}
			break;
		case 2: // share location
			// Stored so onGetShortUrl can read the address after the background task finishes.
			tempInfo = locationDBAdapter.getLocationInfo(menuInfo.id);
			String mapurl = Utils.getMapURL(tempInfo.address,
					tempInfo.latitude, tempInfo.longitude);

			// Shortening runs off the main thread, and sharing happens in onPostExecute.
			new URLShort().execute(mapurl);
			break;
		case 3: // delete all
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.confirm_delete_all)
					.setTitle(R.string.delete_all)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// stop the service
									Intent intent = new Intent(
											GoogleMapActivity.this,
											LocationService.class);
									// Stops the service whether or not it was tracking any row,
									// then clears every row and closes the map.
									GoogleMapActivity.this.stopService(intent);
									locationDBAdapter.deleteAllLocation();
									finish();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								// Does nothing, so choosing no just dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alert = alertDialog.create();
			alert.show();

			break;
		}
		return true;
	}

	public void shareLocation(String address, String url) {
		// Sends the address as subject and the URL as body through a chooser.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, address);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.share_location)));
	}

	/**
	 * Reached only from URLShort.onPostExecute with a non-null reply.
	 */
	private void onGetShortUrl(String shortenURL) {
		shareLocation(tempInfo.address, shortenURL);
	}

	/**
	 * Matches running services by LocationService's class name; Integer.MAX_VALUE asks for the
	 * whole list.
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.meldarel.findmycar.LocationService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returning null from getInfoWindow keeps the map's default frame, and getInfoContents
	 * supplies the view inside it.
	 */
	public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private LayoutInflater inflater = null;
		private Context context;

		public MapInfoWindowAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		public View getInfoContents(Marker marker) {
			// A fresh view is inflated each time; the title is always set and the info line is
			// hidden when the marker has no snippet.
			View v = inflater.inflate(R.layout.mapinfo, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(marker.getTitle());

			TextView info = (TextView) v.findViewById(R.id.info);
			String snippet = marker.getSnippet();
			if(snippet == null)
				info.setVisibility(View.GONE);
			else
				info.setText(marker.getSnippet());
			
			return v;
		}

		public View getInfoWindow(Marker infoMarker) {
			return null;
		}

	}

	@Override
	public void onMapLongClick(LatLng latlng) {
		// Replays the drag callbacks in drag order: capture the service row, move the marker, then
		// save as at the end of a drag.
		onMarkerDragStart(marker);
		onMarkerDrag(marker);
		marker.setPosition(latlng);
		onMarkerDragEnd(marker);
	}


	@Override
	public void onInfoWindowClick(Marker clickedMarker) {
		String photoname = locationDBAdapter.getPhotoNamebyLocationID(locInfo.rowID);
		if (photoname != null) {
			LocationInfo nlocInfo = locationDBAdapter
					.getLocationInfo(locInfo.rowID);
			Intent intent = new Intent(this, ImageGalleryActivity.class);
			intent.putExtra("locinfo", nlocInfo);
			startActivity(intent);
			this.finish();
		}
	}

	/**
	 * Runs URLShortener in the background and passes the reply's "id" field to onGetShortUrl,
	 * showing a progress dialog while it works.
	 */
	private class URLShort extends AsyncTask<String, String, JSONObject> {
		String shortUrl;
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			pDialog = new ProgressDialog(GoogleMapActivity.this);
			pDialog.setMessage("Contacting Google Servers ...");

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			URLShortener jParser = new URLShortener();

			// args[0] is the map URL built from the context menu.
			JSONObject json = jParser.getJSONFromUrl(args[0]);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// dismiss the dialog
			pDialog.dismiss();
			try {
				// A null reply only dismisses the dialog; a reply without "id" throws
				// JSONException, which is printed, so nothing is shared.
				if (json != null) {
					shortUrl = json.getString("id");
					onGetShortUrl(shortUrl);
					pDialog.dismiss();
				} else {
					pDialog.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Keeps locservice in step with the binding, clearing it on disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
			locservice = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			locservice = null;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			maplistcursor.requery();
			// Defaults to -1 when the broadcast carries no row id.
			long rowid = intent.getLongExtra("rowid", -1);
			// Redraws the map only when the broadcast names the shown row; other rows only refresh
			// the list.
			if (locInfo.rowID == rowid) {
				LocationInfo ilocInfo = locationDBAdapter.getLocationInfo(rowid);
				resetMap(ilocInfo);
			}
		}
	};

}
