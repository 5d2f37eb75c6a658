/*
 * Drives the Setting activity under Robolectric with no watch present and checks what its taps and
 * pickers write to the app's shared preferences and show on screen. Each test builds the activity,
 * acts through Ui's tap, dialog and answer steps, then reads back preferences and view texts,
 * while the pick helper confirms the number-picker dialogs. The debug test first starts Mainscreen
 * so that it reads sos_ini.txt into the static Mainscreen.debug_option, which Setting then uses to
 * show its debug panel.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.NumberPicker;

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

import java.io.File;
import java.io.FileWriter;

/** The settings screen without the watch. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void noDebugFile() {
		// debug_option is static, so it keeps whatever a Mainscreen set from the ini file; zeroing
		// it lets versionsSwitchAndInfoDialogs expect the debug panel to be GONE.
		Mainscreen.debug_option = 0;
	}

	/**
	 * Opens the picker dialog behind view id, sets the first NumberPicker found in it to value and
	 * confirms; the dialog must be an AlertDialog that holds a NumberPicker.
	 */
	private void pick(Setting s, int id, int value) {
		Ui.tap(s, id);
		AlertDialog dialog = (AlertDialog) Ui.dialog();
		Ui.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the click's posted work updates preferences and labels before
		// the caller asserts.
		Ui.idle();
	}

	@Test
	public void pickersAndContactsAreStored() {
		ActivityController<Setting> c = Robolectric.buildActivity(Setting.class).setup();
		Setting s = c.get();
		// Picker index 3 selects Slovenia: the index itself is stored, and three labels derive the
		// name and +386 from it.
		pick(s, R.id.setting_main_country_sel, 3);
		assertEquals(3, Ui.prefs().getInt("Select_Country_Code", -1));
		assertEquals("Slovenia", Ui.text(s, R.id.setting_main_country_sel));
		assertEquals("Country code +386", Ui.text(s, R.id.setting_main_country));
		assertEquals("+386", Ui.text(s, R.id.setting_main_code_text_2));
		// Index 3 of the language picker shows Italian.
		pick(s, R.id.setting_sms_language, 3);
		assertEquals("Italian", Ui.text(s, R.id.setting_sms_language));

		// Clears the latest-dialog record so that the null check below sees only what the next tap
		// opens.
		ShadowDialog.reset();
		Ui.tap(s, R.id.setting_main_name_text_1);
		assertNull("a disabled contact opens no dialog", Ui.dialog());
		// Enabling contact 1 also turns its SMS on and hides the SMS-disabled cover.
		Ui.tap(s, R.id.setting_main_name_but_1);
		assertTrue(Ui.prefs().getBoolean("Setting_Contact_Account_1", false));
		assertTrue(Ui.prefs().getBoolean("Setting_Contact_SMS_1", false));
		assertEquals(View.GONE, s.findViewById(R.id.setting_main_sms_disable_1).getVisibility());
		Ui.tap(s, R.id.setting_main_name_text_1);
		// Leading spaces are trimmed before the name is shown in both the name row and the SMS
		// row.
		Ui.answer("   Eva");
		assertEquals("Eva", Ui.text(s, R.id.setting_main_name_text_1));
		assertEquals("Eva", Ui.text(s, R.id.setting_main_name_sms_text_1));
		Ui.tap(s, R.id.setting_main_tele_text_1);
		// A one-digit number is rejected, and the stored number stays the placeholder.
		Ui.answer("7");
		assertEquals("Phone number", Ui.prefs().getString("Setting_Contact_Account_Tele_1", ""));
		Ui.tap(s, R.id.setting_main_tele_text_1);
		Ui.answer("6641234567");
		assertEquals("6641234567", Ui.text(s, R.id.setting_main_tele_text_1));
		// On an enabled contact a tap clears the SMS flag; the same tap on disabled contact 2
		// leaves it off.
		Ui.tap(s, R.id.setting_main_name_sms_1);
		assertFalse(Ui.prefs().getBoolean("Setting_Contact_SMS_1", true));
		Ui.tap(s, R.id.setting_main_name_sms_2);
		assertFalse("a disabled contact keeps its SMS off", Ui.prefs().getBoolean("Setting_Contact_SMS_2", false));

		Ui.tap(s, R.id.setting_main_name_but_2);
		// Writes contact 2's fields straight into the preferences, bypassing the dialogs; the
		// space in 0664 123 makes the number non-numeric.
		Ui.prefs().edit().putString("Setting_Contact_Account_Name_2", "Tom").putString("Setting_Contact_Account_Tele_2", "0664 123").commit();
		// Tearing the activity down runs its exit checks: contact 1 survives, and contact 2 is
		// reset to disabled with the placeholder name and number.
		c.pause().stop().destroy();
		assertTrue(Ui.prefs().getBoolean("Setting_Contact_Account_1", false));
		assertEquals("Eva", Ui.prefs().getString("Setting_Contact_Account_Name_1", ""));
		assertFalse("a non-numeric number resets the contact", Ui.prefs().getBoolean("Setting_Contact_Account_2", true));
		assertEquals("Name", Ui.prefs().getString("Setting_Contact_Account_Name_2", ""));
		assertEquals("Phone number", Ui.prefs().getString("Setting_Contact_Account_Tele_2", ""));
	}

	@Test
	public void versionsSwitchAndInfoDialogs() {
		// The firmware is only read from the preferences here, and the label prefixes it with
		// "Firmware version -".
		Ui.prefs().edit().putString("Panic_Alarm_Firmware", "v1.03").commit();
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("App version 1.0", Ui.text(s, R.id.setting_main_app_version));
		assertEquals("Firmware version - v1.03", Ui.text(s, R.id.setting_main_firmware_version));
		// With no country stored, the picker label shows Hong Kong.
		assertEquals("Hong Kong", Ui.text(s, R.id.setting_main_country_sel));
		assertEquals(View.GONE, s.findViewById(R.id.debug_layout).getVisibility());
		// Two taps turn the stored notification switch on and then off again.
		Ui.tap(s, R.id.setting_main_name_notiifcation);
		assertTrue(Ui.prefs().getBoolean("Setting_Notification_Switch", false));
		Ui.tap(s, R.id.setting_main_name_notiifcation);
		assertFalse(Ui.prefs().getBoolean("Setting_Notification_Switch", true));

		// Pairs each info row with the string its dialog should show; 0 marks the help row, whose
		// message is not compared.
		int[][] infos = {{R.id.setting_info_device, R.string.Setting_Info_Dialog_Device}, {R.id.setting_info_name, R.string.Setting_Info_Dialog_Name},
				{R.id.setting_info_sms, R.string.Setting_Info_Dialog_SMS}, {R.id.setting_info_noti, R.string.Setting_Info_Dialog_Noti},
				{R.id.setting_info_message, R.string.Setting_Info_Dialog_Message}, {R.id.setting_info_help, 0}};
		for (int[] info : infos) {
			Ui.tap(s, info[0]);
			Dialog dialog = Ui.dialog();
			assertTrue(dialog.isShowing());
			if (info[1] != 0)
				assertEquals(s.getString(info[1]), Ui.text(dialog, R.id.main_dialog_msg));
			// Every info dialog must close through its main_dialog_ok button.
			dialog.findViewById(R.id.main_dialog_ok).performClick();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void debugPanelFollowsTheIniFile() throws Exception {
		File ini = new File(Environment.getExternalStorageDirectory(), "sos_ini.txt");
		ini.getParentFile().mkdirs();
		FileWriter w = new FileWriter(ini);
		w.write("016\n");
		w.close();
		// Marks the app registered so that Mainscreen does not hand over to the walkthrough, as it
		// does on a fresh install.
		Ui.prefs().edit().putBoolean("Already_Register", true).commit();
		Robolectric.buildActivity(Mainscreen.class).setup();
		assertEquals(16, Mainscreen.debug_option);
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		// With debug_option at 16, the debug panel shows.
		assertEquals(View.VISIBLE, s.findViewById(R.id.debug_layout).getVisibility());
		// Scan rate 5 is stored and announced with a Change_Scan_Rate broadcast, which is checked
		// as the last one sent.
		pick(s, R.id.debug_setting, 5);
		assertEquals(5, Ui.prefs().getInt("Select_Scan_Rate", 0));
		assertEquals("Change_Scan_Rate", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
		// Battery picker index 2 reads good.
		pick(s, R.id.debug_battery, 2);
		assertEquals("good", Ui.text(s, R.id.debug_battery));
		Ui.tap(s, R.id.debug_button2);
		assertTrue(Ui.prefs().getBoolean("Default Volume", false));
		Ui.tap(s, R.id.debug_button3);
		assertTrue(Ui.prefs().getBoolean("Enable Logging", false));
		// The two toggles move debug_option from the 16 read at start to 0x30, which is 48.
		assertEquals(0x30, Mainscreen.debug_option);
	}
}
