/*
 * Drives MyLocationActivity as the home screen's share button opens it, with GPS and network
 * enabled, both last known at 37.2, -93.29, and address lookups answering 12 Main St, Springfield.
 * Tests move the marker by a new fix, a drag, a long press or a picked search result, then check
 * what sendmyloc shares. Other tests page through place search results, and send the position by
 * SMS through ContactsActivity. Shared text is checked by following its short URL back and
 * comparing it with the map URL Utils builds for the same address and coordinates.
 */
package com.meldarel.findmycar;

import static com.meldarel.findmycar.TestSupport.app;
import static com.meldarel.findmycar.TestSupport.fix;
import static com.meldarel.findmycar.TestSupport.geocodes;
import static com.meldarel.findmycar.TestSupport.geocodesAt;
import static com.meldarel.findmycar.TestSupport.idle;
import static com.meldarel.findmycar.TestSupport.idleUntil;
import static com.meldarel.findmycar.TestSupport.locationManager;
import static com.meldarel.findmycar.TestSupport.redirect;
import static com.meldarel.findmycar.TestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Share my location, place search, quick send. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

	@Before
	public void device() throws Exception {
		Host.start();
		// Both providers get the same last known fix, so the screen has a position before any new
		// fix arrives.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			locationManager().setProviderEnabled(provider, true);
			locationManager().setLastKnownLocation(provider, fix(provider, 37.2, -93.29, 20f));
		}
		geocodes("USA", "12 Main St", "Springfield");
		// address lookups run in turn, so each one's answer is in once the looper is idle
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** My location as the share button opens it. */
	private static MyLocationActivity share() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.share).performClick();
		return Robolectric.buildActivity(MyLocationActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
	}

	private static ListView search(MyLocationActivity my, String query) {
		// Opening search must show the search bar; btnSearch runs the query, and the helper waits
		// until the first page of 10 results is in the adapter.
		my.findViewById(R.id.btnOpenSearch).performClick();
		assertEquals(View.VISIBLE, my.findViewById(R.id.linearSearch).getVisibility());
		((EditText) my.findViewById(R.id.editSearch)).setText(query);
		my.findViewById(R.id.btnSearch).performClick();
		ListView list = my.findViewById(R.id.listSearch);
		idleUntil(() -> list.getAdapter().getCount() == 10);
		return list;
	}

	/** Scrolls the results to their last row. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row brings the list to its end, which makes the screen ask for the
		// next page.
		list.setSelection(list.getCount() - 1);
		idle();
	}

	/** sendmyloc shares this address and the map link of this position. */
	private static void sends(MyLocationActivity my, String address, double latitude, double longitude)
			throws Exception {
		// idle first so any address lookup still pending is done and the share carries the latest
		// address.
		idle();
		my.findViewById(R.id.sendmyloc).performClick();
		Intent shared = sent(my);
		assertEquals(address, shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Utils.getMapURL(address, latitude, longitude), redirect(shared.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void myPositionIsSharedAndAFixADragOrALongPressMovesIt() throws Exception {
		MyLocationActivity my = share();
		// The marker starts at the last known fix with both send buttons enabled; the first share
		// joins the lookup's lines with a space.
		assertEquals(37.2, my.marker.getPosition().latitude, 1e-9);
		assertTrue(my.findViewById(R.id.sendmyloc).isEnabled());
		assertTrue(my.findViewById(R.id.btnQuickSend).isEnabled());
		sends(my, "12 Main St Springfield", 37.2, -93.29);

		geocodesAt(37.21, -93.28, "14 Main St");
		// A new fix, a finished drag and a long press each move the marker, and the next share
		// uses the address looked up for that new point.
		my.onMyLocationChange(fix(LocationManager.GPS_PROVIDER, 37.21, -93.28, 10f));
		assertEquals(37.21, my.marker.getPosition().latitude, 1e-9);
		sends(my, "14 Main St", 37.21, -93.28);

		geocodesAt(37.25, -93.25, "20 Oak Ave");
		my.onMarkerDragStart(my.marker);
		my.marker.setPosition(new LatLng(37.25, -93.25));
		my.onMarkerDragEnd(my.marker);
		sends(my, "20 Oak Ave", 37.25, -93.25);

		geocodesAt(37.3, -93.3, "30 Elm St");
		my.onMapLongClick(new LatLng(37.3, -93.3));
		assertEquals(37.3, my.marker.getPosition().latitude, 1e-9);
		sends(my, "30 Elm St", 37.3, -93.3);
	}

	@Test
	public void searchPagesThroughPlacesAndThePickedOneIsSent() throws Exception {
		MyLocationActivity my = share();
		ListView list = search(my, "parking");
		// the list goes on scrolling at its end while page 2 is on its way
		for (int i = 0; i < 3; i++)
			my.onScroll(list, 5, 5, 10);
		// Each onScroll reports first visible 5 plus 5 visible against 10 items, so the list is at
		// its end three times while page 2 loads; page 2 must still be added once, so after the
		// wait and a further pause the count is 20 with 20 different names.
		idleUntil(() -> list.getAdapter().getCount() >= 20);
		Thread.sleep(500);
		idle();
		assertEquals(20, list.getAdapter().getCount());
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 20; i++)
			names.add(((SearchItem) list.getAdapter().getItem(i)).name);
		assertEquals(20, names.size());

		// a search after a search replaces the list
		search(my, "parking");

		// The second search left a fresh first page; picking row 3 puts the marker on that place,
		// titles it with the place's name and hides the search bar.
		SearchItem picked = (SearchItem) list.getAdapter().getItem(3);
		shadowOf(list).performItemClick(3);
		assertEquals(picked.latitude, my.marker.getPosition().latitude, 1e-9);
		assertEquals(picked.name, my.marker.getTitle());
		assertEquals(View.GONE, my.findViewById(R.id.linearSearch).getVisibility());

		// The share now uses the place's name as its address.
		my.findViewById(R.id.sendmyloc).performClick();
		Intent shared = sent(my);
		assertEquals(picked.name, shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Utils.getMapURL(picked.name, picked.latitude, picked.longitude),
				redirect(shared.getStringExtra(Intent.EXTRA_TEXT)));

		// Closing search empties the results, and reopening it shows no rows.
		my.findViewById(R.id.btnOpenSearch).performClick();
		my.findViewById(R.id.btnClose).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		my.findViewById(R.id.btnOpenSearch).performClick();
		idle();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void beforeAnyFixALongPressIsIgnoredAndAPickedPlaceMakesTheMarker() throws Exception {
		// With both providers off there is no fix and no marker, so a long press creates none;
		// picking a search result creates the marker and enables sendmyloc.
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MyLocationActivity my = share();
		my.onMapLongClick(new LatLng(37.3, -93.3));
		assertNull(my.marker);

		ListView list = search(my, "parking");
		SearchItem picked = (SearchItem) list.getAdapter().getItem(3);
		shadowOf(list).performItemClick(3);
		assertEquals(picked.latitude, my.marker.getPosition().latitude, 1e-9);
		assertTrue(my.findViewById(R.id.sendmyloc).isEnabled());
		my.findViewById(R.id.sendmyloc).performClick();
		assertEquals(picked.name, sent(my).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void searchServiceDownLeavesTheListAsItWas() {
		MyLocationActivity my = share();
		ListView list = search(my, "parking");
		// Set after the first page has loaded, so only the next-page request goes to the local
		// port that gives no answer; once its progress dialog closes the 10 rows are unchanged.
		System.setProperty("findmycar.search.url", "http://127.0.0.1:9/");
		scrollToEnd(list);
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		idle();
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void quickSendTextsTheChosenContacts() throws Exception {
		// Two contacts are stored as JSON; Robolectric does not deliver activity results, so
		// ContactsActivity's result after btnSendAll is handed back to the share screen by hand.
		app().getSharedPreferences(Constants.SYS_PREF, 0).edit().putString(Constants.PREFERENCE_CONTACTS,
				"[{\"name\":\"Ann\",\"phone\":\"555-0101\"},{\"name\":\"Bob\",\"phone\":\"555-0102\"}]").commit();
		MyLocationActivity my = share();
		my.findViewById(R.id.btnQuickSend).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(my).getNextStartedActivityForResult();
		// Cleared so the next started activity seen is the SMS, not the contacts screen.
		shadowOf(my).clearNextStartedActivities();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
		contacts.findViewById(R.id.btnSendAll).performClick();
		shadowOf(my).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

		Intent sms = sent(my);
		// The SMS goes to both numbers, comma-separated, and its body is the address, then the
		// short URL on the next line.
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:555-0101,555-0102", sms.getDataString());
		String[] body = sms.getStringExtra("sms_body").split("\n");
		assertEquals("12 Main St Springfield", body[0]);
		assertEquals(Utils.getMapURL("12 Main St Springfield", 37.2, -93.29), redirect(body[1]));
	}
}
