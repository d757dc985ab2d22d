/*
 * Drives saving the car's position through TransparentActivity, opened from the home save button,
 * a headset disconnect broadcast or an NFC tag, and the refining LocationService does afterwards.
 * Before each test GPS and network are on, the address lookup answer is set, the database is open
 * and every MediaPlayer created is recorded. methods writes the preferences that choose GPS and
 * photo saving before the screen is built. Fixes arrive through simulateLocation, and time on the
 * main looper is advanced to reach the 20 second GPS wait, the 40 second point with no fix, the 60
 * second camera prompt and the service's five minute limit.
 */
package com.meldarel.findmycar;

import static com.meldarel.findmycar.TestSupport.app;
import static com.meldarel.findmycar.TestSupport.broadcasts;
import static com.meldarel.findmycar.TestSupport.fix;
import static com.meldarel.findmycar.TestSupport.geocodes;
import static com.meldarel.findmycar.TestSupport.idle;
import static com.meldarel.findmycar.TestSupport.idleUntil;
import static com.meldarel.findmycar.TestSupport.locationManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Save now, photos while saving, automatic save, refining. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
	/**
	 * Broadcast LocationService sends with the refined row's rowid; the open map also reloads on
	 * it.
	 */
	private static final String UPDATED = "com.meldarel.findmycar.LOCATION_UPDATED";
	/**
	 * Bluetooth headset connection change; a connected then disconnected pair opens the save
	 * screen.
	 */
	private static final String HEADSET = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

	/**
	 * Filled by the create listener set in device, so a test can check the sound the save plays.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private LocationDBAdapter db;

	@Before
	public void device() throws Exception {
		Host.start();
		// Registered before any activity is built so no player is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		locationManager().setProviderEnabled(GPS, true);
		locationManager().setProviderEnabled(NETWORK, true);
		geocodes("USA", "12 Main St", "Springfield USA");
		db = new LocationDBAdapter(app()).open();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * commit writes both switches synchronously, so the next activity built reads them.
	 */
	private static void methods(boolean gps, boolean photo) {
		app().getSharedPreferences(Constants.SYS_PREF, 0).edit().putBoolean(Constants.PREFERENCE_METHOD_GPS, gps)
				.putBoolean(Constants.PREFERENCE_METHOD_PHOTO, photo).commit();
	}

	/**
	 * Returns the controller, not the activity, so a test can drive its lifecycle further.
	 */
	private static ActivityController<TransparentActivity> saving() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.save).performClick();
		return Robolectric.buildActivity(TransparentActivity.class, shadowOf(home).getNextStartedActivity())
				.setup();
	}

	private static TransparentActivity saveNow() {
		return saving().get();
	}

	private void assertRow(long row, double latitude, float accuracy, String address) {
		LocationInfo info = db.getLocationInfo(row);
		assertEquals(latitude, info.latitude, 1e-9);
		assertEquals(accuracy, info.accuracy, 1e-6);
		assertEquals(address, info.address);
	}

	@Test
	public void saveButtonStoresTheFixAndAddressAndStartsRefining() {
		// GPS only: the save plays R.raw.line once and shows a waiting dialog; the first GPS fix
		// and its address fill the latest map row and start LocationService with that row's
		// LocationInfo.
		methods(true, false);
		TransparentActivity save = saveNow();
		assertEquals(1, players.size());
		assertEquals(R.raw.line, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		locationManager().simulateLocation(fix(GPS, 37.209, -93.292, 12f));
		idleUntil(save::isFinishing);

		long row = db.getLatestMapLocationID();
		assertRow(row, 37.209, 12f, "12 Main St Springfield");
		Intent service = shadowOf(save).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		assertEquals(row, ((LocationInfo) service.getSerializableExtra("locinfo")).rowID);
	}

	@Test
	public void networkIsUsedWhenGpsIsOffOrGivesNoFixIn20SecondsAndBothTimeOutOrAreOff() {
		// Four saves in turn: with GPS off the network fix is taken; with GPS on but silent for 20
		// seconds the network fix is taken; 40 seconds without any fix finishes the screen with
		// still two map rows; with both off it finishes at once.
		methods(true, false);
		locationManager().setProviderEnabled(GPS, false);
		TransparentActivity off = saveNow();
		locationManager().simulateLocation(fix(NETWORK, 37.5, -93.1, 80f));
		idleUntil(off::isFinishing);
		assertRow(db.getLatestMapLocationID(), 37.5, 80f, "12 Main St Springfield");

		locationManager().setProviderEnabled(GPS, true);
		TransparentActivity slow = saveNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		locationManager().simulateLocation(fix(NETWORK, 37.6, -93.1, 90f));
		idleUntil(slow::isFinishing);
		assertRow(db.getLatestMapLocationID(), 37.6, 90f, "12 Main St Springfield");

		TransparentActivity none = saveNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(none.isFinishing());
		assertEquals(2, db.getMapCount());

		locationManager().setProviderEnabled(GPS, false);
		locationManager().setProviderEnabled(NETWORK, false);
		assertTrue(saveNow().isFinishing());
	}

	@Test
	public void closingTheSaveScreenWhileItWaitsEndsTheWait() {
		// Destroying the screen during the GPS wait and then passing the 20 second mark leaves no
		// location request on either provider, so a closed screen starts no network wait.
		methods(true, false);
		saving().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(locationManager().getLocationRequests(GPS).isEmpty());
		assertTrue(locationManager().getLocationRequests(NETWORK).isEmpty());
	}

	@Test
	public void bothMethodsOffSavesNothingAndCancellingDeletesTheRow() {
		// With both methods off nothing is saved; -1 is what getLatestLocationID gives with no row
		// at all.
		methods(false, false);
		Robolectric.buildActivity(TransparentActivity.class).setup();
		assertEquals(-1, db.getLatestLocationID());

		methods(true, false);
		TransparentActivity save = saveNow();
		// The row exists as soon as the wait begins, and cancelling the dialog deletes it.
		assertNotNull(db.getLocationInfo(save.curRowID));
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertNull(db.getLocationInfo(save.curRowID));
		assertTrue(save.isFinishing());

		// back once GPS has timed out and the network is awaited
		TransparentActivity late = saveNow();
		// Back during the network wait also deletes the row, and a network fix arriving afterwards
		// neither brings it back nor starts LocationService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertTrue(late.isFinishing());
		locationManager().simulateLocation(fix(NETWORK, 37.6, -93.1, 90f));
		idle();
		assertNull(db.getLocationInfo(late.curRowID));
		assertNull(shadowOf(late).getNextStartedService());
	}

	@Test
	public void cameraTakesPhotosUntilCancelled() throws Exception {
		TestSupport.TableProvider images = TestSupport.mediaStore();
		locationManager().setProviderEnabled(GPS, false);
		locationManager().setProviderEnabled(NETWORK, false);
		TransparentActivity save = saveNow();
		// With no provider on, the camera prompt is shown, and its positive button starts
		// ACTION_IMAGE_CAPTURE.
		AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(save.getString(R.string.camera_dialog_title), shadowOf(camera).getTitle().toString());
		camera.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		ShadowActivity.IntentForResult shot = shadowOf(save).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// the device hands the camera the new file through the media store
		assertEquals(1, ContentUris.parseId(shot.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// The media store row's second column holds the new file's path, under Pictures/FindMyCar
		// and named IMG_ with date and time.
		File file = new File((String) images.rows.get(0)[1]);
		assertTrue(file.getPath(), file.getPath().matches(".*/Pictures/FindMyCar/IMG_\\d{8}_\\d{6}\\.jpg"));

		Thread.sleep(1000); // the shot takes a moment, and photos are named by the second
		// A taken shot is stored as the row's photo and sent for media scanning, then the camera
		// starts again; cancelling that one deletes its blank file and media store row, keeps the
		// first photo and finishes the screen.
		shadowOf(save).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(file.getName(), db.getPhotoNamebyLocationID(save.curRowID));
		assertEquals(Uri.fromFile(file), broadcasts(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).get(0).getData());

		ShadowActivity.IntentForResult again = shadowOf(save).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
		assertFalse(save.isFinishing());
		File blank = new File((String) images.rows.get(1)[1]);
		assertTrue(blank.exists());
		shadowOf(save).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
		assertTrue(save.isFinishing());
		assertFalse(blank.exists());
		assertTrue(file.exists());
		assertEquals(1, images.rows.size());
	}

	@Test
	public void cameraDialogNoAndItsTimeoutEndTheWait() {
		locationManager().setProviderEnabled(GPS, false);
		locationManager().setProviderEnabled(NETWORK, false);
		// No on the camera prompt finishes the screen at once; left unanswered, the prompt stays
		// up through 59 seconds and closes with the screen at 60.
		TransparentActivity no = saveNow();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(no.isFinishing());

		TransparentActivity late = saveNow();
		Dialog camera = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(late.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(camera.isShowing());
		assertTrue(late.isFinishing());
	}

	@Test
	public void headsetDisconnectOpensTheSaveScreenAndNfcSavesWithGps() {
		// The disconnect after a connect starts TransparentActivity from the application context.
		app().sendBroadcast(new Intent(HEADSET).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		app().sendBroadcast(new Intent(HEADSET).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
		idle();
		Intent popup = shadowOf(app()).getNextStartedActivity();
		assertEquals(TransparentActivity.class.getName(), popup.getComponent().getClassName());

		// An NDEF tag of this MIME type resolves to TransparentActivity, which stores the scan
		// time in PREFERENCE_DATE_NFC and saves by GPS although the GPS method preference is off.
		methods(false, false);
		long before = System.currentTimeMillis();
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.meldarel.findmycar");
		assertEquals(TransparentActivity.class.getName(), app().getPackageManager().resolveActivity(tag, 0).activityInfo.name);
		TransparentActivity nfc = Robolectric.buildActivity(TransparentActivity.class, tag).setup().get();
		long saved = app().getSharedPreferences(Constants.SYS_PREF, 0).getLong(Constants.PREFERENCE_DATE_NFC, 0);
		assertTrue(saved >= before && saved <= System.currentTimeMillis());
		locationManager().simulateLocation(fix(GPS, 37.3, -93.2, 15f));
		idleUntil(nfc::isFinishing);
		assertRow(db.getLatestMapLocationID(), 37.3, 15f, "12 Main St Springfield");
	}

	@Test
	public void disconnectWithinFiveMinutesOfAnNfcSaveOpensNothing() {
		// An NFC save four minutes ago is within five minutes, so the disconnect then starts
		// nothing.
		app().getSharedPreferences(Constants.SYS_PREF, 0).edit()
				.putLong(Constants.PREFERENCE_DATE_NFC, System.currentTimeMillis() - 4 * 60 * 1000).commit();
		app().sendBroadcast(new Intent(HEADSET).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		app().sendBroadcast(new Intent(HEADSET).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/**
	 * Starts the service with the row's LocationInfo under locinfo, as the save screen does, and
	 * returns the controller so a test can start it again.
	 */
	private ServiceController<LocationService> refining(long row) {
		return Robolectric.buildService(LocationService.class,
				new Intent().putExtra("locinfo", db.getLocationInfo(row))).create().startCommand(0, 1);
	}

	@Test
	public void serviceTakesBetterFixesAndStopsAt20Metres() {
		// Saved at 100 m; a 30 m fix 0.0003 degrees north, about 33 m away, is taken with its new
		// address and broadcast with the rowid while the service keeps running; a 20 m network fix
		// then reaches 20 m and the service stops itself.
		long row = TestSupport.saveSpot(37.2, -93.29, 100f, "old");
		LocationService service = refining(row).get();
		geocodes("USA", "20 Main St");

		locationManager().simulateLocation(fix(GPS, 37.2003, -93.29, 30f));
		idleUntil(() -> !broadcasts(UPDATED).isEmpty());
		assertEquals(row, broadcasts(UPDATED).get(0).getLongExtra("rowid", -1));
		assertRow(row, 37.2003, 30f, "20 Main St");
		assertFalse(shadowOf(service).isStoppedBySelf());

		locationManager().simulateLocation(fix(NETWORK, 37.2004, -93.29, 20f));
		idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertRow(row, 37.2004, 20f, "20 Main St");
	}

	@Test
	public void aLookupStillPendingWhenTheServiceMovesToTheNextSpotStaysOffIt() {
		// Lookups are queued instead of run, so the one for the first spot's fix is still waiting
		// when the service is restarted on the next spot; running it afterwards leaves the next
		// row unchanged.
		List<Runnable> lookups = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		long first = TestSupport.saveSpot(37.2, -93.29, 100f, "old");
		long next = TestSupport.saveSpot(37.5, -93.1, 100f, "next");
		ServiceController<LocationService> service = refining(first);
		locationManager().simulateLocation(fix(GPS, 37.2003, -93.29, 30f));
		idle();
		service.withIntent(new Intent().putExtra("locinfo", db.getLocationInfo(next))).startCommand(0, 2);
		lookups.forEach(Runnable::run);
		idle();
		// Exactly one lookup was queued, from the single fix.
		assertEquals(1, lookups.size());
		assertRow(next, 37.5, 100f, "next");
	}

	@Test
	public void serviceIgnoresWorseOrFarFixesAndStopsAfterFiveMinutes() {
		// Saved at 50 m: a 60 m fix is worse and a 5 m fix 0.01 degrees off, about 1.1 km, is too
		// far, so neither changes the row or sends a broadcast.
		long row = TestSupport.saveSpot(37.2, -93.29, 50f, "old");
		LocationService service = refining(row).get();

		locationManager().simulateLocation(fix(GPS, 37.2001, -93.29, 60f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		locationManager().simulateLocation(fix(GPS, 37.21, -93.29, 5f));
		idle();
		assertRow(row, 37.2, 50f, "old");
		assertTrue(broadcasts(UPDATED).isEmpty());

		// With no accepted fix, five minutes on the main looper make the service stop itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void addressLinesAreJoinedWithoutTheCountry() {
		// The country line USA is left out and the other lines are joined with spaces.
		geocodes("USA", "12 Main St", "Springfield", "USA");
		assertEquals("12 Main St Springfield", Utils.getAddressFromLatLng(new LatLng(37.2, -93.29), app()));
	}
}
