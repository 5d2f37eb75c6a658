/*
 * Exercises the test-flow screens without a watch: entering from Mainscreen, returning to it, and
 * pages 4 and 5, which open the map and text or call each enabled contact. Each test starts from a
 * registered app with one contact, Anna, country code 0 and the fixed location 48.2, 16.37, all
 * set in @Before. Outgoing activities are read from Robolectric's started-activity queue, and
 * returnsToMain checks the way back that every test ends on.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.lanneren.main.Backgroundapplication;
import com.lanneren.main.Mainscreen;
import com.lanneren.main.Testingflow;
import com.lanneren.panicalarm.R;
import com.lanneren.testing.Testflow_page4;
import com.lanneren.testing.Testflow_page5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The test flow's pages without the watch. */
@RunWith(RobolectricTestRunner.class)
public class TestFlowTest {

	@Before
	public void oneContact() {
		// Country 0 makes Anna's number dial as +436641234567 on pages 4 and 5; the other contacts
		// are left unset.
		Ui.prefs().edit().putBoolean("Already_Register", true).putInt("Select_Country_Code", 0)
				.putBoolean("Setting_Contact_Account_1", true).putString("Setting_Contact_Account_Name_1", "Anna")
				.putString("Setting_Contact_Account_Tele_1", "6641234567").commit();
		((Backgroundapplication) RuntimeEnvironment.getApplication()).SetLocationXY(48.2, 16.37);
	}

	private static Intent nextActivity(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Taps the return view, then takes started intents until one names a component, skipping
	 * implicit ones such as the map and SMS views a test left queued; that one must open
	 * Mainscreen, and the page's activity must be finishing.
	 */
	private static void returnsToMain(Testingflow t, int returnId) {
		Ui.tap(t, returnId);
		Intent next;
		do {
			next = nextActivity(t);
		} while (next.getComponent() == null);
		assertEquals(Mainscreen.class.getName(), next.getComponent().getClassName());
		assertTrue(t.isFinishing());
	}

	@Test
	public void testLinkNeedsBluetooth() {
		Mainscreen m = Robolectric.buildActivity(Mainscreen.class).setup().get();
		// With Bluetooth off, the test button only shows the Bluetooth message and the main screen
		// stays.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Ui.tap(m, R.id.Main_Emergency_Quota_Test);
		assertEquals(m.getString(R.string.Main_Emergency_Status_Msg_Bluetooth), Ui.message(Ui.dialog()));
		assertFalse(m.isFinishing());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Ui.tap(m, R.id.Main_Emergency_Quota_Test);
		assertEquals(Testingflow.class.getName(), nextActivity(m).getComponent().getClassName());
		assertTrue(m.isFinishing());

		// A started activity is only recorded, so the test builds Testingflow itself; creating it
		// sets the test-mode flag.
		Testingflow t = Robolectric.buildActivity(Testingflow.class).setup().get();
		assertTrue(Ui.prefs().getBoolean("Panic_Alarm_Test_Mode", false));
		returnsToMain(t, R.id.Testing_Flow_Page_1_Return);
	}

	@Test
	public void page4ShowsTheMapAndTextsEachEnabledContact() {
		Testingflow t = Robolectric.buildActivity(Testingflow.class).setup().get();
		// Jumps straight to page 4 and idles so that the fragment's views are attached before the
		// taps.
		t.SwitchFragment(new Testflow_page4());
		Ui.idle();
		// The map link built from the location set in @Before: the place and the centre are both
		// 48.2,16.37, at zoom 17z.
		String map = "http://www.google.com/maps/place/48.2,16.37/@48.2,16.37,17z";
		Ui.tap(t, R.id.Testing_Flow_Page_4_Map_Layout);
		Dialog location = Ui.dialog();
		location.findViewById(R.id.location_id).performClick();
		Intent view = nextActivity(t);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(map, view.getDataString());
		// Opening the map marks the row done with its retry view.
		assertEquals(View.VISIBLE, t.findViewById(R.id.Testing_Flow_Page_4_Map_Retry).getVisibility());
		// The row hides only later, so await keeps running the looper until it does rather than
		// relying on a single idle.
		Ui.await("the map row to go", () -> t.findViewById(R.id.Testing_Flow_Page_4_Map_Layout).getVisibility() == View.GONE);
		assertEquals(t.getString(R.string.Testing_Flow_Page_4_Intro_b), Ui.text(t, R.id.Testing_Flow_Page_4_Intro_2));

		ShadowDialog.reset();
		Ui.tap(t, R.id.Testing_Flow_Page_4_Name2_Layout);
		assertNull("a disabled contact does nothing", Ui.dialog());
		Ui.tap(t, R.id.Testing_Flow_Page_4_Name1_Layout);
		AlertDialog sms = (AlertDialog) Ui.dialog();
		// The confirm text is the name, a blank line, and the number with country 0's +43 in
		// front.
		assertEquals("Anna\n\n+436641234567", Ui.message(sms));
		sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Intent text = nextActivity(t);
		assertEquals("sms:+436641234567", text.getDataString());
		// The SMS body carries the same map link after "My position: ".
		assertEquals("My position: " + map, text.getStringExtra("sms_body"));
		assertEquals(View.VISIBLE, t.findViewById(R.id.Testing_Flow_Page_4_Name1_Retry).getVisibility());
		returnsToMain(t, R.id.Testing_Flow_Page_4_Return);
	}

	@Test
	public void page5CallsEachEnabledContact() {
		Testingflow t = Robolectric.buildActivity(Testingflow.class).setup().get();
		t.SwitchFragment(new Testflow_page5());
		Ui.idle();
		ShadowDialog.reset();
		Ui.tap(t, R.id.Testing_Flow_Page_5_Name3_Layout);
		assertNull(Ui.dialog());
		// With activity checks on, startActivity throws when nothing resolves the intent, as on a
		// device with no dialer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Ui.tap(t, R.id.Testing_Flow_Page_5_Name1_Layout);
		((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals("no dialer, no tick", View.INVISIBLE, t.findViewById(R.id.Testing_Flow_Page_5_Name1_Retry).getVisibility());
		// Checks go off again, so the call intent is recorded and the tick shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		Ui.tap(t, R.id.Testing_Flow_Page_5_Name1_Layout);
		((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Intent call = nextActivity(t);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+436641234567", call.getDataString());
		assertEquals(View.VISIBLE, t.findViewById(R.id.Testing_Flow_Page_5_Name1_Retry).getVisibility());
		// Page 5's Next button is its way back to the main screen.
		returnsToMain(t, R.id.Testing_Flow_Page_5_Next);
	}
}
