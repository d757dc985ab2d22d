/*
 * Tests ImageGalleryActivity against a fake MediaStore holding two FindMyCar photos and one camera
 * image; only the older photo is linked to a saved spot. The setup creates empty files with set
 * modified times, so the gallery's date text shows which photo is on screen. One test browses,
 * confirms two deletes and checks that the screen closes when none is left. The other opens the
 * gallery for a spot and follows the map button.
 */
package com.meldarel.findmycar;

import static com.meldarel.findmycar.TestSupport.app;
import static com.meldarel.findmycar.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Car photos. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * NEW is exactly 86,400,000 ms (one day) after OLD, so the two date strings always differ.
	 */
	private static final long OLD = 1767261010000L;
	private static final long NEW = 1767347410000L;

	private TestSupport.TableProvider images;
	private File oldPhoto;
	private File newPhoto;
	private long spot;
	private LocationDBAdapter db;

	private static File photo(String name, long date) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FindMyCar");
		dir.mkdirs();
		File file = new File(dir, name);
		// Empty files suffice, because the tests check only each file's existence and modified
		// time.
		new FileOutputStream(file).close();
		file.setLastModified(date);
		return file;
	}

	@Before
	public void photos() throws Exception {
		Host.start();
		images = TestSupport.mediaStore();
		oldPhoto = photo("IMG_20260101_101010.jpg", OLD);
		newPhoto = photo("IMG_20260102_101010.jpg", NEW);
		images.rows.add(new Object[] { 1L, oldPhoto.getPath(), oldPhoto.getName() });
		images.rows.add(new Object[] { 2L, newPhoto.getPath(), newPhoto.getName() });
		// This path lacks FindMyCar, so the gallery lists two photos, not three.
		images.rows.add(new Object[] { 3L, "/sdcard/DCIM/Camera/IMG_1.jpg", "IMG_1.jpg" });
		db = new LocationDBAdapter(app()).open();
		// Only oldPhoto is linked to the spot; newPhoto has none, which the second test uses for
		// the no_data case.
		spot = TestSupport.saveSpot(37.1, -93.1, 40f, "1 Old Rd");
		db.addPhoto(spot, oldPhoto.getName());
	}

	@After
	public void close() {
		db.close();
	}

	private static String date(ImageGalleryActivity gallery) {
		return ((TextView) gallery.findViewById(R.id.txt_date)).getText().toString();
	}

	private static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static void choose(ImageGalleryActivity gallery, int position) {
		((AdapterView<?>) gallery.findViewById(R.id.gallery_imggal)).performItemClick(null, position, position);
	}

	@Test
	public void browseDeleteAfterConfirmingAndCloseWhenNoneIsLeft() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.viewphoto).performClick();
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The highest id comes first, so id 2 (NEW) is at position 0.
		assertEquals(2, ((AdapterView<?>) gallery.findViewById(R.id.gallery_imggal)).getCount());
		assertEquals(date(NEW), date(gallery));
		choose(gallery, 1);
		assertEquals(date(OLD), date(gallery));

		gallery.findViewById(R.id.btn_delete_photo).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.deletion), shadowOf(confirm).getTitle().toString());
		assertEquals(gallery.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(oldPhoto.exists());
		// The delete removes the photo's media row: three rows become two.
		assertEquals(2, images.rows.size());
		// After the delete, the photo name no longer maps to a spot, and -1 comes back.
		assertEquals(-1, db.getLocationIDbyPhotoName(oldPhoto.getName()));
		// Deleting index 1 of two shows min(1, 0), which is index 0, the newer photo.
		assertEquals(date(NEW), date(gallery));

		gallery.findViewById(R.id.btn_delete_photo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(newPhoto.exists());
		// Deleting the last photo empties the lists, so the activity finishes.
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void openedForASpotStartsAtItsPhotoAndViewMapOpensThatSpot() {
		Intent intent = new Intent(app(), ImageGalleryActivity.class).putExtra("locinfo", db.getLocationInfo(spot));
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		// Opened for the spot, the gallery starts at its linked photo, index 1, instead of the
		// newest.
		assertEquals(date(OLD), date(gallery));

		gallery.findViewById(R.id.btn_view_map).performClick();
		Intent map = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(spot, ((LocationInfo) map.getSerializableExtra("locinfo")).rowID);

		// Position 0 is newPhoto, which has no spot, so view map shows the no_data dialog.
		choose(gallery, 0);
		gallery.findViewById(R.id.btn_view_map).performClick();
		assertEquals(gallery.getString(R.string.no_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
