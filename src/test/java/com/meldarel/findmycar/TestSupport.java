/*
 * Helpers shared by the Robolectric tests: they reach the host application, its shadowed location
 * manager and main looper, read the broadcasts the app has sent, and wait for background work by
 * idling the main looper until a condition holds. They also set up the device data the app reads:
 * geocoder answers through DeviceGeocoder's static fields, saved spots through LocationDBAdapter,
 * and a MediaStore provider registered with the shadow content resolver. The geocoder answers are
 * static, so they last from test to test until geocodes replaces them. Shared short URLs are
 * checked against the local shortener, whose base comes from the findmycar.shortener.url system
 * property.
 */
package com.meldarel.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;

/** What the tests share: the host's services, the device's data, and waiting for the app. */
final class TestSupport {

	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app().getSystemService(Application.LOCATION_SERVICE));
	}

	/**
	 * Runs the main looper's tasks that are already due; work on other threads is not waited for,
	 * which is what idleUntil adds.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts the app has sent with this action. */
	static List<Intent> broadcasts(String action) {
		// Keeps every recorded broadcast whose action equals the given one exactly, in the order
		// they were sent.
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}

	/** Runs the main looper until the app's background work has brought the condition about. */
	static void idleUntil(BooleanSupplier condition) {
		// Ten-second deadline; each pass idles the looper, checks the condition, then sleeps 20
		// ms, so a condition already met after the first idle returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// fail throws an AssertionError, which is what ends the loop on timeout.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt turns into a test failure instead of a silent early return.
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity started, once the short URL has come back. */
	static Intent sent(Activity activity) {
		// peek leaves the intent queued, so the next line can still take it.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A chooser is unwrapped: its EXTRA_INTENT, the share intent inside it, is returned; any
		// other intent is returned as it came.
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	static String redirect(String shortUrl) throws Exception {
		// The link must start with the local shortener's base URL; if the property is unset,
		// startsWith(null) throws NullPointerException.
		assertTrue(shortUrl, shortUrl.startsWith(System.getProperty("findmycar.shortener.url")));
		HttpURLConnection get = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are not followed, so the 301 itself and its Location header, the long URL, can
		// be read.
		get.setInstanceFollowRedirects(false);
		assertEquals(301, get.getResponseCode());
		return get.getHeaderField("Location");
	}

	/** The geocoder answers this address, its lines then its country, from now on, everywhere. */
	static void geocodes(String country, String... lines) {
		// Answers stored per position by geocodesAt are dropped first, so only the list set on the
		// next line stays in place.
		DeviceGeocoder.at.clear();
		DeviceGeocoder.addresses = address(country, lines);
	}

	/** The geocoder answers this address at this position, until geocodes is called. */
	static void geocodesAt(double latitude, double longitude, String... lines) {
		// The key joins the two doubles in Java's string form, e.g. 40.7 and -74 give
		// "40.7,-74.0", so a lookup must build it the same way; the country here is always USA.
		DeviceGeocoder.at.put(latitude + "," + longitude, address("USA", lines));
	}

	private static List<Address> address(String country, String... lines) {
		// Line i of the address is lines[i], counted from 0; the returned list holds this one
		// address.
		Address address = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		address.setCountryName(country);
		return Arrays.asList(address);
	}

	static Location fix(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Both clocks are stamped, wall time and elapsed realtime, so the fix carries the current
		// time on either.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** A saved spot, as TransparentActivity leaves it after a fix. */
	static long saveSpot(double latitude, double longitude, float accuracy, String address) {
		// addNewLocation makes the row and updateLocation fills it; the database is closed before
		// the row id is returned.
		LocationDBAdapter db = new LocationDBAdapter(app()).open();
		long row = db.addNewLocation();
		db.updateLocation(row, latitude, longitude, accuracy, address);
		db.close();
		return row;
	}

	/** The device's MediaStore images: _id, _data (the file's path), _display_name. */
	static TableProvider mediaStore() {
		TableProvider images = new TableProvider(Images.Media._ID, Images.Media.DATA, Images.Media.DISPLAY_NAME);
		// Registered under the authority "media"; the order of the columns fixes each row's
		// layout: id, path, display name.
		return images.register("media");
	}

	/**
	 * A content provider over rows whose first column is _id: a query of the table gives every
	 * row (newest id first when the order says DESC), a query of table/id gives that row, and a
	 * delete removes rows.
	 */
	static class TableProvider extends ContentProvider {

		/**
		 * Column names in row order; query and delete find a column by name here, and column 0 is
		 * the _id.
		 */
		final String[] columns;
		/**
		 * Each row is an Object[] in the order of columns with a Long id first; call is the only
		 * method in this class that adds rows.
		 */
		final List<Object[]> rows = new ArrayList<Object[]>();

		TableProvider(String... columns) {
			this.columns = columns;
		}

		TableProvider register(String authority) {
			ProviderInfo info = new ProviderInfo();
			info.authority = authority;
			// attachInfo ties the provider to the app's context and runs onCreate before the
			// shadow resolver routes the authority's URIs here.
			attachInfo(app(), info);
			ShadowContentResolver.registerProviderInternal(authority, this);
			return this;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection means every column; a projected name not in columns gives indexOf
			// -1 and an ArrayIndexOutOfBoundsException below.
			String[] names = projection != null ? projection : columns;
			MatrixCursor cursor = new MatrixCursor(names);
			// A copy is sorted, so the stored rows keep the order they were added in.
			List<Object[]> found = new ArrayList<Object[]>(rows);
			if (order != null && order.contains("DESC"))
				found.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
			for (Object[] row : found) {
				// For table/7 only the row whose id equals 7L matches; selection and args are
				// never read.
				if (isTable(uri) || row[0].equals(Long.valueOf(uri.getLastPathSegment()))) {
					Object[] values = new Object[names.length];
					for (int i = 0; i < names.length; i++)
						values[i] = row[Arrays.asList(columns).indexOf(names[i])];
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		/** The media provider's scan of a new file (MediaStore.scanFile): it makes the file and an image row. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			try {
				// Makes an empty file at arg's path; an existing file is kept, and a failure to
				// create it is rethrown unchecked.
				new File(arg).createNewFile();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// Ids follow the row count, e.g. with two rows stored the new row gets id 3.
			long id = rows.size() + 1;
			rows.add(new Object[] { id, arg, new File(arg).getName() });
			Bundle out = new Bundle();
			// The caller finds the new row's content URI, the images external URI plus the id,
			// under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id));
			return out;
		}

		/** Deletes table/id, or the table's rows whose column matches a "column=?" selection. */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The selection's column is its text without "=?", e.g. "_data=?" gives column 1; with
			// no selection column 0 is used, and only an id URI can then delete.
			int column = selection == null ? 0 : Arrays.asList(columns).indexOf(selection.replace("=?", ""));
			// A table URI without a selection deletes nothing; the result is 1 when any rows went,
			// however many, else 0.
			return rows.removeIf(row -> isTable(uri) ? selection != null && row[column].equals(args[0])
					: row[0].equals(Long.valueOf(uri.getLastPathSegment()))) ? 1 : 0;
		}

		private static boolean isTable(Uri uri) {
			// A last segment of digits alone, e.g. "5", names one row; any other segment, such as
			// the "media" ending the images URI, names the table.
			return !uri.getLastPathSegment().matches("\\d+");
		}

		/**
		 * The remaining provider methods do nothing: no type, no insert, no update.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
