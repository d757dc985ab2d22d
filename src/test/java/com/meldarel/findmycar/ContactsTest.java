/*
 * Tests ContactsActivity's quick-send list against a fake phone table registered under the
 * contacts authority. pick drives the contact picker: it clicks the open button, checks the pick
 * intent, and feeds back a Phone URI with the chosen row id. row populates the ListView so rows
 * exist as children, and dialogText reads the custom dialog body. The tests cover duplicate picks,
 * checking and deleting, the three send buttons, the empty and unchecked cases, and saving to and
 * loading from SYS_PREF.
 */
package com.meldarel.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Quick-send contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * JUnit makes a new test object per test, so each test starts with a fresh table.
	 */
	private TestSupport.TableProvider phones = new TestSupport.TableProvider("_id", Phone.DISPLAY_NAME, Phone.NUMBER);

	@Before
	public void phoneContacts() throws Exception {
		Host.start();
		// Six rows: id i holds name Friend i and number 555-010i, so id 3 is Friend 3 with
		// 555-0103.
		for (int i = 1; i <= 6; i++)
			phones.rows.add(new Object[] { (long) i, "Friend " + i, "555-010" + i });
		// Registering under the contacts authority routes the activity's Phone queries to this
		// table.
		phones.register("com.android.contacts");
	}

	/** Picks the phone row with this id, as the phone's contact picker answers. */
	private static void pick(ContactsActivity screen, long id) {
		screen.findViewById(R.id.btnOpenContacts).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(Phone.CONTENT_URI, picker.intent.getData());
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Phone.CONTENT_URI.buildUpon().appendPath("" + id).build()));
	}

	private static View row(ContactsActivity screen, int position) {
		ListView list = screen.findViewById(R.id.contacts_listView);
		// Without populateItems, getChildAt returns null because no layout pass has created the
		// rows.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static String dialogText(int content) {
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
				.findViewById(content)).getText().toString();
	}

	@Test
	public void addCheckDeleteAndSendSelected() {
		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		pick(screen, 1);
		pick(screen, 2);
		// Picking id 1 a second time leaves the size at 2, so a repeated pick adds no duplicate.
		pick(screen, 1);
		assertEquals(2, screen.contactsList.size());
		assertEquals("Friend 2", ((TextView) row(screen, 1).findViewById(R.id.editContact)).getText().toString());

		// Rows 0 and 1 (Friend 1 and 2) are checked, Friend 3 is added unchecked, then row 1 is
		// deleted. That leaves only Friend 1 checked, so send selected returns 555-0101 alone.
		row(screen, 0).findViewById(R.id.check2Send).performClick();
		row(screen, 1).findViewById(R.id.check2Send).performClick();
		pick(screen, 3);
		row(screen, 1).findViewById(R.id.btnContactsDelete).performClick();
		assertEquals(2, screen.contactsList.size());

		screen.findViewById(R.id.btnSendSelected).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The list comes back in the "contacts" extra as parcelled ContactItems.
		ArrayList<ContactItem> sent = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("contacts");
		assertEquals(1, sent.size());
		assertEquals("555-0101", sent.get(0).phone);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendAllAndSendGiveTheWholeAndAnEmptyList() {
		ContactsActivity all = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		pick(all, 4);
		pick(all, 5);
		all.findViewById(R.id.btnSendAll).performClick();
		ArrayList<ContactItem> sent = shadowOf(all).getResultIntent().getParcelableArrayListExtra("contacts");
		// Send all keeps pick order: index 1 is the second pick, 555-0105.
		assertEquals("555-0105", sent.get(1).phone);

		ContactsActivity send = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		// On an empty screen, Send still returns RESULT_OK with an empty list, while Send all
		// shows the nocontacts dialog.
		send.findViewById(R.id.btnSend).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		assertTrue(shadowOf(send).getResultIntent().getParcelableArrayListExtra("contacts").isEmpty());
	}

	@Test
	public void emptyListAndNothingCheckedShowDialogs() {
		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		screen.findViewById(R.id.btnSendAll).performClick();
		assertEquals(screen.getString(R.string.nocontacts), dialogText(R.id.txtcontent));

		pick(screen, 1);
		screen.findViewById(R.id.btnSendSelected).performClick();
		assertEquals(screen.getString(R.string.notselected), dialogText(R.id.txtcontent));
		// Both dialogs leave the screen open.
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void contactsAreSavedOnCloseLoadedOnOpenAndTheFormHidesAtFive() throws Exception {
		// Row 7 has no display name, and the test still expects it stored, at position 1 by its
		// phone.
		phones.rows.add(new Object[] { 7L, null, "555-0107" });
		ActivityController<ContactsActivity> first = Robolectric.buildActivity(ContactsActivity.class).setup();
		for (long id : new long[] { 1, 7, 2, 3 })
			pick(first.get(), id);
		View form = first.get().findViewById(R.id.relativeEmpty);
		assertEquals(View.VISIBLE, form.getVisibility());
		// The add form stays visible with four contacts and is gone with five.
		pick(first.get(), 5);
		assertEquals(View.GONE, form.getVisibility());
		// By the end of destroy, the list is saved as a JSON array of name and phone objects under
		// PREFERENCE_CONTACTS.
		first.pause().stop().destroy();
		JSONArray saved = new JSONArray(first.get().getSharedPreferences(Constants.SYS_PREF, 0)
				.getString(Constants.PREFERENCE_CONTACTS, ""));
		assertEquals(5, saved.length());
		assertEquals("Friend 1", saved.getJSONObject(0).getString("name"));
		assertEquals("555-0101", saved.getJSONObject(0).getString("phone"));

		// A new instance reloads all five in pick order and hides the form because it already
		// holds five.
		ContactsActivity again = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		assertEquals(5, again.contactsList.size());
		assertEquals("555-0107", again.contactsList.get(1).phone);
		assertEquals("555-0105", again.contactsList.get(4).phone);
		assertEquals(View.GONE, again.findViewById(R.id.relativeEmpty).getVisibility());
	}
}
