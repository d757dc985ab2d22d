/*
 * Tests MainActivity: the home WebView and its link handling, the info and help dialogs, the GPS
 * and photo toggles kept in SYS_PREF, and the dialogs shown when no spot or photo is saved. Each
 * test starts Host and builds a fresh activity. Toggle changes made in one activity are checked in
 * a second one built afterwards.
 */
package com.meldarel.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen and the save methods. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The base of the vendor pages; the tests compare full URLs built on it.
	 */
	private static final String VENDOR = "http://www.appvendor.example/kor/appbiz/findmycar/";

	@Before
	public void host() throws Exception {
		Host.start();
	}

	private static String dialogTitle(AlertDialog dialog) {
		// The dialogs use a custom title view, so the title is read from its dlgtitle text view.
		return ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.dlgtitle)).getText().toString();
	}

	@Test
	public void homeShowsThePageInfoAndHelpDialogsAndLinks() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = home.findViewById(R.id.wv_myhome);
		assertEquals(VENDOR + "findmycar.html", shadowOf(web).getLastLoadedUrl());

		// Each row gives a button id, the expected title and the expected message; the loop clicks
		// each button and checks both.
		int[][] infos = { { R.id.infoparking, R.string.dlg_title_parking, R.string.dlg_content_parking },
				{ R.id.infomyloc, R.string.dlg_title_myloc, R.string.dlg_content_myloc },
				{ R.id.infosetting, R.string.dlg_title_setting, R.string.dlg_content_setting } };
		for (int[] info : infos) {
			home.findViewById(info[0]).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(home.getString(info[1]), dialogTitle(dialog));
			assertEquals(home.getString(info[2]), shadowOf(dialog).getMessage().toString());
		}

		home.findViewById(R.id.infohelp).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.dlg_title_help), dialogTitle(help));
		TextView version = shadowOf(help).getView().findViewById(R.id.txtversion);
		// The expected text includes its leading newline.
		assertEquals("\nVersion 1.0", version.getText().toString());

		home.findViewById(R.id.help).performClick();
		assertEquals(VENDOR + "adpage.html", shadowOf(home).getNextStartedActivity().getDataString());
		home.findViewById(R.id.company).performClick();
		Intent company = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, company.getAction());
		assertEquals(VENDOR + "company.html", company.getDataString());

		// an "app" link opens the browser on the ad page; others stay in the WebView
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://ad"));
		assertEquals(VENDOR + "adpage.html", shadowOf(home).getNextStartedActivity().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, VENDOR + "news.html");
		assertEquals(VENDOR + "news.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void gpsAndPhotoButtonsToggleTheSaveMethods() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no stored preference, both methods start selected.
		assertTrue(home.findViewById(R.id.gps).isSelected());
		assertTrue(home.findViewById(R.id.photo).isSelected());

		home.findViewById(R.id.gps).performClick();
		home.findViewById(R.id.photo).performClick();
		// Photo is clicked twice and ends selected again, while GPS ends unselected; the new
		// instance reads both states from SYS_PREF.
		home.findViewById(R.id.photo).performClick();

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(again.findViewById(R.id.gps).isSelected());
		assertTrue(again.findViewById(R.id.photo).isSelected());
		// The default of true makes this pass only when false was actually written.
		assertFalse(home.getSharedPreferences(Constants.SYS_PREF, 0).getBoolean(Constants.PREFERENCE_METHOD_GPS, true));
	}

	@Test
	public void mapAndPhotoButtonsWithNothingSavedShowDialogs() {
		// an image the device holds without a path is no car photo
		TestSupport.mediaStore().rows.add(new Object[] { 1L, null, "IMG_1.jpg" });
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.viewmap).performClick();
		assertEquals(home.getString(R.string.no_data_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		home.findViewById(R.id.viewphoto).performClick();
		assertEquals(home.getString(R.string.no_data_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Neither button starts an activity when there is nothing to show.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
