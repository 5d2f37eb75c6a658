/*
 * Robolectric tests for Mainscreen's readiness status, battery panel and quota panel, with no
 * server behind them. Setup gives the all-ready state: registered and paired, battery 80, 2 of 6
 * alerts used, first contact on, Bluetooth and GPS on, and Background listed as a running service.
 * Each test then changes one input, builds the screen or sends BATTERY_STATUS_READ so it redraws,
 * and reads texts, visibility and drawable resource ids.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanneren.background.Background;
import com.lanneren.main.Mainscreen;
import com.lanneren.main.Setting;
import com.lanneren.panicalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Collections;

/** The main screen's status, battery and quota panels, without the alert server. */
@RunWith(RobolectricTestRunner.class)
public class MainscreenTest {

	private Context app;

	@Before
	public void registeredAndPaired() {
		app = RuntimeEnvironment.getApplication();
		// Panic_Alarm_Quota counts alerts used: with a limit of 6, the screen shows 6 - 2 = 4
		// left.
		Ui.prefs().edit().putBoolean("Already_Register", true).putString("Panic_Alarm_ID", "AA:BB:CC:DD:EE:FF")
				.putInt("Panic_Alarm_Battery", 80).putInt("Panic_Alarm_Quota", 2).putInt("Panic_Alarm_Quota_Limit", 6)
				.putBoolean("Setting_Contact_Account_1", true).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The running-services list behind the app check holds only Background.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, Background.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
	}

	private Mainscreen start() {
		return Robolectric.buildActivity(Mainscreen.class).setup().get();
	}

	/**
	 * The tests send this after changing preferences or radios, and it redraws the status as well
	 * as the battery panel.
	 */
	private void refresh(Mainscreen m) {
		m.sendBroadcast(new Intent(Background.BATTERY_STATUS_READ));
		Ui.idle();
	}

