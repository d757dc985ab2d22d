/*
 * Drives GoogleMapActivity as the home screen's viewmap button opens it, over two spots saved
 * before each test: an older one with a photo and 600 m accuracy, and a newer one with 30 m. Each
 * test builds MainActivity, clicks viewmap, then builds the map from the intent that click
 * started. It then acts through the list, the list's long-press menu, marker and map callbacks, a
 * broadcast or the options menu. Results are checked on the map, the list rows and the
 * LocationDBAdapter rows. The adapter opened in setup is shared by all steps of a test and closed
 * after it.
 */
package com.meldarel.findmycar;

import static com.meldarel.findmycar.TestSupport.app;
import static com.meldarel.findmycar.TestSupport.geocodes;
import static com.meldarel.findmycar.TestSupport.idle;
import static com.meldarel.findmycar.TestSupport.idleUntil;
import static com.meldarel.findmycar.TestSupport.redirect;
import static com.meldarel.findmycar.TestSupport.saveSpot;
import static com.meldarel.findmycar.TestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Show the spot, correct it, delete, share, map type, photos of the spot. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Row id of the first saved spot, at latitude 37.1 with 600 m accuracy and one photo; it is
	 * row 1 of the list.
	 */
	private long older;
	/**
	 * Row id of the spot saved last, which the map opens on and which is row 0 of the list.
	 */
	private long newer;
	private LocationDBAdapter db;

	@Before
	public void savedSpots() throws Exception {
		Host.start();
		// Opened by the test itself so it can read and change rows directly; close releases it
		// after each test.
		db = new LocationDBAdapter(app()).open();
		older = saveSpot(37.1, -93.1, 600f, "1 Old Rd");
		db.addPhoto(older, "IMG_20260101_101010.jpg");
		// The tests pick spots by list row index, so the two saves need different times for row 0
		// to be the newer one.
		Thread.sleep(5); // the list orders by save time
		newer = saveSpot(37.2, -93.2, 30f, "2 New St");
	}

	@After
	public void close() {
		db.close();
	}

	/** The map as viewmap opens it. */
	private static GoogleMapActivity viewMap() {
		// setup runs create, start and resume so the button's listener is in place; Robolectric
		// only records the intent the click starts, so a second activity is built from that intent
		// by hand.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.viewmap).performClick();
		return Robolectric.buildActivity(GoogleMapActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
	}

	private static ListView list(GoogleMapActivity map) {
		ListView list = map.findViewById(R.id.maplist_listView);
		// populateItems lays out the adapter's rows so getChildAt returns them; calling it on each
		// use makes the rows match the adapter's latest contents.
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Chooses an item of the list row's context menu, as a long press on the row shows it. */
	private static void contextMenu(GoogleMapActivity map, int row, int item) {
		// idle follows each step so the menu dialog is showing before its item is clicked, and the
		// chosen action has run before the caller checks results.
		list(map).getChildAt(row).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void mapShowsTheNewestSpotAndTheListAndTappingOneShowsIt() {
		GoogleMapActivity map = viewMap();
		// The map opens on the newest spot (37.2) titled as the parked location, with the info
		// line hidden and a zero-radius circle, even though that spot was saved with 30 m
		// accuracy.
		assertEquals(37.2, map.marker.getPosition().latitude, 1e-9);
		assertEquals(map.getString(R.string.parked_location), text(map.getWindow().getDecorView(), R.id.title));
		assertEquals(View.GONE, map.findViewById(R.id.info).getVisibility());
		assertEquals(0, map.circle.getRadius(), 0);

		ListView list = list(map);
		assertEquals(2, list.getCount());
		// Rows run newest first; the top line is the save time as yyyy-MM-dd HH:mm:ss and the
		// bottom line the address.
		assertTrue(text(list.getChildAt(0), R.id.toptext).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("2 New St", text(list.getChildAt(0), R.id.bottomtext));
		assertEquals("1 Old Rd", text(list.getChildAt(1), R.id.bottomtext));

		// Tapping row 1 shows the older spot: its 600 m accuracy becomes the circle radius, and
		// the info line shows the image activity title because this spot has a photo.
		shadowOf(list).performItemClick(1);
		assertEquals(37.1, map.marker.getPosition().latitude, 1e-9);
		assertEquals(600, map.circle.getRadius(), 0);
		assertEquals(map.getString(R.string.title_activity_image), text(map.getWindow().getDecorView(), R.id.info));

		// Changing the row and broadcasting LOCATION_UPDATED with its rowid makes the open map
		// reload the marker, the circle and that row's list entry, all with the new values 37.15,
		// 700 m and 3 Moved St.
		db.updateLocation(older, 37.15, -93.1, 700f, "3 Moved St");
		app().sendBroadcast(new Intent("com.meldarel.findmycar.LOCATION_UPDATED").putExtra("rowid", older));
		idle();
		assertEquals(37.15, map.marker.getPosition().latitude, 1e-9);
		assertEquals(700, map.circle.getRadius(), 0);
		assertEquals("3 Moved St", text(list(map).getChildAt(1), R.id.bottomtext));
	}

	@Test
	public void dragOrLongPressSavesTheNewPosition() {
		GoogleMapActivity map = viewMap();
		geocodes("USA", "9 Drag St");
		// The drag callbacks are called in the order the map calls them; after onMarkerDragEnd the
		// newer row holds the new position, accuracy 0 and the looked-up address, and a toast
		// confirms the change.
		map.onMarkerDragStart(map.marker);
		map.marker.setPosition(new LatLng(37.25, -93.25));
		map.onMarkerDrag(map.marker);
		map.onMarkerDragEnd(map.marker);
		LocationInfo dragged = db.getLocationInfo(newer);
		assertEquals(37.25, dragged.latitude, 1e-9);
		assertEquals(0f, dragged.accuracy, 0f);
		assertEquals("9 Drag St", dragged.address);
		assertEquals(map.getString(R.string.postion_changed), ShadowToast.getTextOfLatestToast());
		assertEquals("9 Drag St", text(list(map).getChildAt(0), R.id.bottomtext));

		// A long press moves the shown spot to the pressed point, both in its row and on the
		// marker.
		map.onMapLongClick(new LatLng(37.3, -93.3));
		assertEquals(37.3, db.getLocationInfo(newer).latitude, 1e-9);
		assertEquals(37.3, map.marker.getPosition().latitude, 1e-9);
	}

	@Test
	public void movingTheSpotThatTheServiceRefinesStopsIt() {
		// LocationService is started on the newer spot and then shown to ActivityManager as
		// running and made bindable, so the map can find it and reach it.
		LocationService service = Robolectric.buildService(LocationService.class,
				new Intent().putExtra("locinfo", db.getLocationInfo(newer))).create().startCommand(0, 1).get();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), LocationService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		shadowOf(app()).setComponentNameAndServiceForBindService(running.service, service.onBind(null));
		GoogleMapActivity map = viewMap();
		idle();

		// Moving the older spot, which the service does not refine, stops nothing; moving the
		// newer one that it refines stops the service.
		shadowOf(list(map)).performItemClick(1);
		map.onMapLongClick(new LatLng(37.05, -93.05));
		assertNull(shadowOf(map).getNextStoppedService());
		shadowOf(list(map)).performItemClick(0);
		map.onMapLongClick(new LatLng(37.25, -93.25));
		assertEquals(running.service, shadowOf(map).getNextStoppedService().getComponent());
	}

	@Test
	public void deleteShowsTheNewestSpotWithAFixAndDeleteAllEmptiesBothTables() {
		db.addNewLocation(); // a save that got no fix
		GoogleMapActivity map = viewMap();
		// Menu item 0 deletes the shown newer row; the map then shows the older spot at 37.1
		// rather than the row saved without a fix, and the list shows one entry.
		contextMenu(map, 0, 0);
		assertNull(db.getLocationInfo(newer));
		assertEquals(1, list(map).getCount());
		assertEquals(37.1, map.marker.getPosition().latitude, 1e-9);

		// Item 2 asks for confirmation; confirming leaves no location (latest id -1) and no photo
		// and closes the map.
		contextMenu(map, 0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.confirm_delete_all), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, db.getLatestLocationID());
		assertEquals(0, db.getPhotoCount());
		assertTrue(map.isFinishing());
	}

	@Test
	public void shareGivesTheAddressAndAShortUrlThatRedirectsToTheMap() throws Exception {
		GoogleMapActivity map = viewMap();
		// Item 1 on row 1 shares the older spot: the subject is its address and the text a short
		// URL whose redirect target is the map URL Utils builds from that address and its
		// coordinates.
		contextMenu(map, 1, 1);
		Intent share = sent(map);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("1 Old Rd", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Utils.getMapURL("1 Old Rd", 37.1, -93.1), redirect(share.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void shortenerDownGivesNoShare() {
		// Pointing findmycar.shortener.url at a local port makes shortening fail, and then no
		// share intent is started.
		System.setProperty("findmycar.shortener.url", "http://127.0.0.1:9/");
		GoogleMapActivity map = viewMap();
		contextMenu(map, 0, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog closing marks the attempt as done, so only then is the absence of a
		// started activity meaningful.
		idleUntil(() -> !progress.isShowing());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void optionsMenuSwitchesTheMapType() {
		GoogleMapActivity map = viewMap();
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		// Menu items follow this order; they are chosen last to first so each choice changes the
		// type, and the first choice is not the normal type a new map already has.
		int[] types = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID,
				GoogleMap.MAP_TYPE_TERRAIN };
		assertEquals(types.length, menu.size());
		for (int i = types.length - 1; i >= 0; i--) {
			map.onOptionsItemSelected(menu.getItem(i));
			assertEquals(types[i], map.googleMap.getMapType());
		}
	}

	@Test
	public void markerOfASpotWithAPhotoOpensItsPhotos() {
		GoogleMapActivity map = viewMap();
		// The newer spot has no photo, so its marker starts nothing; the older one has one, and
		// its marker opens ImageGalleryActivity with that spot's LocationInfo and finishes the
		// map.
		map.onMarkerClick(map.marker);
		assertNull(shadowOf(map).getNextStartedActivity());

		shadowOf(list(map)).performItemClick(1);
		map.onMarkerClick(map.marker);
		Intent gallery = shadowOf(map).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(older, ((LocationInfo) gallery.getSerializableExtra("locinfo")).rowID);
		assertTrue(map.isFinishing());
	}
}
