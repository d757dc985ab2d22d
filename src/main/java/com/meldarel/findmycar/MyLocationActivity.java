/*
 * Shows a map whose draggable marker follows the device location, lets the user search for places,
 * and shares the marker's place or a picked result as a shortened map link. A location fix or a
 * picked result creates the marker, and GetAddress fills markersAddress in the background after
 * each move. Searches go out through httpUtil with a ResultHandler, which passes replies to
 * handleMessage; onScroll asks for further pages. Sending runs requestSend, then URLShort, then
 * onGetShortUrl, where quick_mode picks SMS or the share chooser.
 */
package com.meldarel.findmycar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity object listens to the map, the buttons and the result list, so every callback below
 * reads and writes the same marker and search fields.
 */
public class MyLocationActivity extends FragmentActivity implements
		GoogleMap.OnMyLocationChangeListener, View.OnClickListener,
		GoogleMap.OnMarkerDragListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, GoogleMap.OnMapLongClickListener {

	// map menu vars
	final int MAPMENU_GEO = 1;
	final int MAPMENU_NORMAL = 2;
	final int MAPMENU_HYBRID = 3;
	final int MAPMENU_TERRAIN = 4;

	// request code for picking contacts
	private static final int REQUEST_CONTACTS = 1;

	// UI vars
	private ImageButton btnSend, btnSearch, btnClose, btnOpenSearch,
			btnQuickSend;
	private LinearLayout linSearch, linDivider;
	private EditText editSearch;
	private ListView listSearch;
	private ProgressDialog progressSearch;

	// util classes
	private GoogleMapkiUtil httpUtil;

	// data vars
	private SearchAdapter searchAdapter;
	private LocationManager mLocationManager;
	/**
	 * Address of the marker's current position, or null while not yet known; each move clears it,
	 * and readers then look the address up on the calling thread.
	 */
	private String markersAddress;
	/**
	 * A search result picked from the list; while set, sending uses its name and coordinates
	 * instead of the marker, and a marker drag clears it.
	 */
	private SearchItem selectedItem;
	/**
	 * Comma-separated phone numbers taken from the contacts picker, used as the SMS recipients.
	 */
	private String quick_to;
	private boolean quick_mode;

	// map vars
	GoogleMap googleMap;
	Marker marker;
	/**
	 * Once true, later location fixes no longer move the marker or the camera; a drag or a picked
	 * result sets it, and no code here sets it back.
	 */
	boolean bDragged;

	// searching vars
	ArrayList<SearchItem> searchList = new ArrayList<SearchItem>();
	/**
	 * True while a further results page has been asked for and no reply has come yet, so scrolling
	 * does not ask again.
	 */
	boolean bPagePending;

	/**
	 * Title captured in requestSend and read later, when the shortened link comes back.
	 */
	String title2send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylocation);

		// Getting reference to the SupportMapFragment of the layout
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.googlmap);

		// Getting GoogleMap object from the fragment
		googleMap = fm.getMap();

		// Drag, location and long-click callbacks are all routed to this activity.
		googleMap.setOnMarkerDragListener(this);

		googleMap.setOnMyLocationChangeListener(this);

		googleMap.setOnMapLongClickListener(this);

		googleMap.setMyLocationEnabled(true);

		// UI

		// buttons
		btnSend = (ImageButton) this.findViewById(R.id.sendmyloc);

		linSearch = (LinearLayout) this.findViewById(R.id.linearSearch);
		linDivider = (LinearLayout) this.findViewById(R.id.linearDivider);
		// searching
		btnSearch = (ImageButton) this.findViewById(R.id.btnSearch);
		btnClose = (ImageButton) this.findViewById(R.id.btnClose);
		btnOpenSearch = (ImageButton) this.findViewById(R.id.btnOpenSearch);
		editSearch = (EditText) this.findViewById(R.id.editSearch);
		listSearch = (ListView) this.findViewById(R.id.listSearch);

		btnQuickSend = (ImageButton) this.findViewById(R.id.btnQuickSend);

		btnSend.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnOpenSearch.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnQuickSend.setOnClickListener(this);
		// Sending stays disabled until a marker exists, since requestSend has nothing to send
		// without one.
		btnSend.setEnabled(false);
		btnQuickSend.setEnabled(false);

		listSearch.setOnItemClickListener(this);
		listSearch.setOnScrollListener(this);

		// util class for map search requests
		httpUtil = new GoogleMapkiUtil();

		// adapters and data holders
		searchAdapter = new SearchAdapter(this, R.layout.searchitem, searchList);
		listSearch.setAdapter(searchAdapter);

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		// With no accuracy or power requirement, any enabled provider qualifies; passing true
		// skips disabled providers, so null means none is on.
		String provider = mLocationManager.getBestProvider(criteria, true);
		// no provider is enabled
		if (provider == null)
			return;
		// A cached fix places the marker at once instead of waiting for the map's first location
		// callback.
		Location lastLoc = mLocationManager.getLastKnownLocation(provider);
		if (lastLoc != null)
			onMyLocationChange(lastLoc);
	}

	@Override
	public void onMyLocationChange(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		LatLng latLng = new LatLng(latitude, longitude);
		// The first fix centres the camera at zoom 15, creates the marker, enables sending and
		// starts the address lookup.
		if (marker == null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			MarkerOptions markerOpt = new MarkerOptions().position(latLng)
					.title(getResources().getString(R.string.my_location))
					.draggable(true);
			marker = googleMap.addMarker(markerOpt);
			marker.showInfoWindow();
			btnSend.setEnabled(true);
			btnQuickSend.setEnabled(true);
			markersAddress = null;
			(new GetAddress()).execute(latLng);
		} else {
			// Later fixes move the marker only until the user has dragged it or picked a result;
			// they clear the address but start no lookup.
			if (!bDragged) {
				marker.setPosition(latLng);
				markersAddress = null;
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnQuickSend:
			Intent intent = new Intent(this, ContactsActivity.class);
			startActivityForResult(intent, REQUEST_CONTACTS);
			break;
		case R.id.sendmyloc:
			requestSend(false);
			break;
		case R.id.btnOpenSearch:
			// Opens the search panel only when it is hidden, then focuses the field and forces the
			// keyboard up.
			if (linSearch.getVisibility() != View.VISIBLE) {
				linSearch.setVisibility(View.VISIBLE);
				editSearch.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(editSearch, InputMethodManager.SHOW_FORCED);
			}
			break;
		case R.id.btnClose:
			// Closing drops the query and all results, so a later scroll cannot page an old
			// search.
			editSearch.setText("");
			searchList.clear();
			searchAdapter.notifyDataSetChanged();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
			linSearch.setVisibility(View.GONE);
			break;
		case R.id.btnSearch:
			if (editSearch.getText().length() > 0) {
				searchList.clear();
				searchAdapter.notifyDataSetChanged();
				linDivider.setVisibility(View.GONE);

				// While the search dialog is showing, another tap is ignored so only one
				// first-page request is out at a time.
				if (progressSearch != null && progressSearch.isShowing()) {

				} else {
					progressSearch = ProgressDialog.show(this, null,
							"Searching...");

					// The marker's address goes with the query as location context; it is empty
					// when there is no marker or the lookup gives null.
					String address = "";
					if (marker != null) {
						LatLng latlng = marker.getPosition();
						if (markersAddress == null) {
							address = Utils.getAddressFromLatLng(latlng, this);
						} else {
							address = markersAddress;
						}
					}
					if (address == null)
						address = "";

					// Offset 0 asks for the first page; the reply arrives in handleMessage.
					httpUtil.requestMapSearch(
							new ResultHandler(MyLocationActivity.this),
							editSearch.getText().toString(), address, 0);

					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONTACTS:
			if (resultCode == RESULT_OK) {
				// Builds the recipient list with a comma between entries only: phones 111 and 222
				// give "111,222".
				quick_to = "";
				ArrayList<ContactItem> contactsList = data
						.getParcelableArrayListExtra("contacts");
				int i = 0;
				for (ContactItem c : contactsList) {
					quick_to += c.phone;
					i++;
					if (i < contactsList.size())
						quick_to += ",";
				}
				requestSend(true);
			}
			break;
		}
	}

	/**
	 * A picked result wins over the marker; with neither, the call does nothing.
	 */
	private void requestSend(boolean is4quick) {
		quick_mode = is4quick;
		if (selectedItem != null) {
			title2send = selectedItem.name;
			String mapurl = Utils.getMapURL(selectedItem.name,
					selectedItem.latitude, selectedItem.longitude);
			new URLShort().execute(mapurl);
		} else if (marker != null) {
			LatLng latlng = marker.getPosition();
			String address = "";
			if (markersAddress == null) {
				address = Utils.getAddressFromLatLng(latlng, this);
			} else {
				address = markersAddress;
			}
			title2send = address;
			String mapurl = Utils.getMapURL(address, latlng.latitude,
					latlng.longitude);
			new URLShort().execute(mapurl);
		}
	}

	public void sendSMSLocation(String title, String url) {
		// The sms: URI carries the recipients, and the body is the title and link on two lines.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
				+ quick_to));
		intent.putExtra("sms_body", title + "\n" + url);
		// Default SMS Apps
		// LG: com.lge.message
		// AOSP: com.android.mms
		// SAMSUNG: com.sec.mms
		// PANTECH: com.pantech.app.mms
		if (getPackageManager().getLaunchIntentForPackage("com.android.mms") != null) {
			intent.setPackage("com.android.mms");
		} else if (getPackageManager().getLaunchIntentForPackage("com.sec.mms") != null) {
			intent.setPackage("com.sec.mms");
		} else if (getPackageManager().getLaunchIntentForPackage("com.lge.message") != null) {
			intent.setPackage("com.lge.message");
		} else if (getPackageManager().getLaunchIntentForPackage("com.pantech.app.mms") != null) {
			intent.setPackage("com.pantech.app.mms");
		}

		startActivity(intent);
	}

	public void shareLocation(String title, String url) {
		// Plain-text share with the title as subject and only the link as text, shown through a
		// chooser.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(sharingIntent,
				getResources().getString(R.string.share_location)));
	}

	/**
	 * Shortens a map link: shows a cancelable dialog, fetches JSON in the background, and passes
	 * its "id" field to onGetShortUrl.
	 */
	private class URLShort extends AsyncTask<String, String, JSONObject> {
		String shortUrl;

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MyLocationActivity.this);
			pDialog.setMessage("Contacting Google Servers ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			URLShortener jParser = new URLShortener();
			JSONObject json = jParser.getJSONFromUrl(args[0]);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			pDialog.dismiss();
			try {
				// A null reply or a JSON error only closes the dialog, so nothing is sent.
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

	private void onGetShortUrl(String url) {
		if (quick_mode) {
			sendSMSLocation(title2send, url);
		} else {
			shareLocation(title2send, url);
		}
	}

	/**
	 * Reverse-looks up an address off the main thread and stores it in markersAddress once done.
	 */
	private class GetAddress extends AsyncTask<LatLng, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(LatLng... params) {
			return Utils.getAddressFromLatLng(params[0], MyLocationActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			markersAddress = result;
		}
	}

	@Override
	public void onMarkerDrag(Marker arg0) {
	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {
		// The marker has a new position, so the old address is dropped before the new lookup
		// starts.
		markersAddress = null;
		(new GetAddress()).execute(arg0.getPosition());
	}

	@Override
	public void onMarkerDragStart(Marker arg0) {
		// Dragging detaches the marker from location updates and from any picked result, and
		// resets its title.
		bDragged = true;
		selectedItem = null;
		// Hiding and reshowing the info window makes it display the new title.
		marker.hideInfoWindow();
		marker.setTitle(getResources().getString(R.string.my_location));
		marker.showInfoWindow();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search panel first and leaves the activity only when the panel is
		// hidden.
		if (linSearch.getVisibility() == View.VISIBLE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
			linSearch.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	private void handleMessage(Message msg) {
		// Dismissing here relies on progressSearch having been created by the first search; page
		// replies reach here too.
		progressSearch.dismiss();
		bPagePending = false;
		String result = msg.getData().getString("result");
		// Results are appended, so pages build up until a new search or close clears the list.
		if (result.equals("success_result")) {
			ArrayList<SearchItem> searchedList = msg.getData()
					.getParcelableArrayList("searchList");

			for (SearchItem p : searchedList) {
				searchList.add(p);
			}
			searchAdapter.notifyDataSetChanged();

			if (searchList.size() > 0){
				linDivider.setVisibility(View.VISIBLE);
			}else{
				// The divider shows only while there are results.
				linDivider.setVisibility(View.GONE);
			}

		} else if (result.equals("timeout_result")) {

		} else if (result.equals("fail_map_result")) {

		}
	}

	/**
	 * Holds the activity weakly so a pending search does not keep it alive; replies arriving after
	 * it is collected are dropped.
	 */
	static class ResultHandler extends Handler {
		private final WeakReference<MyLocationActivity> mActivity;

		ResultHandler(MyLocationActivity activity) {
			mActivity = new WeakReference<MyLocationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyLocationActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// pos indexes searchList, the list the adapter shows.
		SearchItem sel = searchList.get(pos);
		LatLng latlng = new LatLng(sel.latitude, sel.longitude);
		// Marks the marker as moved by the user so location fixes stop pulling it back.
		bDragged = true;
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		linSearch.setVisibility(View.GONE);

		// Before the first fix the pick makes the marker, and it can be sent from then on.
		if (marker == null) {
			marker = googleMap.addMarker(new MarkerOptions().position(latlng).draggable(true));
			btnSend.setEnabled(true);
			btnQuickSend.setEnabled(true);
		}
		marker.setPosition(latlng);
		marker.hideInfoWindow();
		marker.setTitle(sel.name);
		marker.showInfoWindow();

		// A fresh SearchItem with the same fields becomes the selection that requestSend prefers.
		selectedItem = new SearchItem(sel.latitude, sel.longitude, sel.name,
				sel.address);
		// The marker address is looked up again for the result's position, while sending still
		// uses the result's own name.
		markersAddress = null;
		(new GetAddress()).execute(latlng);
	}

	@Override
	public void onScroll(AbsListView arg0, int firstItemPos, int visibleCount,
			int totalCount) {
		// The last row is visible once the first visible index reaches total minus visible: 10
		// rows, 6 shown, first at 4 gives 4 >= 4.
		int threshold = totalCount - visibleCount;
		// load the next page of 10 results, at most 20 in total, asked once while it is pending
		if (firstItemPos >= threshold && totalCount != 0) {
			// A count that is a whole number of pages means the last page was full; a short page
			// means no more results.
			if (totalCount % GoogleMapkiUtil.PAGE_SIZE == 0) {
				if (totalCount < 20 && !bPagePending) {
					bPagePending = true;

					String address = "";
					if (marker != null) {
						LatLng latlng = marker.getPosition();
						if (markersAddress == null) {
							address = Utils.getAddressFromLatLng(latlng, this);
						} else {
							address = markersAddress;
						}
					}
					if (address == null)
						address = "";

					// The current row count serves as the offset, so after 10 rows the next
					// request starts at 10.
					httpUtil.requestMapSearch(
							new ResultHandler(MyLocationActivity.this),
							editSearch.getText().toString(), address,
							totalCount);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
	}

	@Override
	public void onMapLongClick(LatLng latlng) {
		// A long click runs the drag handlers so it behaves like dragging the marker to the
		// clicked point. Before the first fix there is no marker to move.
		if (marker == null)
			return;
		onMarkerDragStart(marker);
		onMarkerDrag(marker);
		// The position is set between start and end, so the end handler looks up the address of
		// the clicked point.
		marker.setPosition(latlng);
		onMarkerDragEnd(marker);
	}

}