	/**
	 * The resource id the drawable was created from, as recorded by Robolectric's shadow.
	 */
	private int image(Mainscreen m, int id) {
		return shadowOf(((ImageView) m.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * INVISIBLE and GONE both count as not shown.
	 */
	private boolean shown(Mainscreen m, int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void statusShowsReadyOrTheFailingChecks() {
		ActivityController<Mainscreen> screen = Robolectric.buildActivity(Mainscreen.class).setup();
		Mainscreen m = screen.get();
		assertEquals("Ready", Ui.text(m, R.id.Main_Emergency_Status_Area_Status));
		// Bluetooth off and no active network make two checks fail.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refresh(m);
		assertEquals("Not ready", Ui.text(m, R.id.Main_Emergency_Status_Area_Status));
		// The check list stays hidden until the how-to area is tapped, and then only the failing
		// rows show.
		assertFalse(shown(m, R.id.Main_Emergency_Status_Check_Layout));
		Ui.tap(m, R.id.Main_Emergency_Status_Area_How_Layout);
		assertTrue(shown(m, R.id.Main_Emergency_Status_Check_Layout));
		assertTrue(shown(m, R.id.Main_Emergency_Status_Check_Bluetooth_Layout));
		assertTrue(shown(m, R.id.Main_Emergency_Status_Check_Wifi_Layout));
		for (int ok : new int[] {R.id.Main_Emergency_Status_Check_Location_Layout, R.id.Main_Emergency_Status_Check_App_Layout,
				R.id.Main_Emergency_Status_Check_Battery_Layout, R.id.Main_Emergency_Status_Check_quota_Layout,
				R.id.Main_Emergency_Status_Check_contact_Layout, R.id.Main_Emergency_Status_Check_Not_Connected})
			assertFalse(shown(m, ok));

		Ui.tap(m, R.id.Main_Emergency_Status_Check_Bluetooth_info);
		assertEquals(m.getString(R.string.Main_Emergency_Status_Msg_Bluetooth), Ui.message(Ui.dialog()));
		Ui.tap(m, R.id.Main_Emergency_Status_Check_Wifi_info);
		assertEquals(m.getString(R.string.Main_Emergency_Status_Msg_Wifi), Ui.message(Ui.dialog()));
		Ui.tap(m, R.id.Main_Emergency_Status_Check_Location_info);
		assertEquals(m.getString(R.string.Main_Emergency_Status_Msg_Location), Ui.message(Ui.dialog()));
		Ui.tap(m, R.id.Main_Emergency_Status_Check_App_info);
		assertEquals(m.getString(R.string.Main_Emergency_Status_Msg_App), Ui.message(Ui.dialog()));
		// Contact info opens no dialog: it sets Move_to_Contact and opens Setting.
		Ui.tap(m, R.id.Main_Emergency_Status_Check_Contact_info);
		assertTrue(Ui.prefs().getBoolean("Move_to_Contact", false));
		assertEquals(Setting.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		Ui.tap(m, R.id.Main_Emergency_Status_Check_Conclude_Layout);
		assertFalse(shown(m, R.id.Main_Emergency_Status_Check_Layout));

		// Several pause and resume rounds; the latest wake lock must be released after the last
		// pause.
		screen.pause().resume().pause().resume().pause().stop().destroy();
		assertFalse("each pause's wake lock is freed", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void eachCheckTurnsTheStatusRed() {
		// Each pair breaks one check: battery 10, quota 6 (all used), or the first contact off,
		// where null means the boolean key is set false.
		String[][] failing = {{"Panic_Alarm_Battery", "10"}, {"Panic_Alarm_Quota", "6"}, {"Setting_Contact_Account_1", null}};
		for (String[] f : failing) {
			// Setup runs again each round, so only the current check fails.
			registeredAndPaired();
			if (f[1] == null)
				Ui.prefs().edit().putBoolean(f[0], false).commit();
			else
				Ui.prefs().edit().putInt(f[0], Integer.parseInt(f[1])).commit();
			// The failing key is passed as the assertion message, so a failure names it.
			assertEquals(f[0], "Not ready", Ui.text(start(), R.id.Main_Emergency_Status_Area_Status));
		}
		registeredAndPaired();
		// Last, every preference is fine but Background is no longer among the running services.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		assertEquals("service not running", "Not ready", Ui.text(start(), R.id.Main_Emergency_Status_Area_Status));
	}

	@Test
	public void batteryPanelFollowsTheLevel() {
		// A level of -1 means never read: the time says not checked and the icon is invisible.
		Ui.prefs().edit().putInt("Panic_Alarm_Battery", -1).commit();
		Mainscreen m = start();
		assertEquals("Last checked: not checked", Ui.text(m, R.id.Main_Emergency_Status_Battery_Last_Time));
		assertEquals(View.INVISIBLE, m.findViewById(R.id.Main_Emergency_Status_Battery_Icon).getVisibility());

		long read = 1700000000000L;
		// The read time is shown as MM/dd HH:mm in the default time zone.
		Ui.prefs().edit().putInt("Panic_Alarm_Battery", 10).putLong("Panic_Alarm_Battery_Last_Read", read).commit();
		refresh(m);
		// Levels traced here: 10 gives battery_1_4, low and the replace link; 25 gives battery_2_4
		// without the link; 42 gives battery_3_4 and full.
		assertEquals(R.drawable.battery_1_4, image(m, R.id.Main_Emergency_Status_Battery_Icon));
		assertEquals("Battery low", Ui.text(m, R.id.Main_Emergency_Status_Battery_Text));
		assertEquals("Last checked: " + new SimpleDateFormat("MM/dd HH:mm").format(read), Ui.text(m, R.id.Main_Emergency_Status_Battery_Last_Time));
		assertTrue(shown(m, R.id.Main_Emergency_Battery_Low_Replace));
		Ui.tap(m, R.id.Main_Emergency_Battery_Low_Replace_Layout);
		assertTrue(shown(m, R.id.Main_Emergency_Status_Battery_Replace_Layout));
		Ui.tap(m, R.id.Main_Emergency_Status_Replace_Conclude_Layout);
		assertFalse(shown(m, R.id.Main_Emergency_Status_Battery_Replace_Layout));

		Ui.prefs().edit().putInt("Panic_Alarm_Battery", 25).commit();
		refresh(m);
		assertEquals(R.drawable.battery_2_4, image(m, R.id.Main_Emergency_Status_Battery_Icon));
		assertFalse(shown(m, R.id.Main_Emergency_Battery_Low_Replace));
		Ui.prefs().edit().putInt("Panic_Alarm_Battery", 42).commit();
		refresh(m);
		assertEquals(R.drawable.battery_3_4, image(m, R.id.Main_Emergency_Status_Battery_Icon));
		assertEquals("Battery full", Ui.text(m, R.id.Main_Emergency_Status_Battery_Text));

		// The info button toggles its panel on and off.
		Ui.tap(m, R.id.Main_Emergency_Battery_info);
		assertTrue(shown(m, R.id.Main_Emergency_Battery_Info_Layout));
		Ui.tap(m, R.id.Main_Emergency_Battery_info);
		assertFalse(shown(m, R.id.Main_Emergency_Battery_Info_Layout));
	}

	@Test
	public void quotaPanelShowsAlertsLeft() {
		Mainscreen m = start();
		// 6 - 2 = 4 left, with a matching q4_of_6 icon; the no-quota intro stays hidden while
		// alerts remain.
		assertEquals("4", Ui.text(m, R.id.Main_Emergency_Quota_value));
		assertEquals("6", Ui.text(m, R.id.Main_Emergency_Quota_limit));
		assertEquals(R.drawable.q4_of_6_circle, image(m, R.id.Main_Emergency_Quota_value_icon));
		assertFalse(shown(m, R.id.Main_Emergency_Quota_No_Intro));
		Ui.tap(m, R.id.Main_Emergency_Quota_info);
		assertTrue(shown(m, R.id.Main_Emergency_Quota_Info_Layout));
		Ui.tap(m, R.id.Main_Emergency_Quota_info);
		assertFalse(shown(m, R.id.Main_Emergency_Quota_Info_Layout));
	}

	@Test
	public void zeroQuotaPanelKeepsTheFieldsAndChecksTheKey() {
		// All 6 used leaves 0 and the q0_of_6 icon; the intro leads to the key form.
		Ui.prefs().edit().putInt("Panic_Alarm_Quota", 6).commit();
		Mainscreen m = start();
		assertEquals("0", Ui.text(m, R.id.Main_Emergency_Quota_value));
		assertEquals(R.drawable.q0_of_6_circle, image(m, R.id.Main_Emergency_Quota_value_icon));
		Ui.tap(m, R.id.Main_Emergency_Quota_No_Intro_Layout);
		assertTrue(shown(m, R.id.Main_Emergency_Quota_Zero_Layout));

		EditText name = (EditText) m.findViewById(R.id.Main_Emergency_Quota_No_Name);
		// Focus changes are fired by hand: losing focus stores the typed name as Request Name.
		name.getOnFocusChangeListener().onFocusChange(name, true);
		name.setText("Bob");
		name.getOnFocusChangeListener().onFocusChange(name, false);
		assertEquals("Bob", Ui.prefs().getString("Request Name", ""));
		// After focusing in and out again with nothing typed, the field shows the stored name.
		name.getOnFocusChangeListener().onFocusChange(name, true);
		name.getOnFocusChangeListener().onFocusChange(name, false);
		assertEquals("an empty field shows the kept name", "Bob", name.getText().toString());

		// The buy link opens as ACTION_VIEW on the URL in the string resource.
		Ui.tap(m, R.id.bug_quota_instr_2);
		Intent buy = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(m.getString(R.string.Main_Emergency_Quota_NO_Quota_Buy_Quota_Link), buy.getDataString());

		// Rejected keys: the first differs from a valid one only by its leading 1, the second has
		// a 3-character last part and the third has a dash; each gets the format dialog and
		// nothing is stored.
		for (String[] bad : new String[][] {{"1AB4", "5678", "9XYZ"}, {"3AB4", "5678", "9XY"}, {"3AB4", "56-8", "9XYZ"}}) {
			key(m, bad);
			assertEquals(m.getString(R.string.Main_Emergency_Quota_Buy_Quota_Format_Incorrect), Ui.message(Ui.dialog()));
			assertNull(Ui.prefs().getString("Quota_Key", null));
		}
		ShadowDialog.reset();
		// Lower case is accepted and stored in upper case, joined with dashes, and Background is
		// asked to raise the alert limit.
		key(m, new String[] {"6ab4", "5678", "9xyz"});
		assertNull(Ui.dialog());
		assertEquals("6AB4-5678-9XYZ", Ui.prefs().getString("Quota_Key", null));
		Intent service = Ui.lastService();
		assertEquals(Background.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("Increase Alert Limit", false));
	}

	/**
	 * Fills the three key fields and submits.
	 */
	private void key(Mainscreen m, String[] parts) {
		((EditText) m.findViewById(R.id.editKey1)).setText(parts[0]);
		((EditText) m.findViewById(R.id.editKey2)).setText(parts[1]);
		((EditText) m.findViewById(R.id.editKey3)).setText(parts[2]);
		Ui.tap(m, R.id.Main_Emergency_Quota_No_Submit);
	}
}
