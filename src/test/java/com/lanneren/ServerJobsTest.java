/*
 * Robolectric tests that run Background's server jobs against a local AlertServer, then check the
 * requests it logged and the preferences left behind. Setup turns both location providers off,
 * registers a paired watch, resets debug_option and points alert.server at a fresh server. serve()
 * swaps in a server with different answers. Jobs are started by broadcasts, by screen taps whose
 * service start is handed to Host, or by starting Background directly, and background work is
 * waited for by polling.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.lanneren.background.Background;
import com.lanneren.background.DatabaseHandler;
import com.lanneren.host.AlertServer;
import com.lanneren.host.Host;
import com.lanneren.main.History;
import com.lanneren.main.Mainscreen;
import com.lanneren.panicalarm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * The jobs that talk to the alert server: quota update and key, history refresh, the SOS posts and
 * the scheduled checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	static final String WATCH = "AA:BB:CC:DD:EE:FF";
	private AlertServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void pairedWatchWithoutLocation() throws Exception {
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// No provider means no location fix, which the SOS test sees as latitude 200.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Ui.prefs().edit().putBoolean("Already_Register", true).putString("Panic_Alarm_ID", WATCH).commit();
		Mainscreen.debug_option = 0;
		serve(new AlertServer(0));
	}

	/**
	 * Stops any earlier server so only one runs, then points alert.server at the new one.
	 */
	private void serve(AlertServer replacement) {
		if (server != null)
			server.stop();
		server = replacement.start();
		System.setProperty("alert.server", server.url());
	}

	@After
	public void stop() {
		Host.stopAll();
		server.stop();
	}

	/**
	 * Returns -1 when the quota was never stored.
	 */
	private int quota() {
		return Ui.prefs().getInt("Panic_Alarm_Quota", -1);
	}

	@Test
	public void sosPostsEachContactItsLocationThenReadsQuotaAndHistory() throws Exception {
		// Country code 1 puts 49 before each number, e.g. 6641234567 becomes 496641234567, and
		// language code 2 is sent as fr.
		Ui.prefs().edit().putInt("Select_Country_Code", 1).putInt("Select_Language_Code", 2)
				.putString("Setting_Contact_Account_Name_1", "Anna").putString("Setting_Contact_Account_Tele_1", "6641234567")
				.putBoolean("Setting_Contact_SMS_1", true).putBoolean("Send_Contact_Account_1", true)
				.putString("Setting_Contact_Account_Name_2", "Tom").putString("Setting_Contact_Account_Tele_2", "6997654321")
				.putBoolean("Setting_Contact_SMS_2", false).putBoolean("Send_Contact_Account_2", true).commit();
		Host.start(Background.class, new Intent());
		app.sendBroadcast(new Intent("com.lanneren.sos.watch.SOS_TEST"));
		// Quota 2 arrives last, from the device read that follows both alerts.
		Ui.await("quota", () -> quota() == 2);
		// The order is Anna's voice alert, her location (SMS on), Tom's voice alert with no
		// location (SMS off), then the device read for quota and limit.
		assertEquals(Arrays.asList("POST /api/alert/voice", "POST /api/alert/location/1", "POST /api/alert/voice", "GET /api/device/" + WATCH),
				server.requests());
		JSONObject first = server.alert("1");
		assertEquals(WATCH, first.getString("deviceId"));
		assertEquals("fr", first.getString("languageCode"));
		assertEquals(496641234567L, first.getJSONArray("receivers").getJSONObject(0).getLong("phoneNumber"));
		assertEquals("Anna", first.getJSONArray("receivers").getJSONObject(0).getString("name"));
		assertEquals("no fix yet", 200.0, first.getJSONObject("location").getDouble("latitude"), 0);
		JSONObject second = server.alert("2");
		assertEquals(496997654321L, second.getJSONArray("receivers").getJSONObject(0).getLong("phoneNumber"));
		assertFalse("SMS off, no location", second.has("location"));
		assertEquals(6, Ui.prefs().getInt("Panic_Alarm_Quota_Limit", -1));
		// Both sent alerts end up as history rows.
		assertEquals(2, new DatabaseHandler(app).ReadHistoryData().size());
	}

	@Test
	public void sosWithoutALanguageSendsNone() throws Exception {
		// There is no Select_Language_Code here, so languageCode is sent as JSON null.
		Ui.prefs().edit().putString("Setting_Contact_Account_Name_1", "Anna").putString("Setting_Contact_Account_Tele_1", "6641234567")
				.putBoolean("Setting_Contact_SMS_1", true).putBoolean("Send_Contact_Account_1", true).commit();
		Host.start(Background.class, new Intent());
		app.sendBroadcast(new Intent("com.lanneren.sos.watch.SOS_TEST"));
		Ui.await("the location", () -> server.requests().contains("POST /api/alert/location/1"));
		assertTrue(server.alert("1").isNull("languageCode"));
	}

	@Test
	public void updateButtonRefreshesTheQuotaPanel() {
		Mainscreen m = Robolectric.buildActivity(Mainscreen.class).setup().get();
		Ui.tap(m, R.id.Main_Emergency_Update_Quota);
		Dialog progress = Ui.dialog();
		assertTrue(progress.isShowing());
		// The service start the tap queued is handed to Host.start for Background.
		Host.start(Background.class, Ui.lastService());
		Ui.await("quota broadcast", () -> !progress.isShowing());
		// The default server reports 0 used, so the panel shows 6 of 6 left.
		assertEquals(0, quota());
		assertEquals("6", Ui.text(m, R.id.Main_Emergency_Quota_value));
		assertEquals("6", Ui.text(m, R.id.Main_Emergency_Quota_limit));
		assertEquals(R.drawable.q6_of_6_circle, shadowOf(((android.widget.ImageView) m.findViewById(R.id.Main_Emergency_Quota_value_icon)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * All 6 are used so the key form is reachable; the 12 characters go 4, 4 and 4 into the
	 * fields.
	 */
	private Dialog submitKey(String key) {
		Ui.prefs().edit().putInt("Panic_Alarm_Quota", 6).putInt("Panic_Alarm_Quota_Limit", 6).commit();
		Mainscreen m = Robolectric.buildActivity(Mainscreen.class).setup().get();
		Ui.tap(m, R.id.Main_Emergency_Quota_No_Intro_Layout);
		((EditText) m.findViewById(R.id.editKey1)).setText(key.substring(0, 4));
		((EditText) m.findViewById(R.id.editKey2)).setText(key.substring(4, 8));
		((EditText) m.findViewById(R.id.editKey3)).setText(key.substring(8));
		// Cleared so the dialog awaited below is the server's answer.
		ShadowDialog.reset();
		Ui.tap(m, R.id.Main_Emergency_Quota_No_Submit);
		Host.start(Background.class, Ui.lastService());
		Ui.await("key answer", () -> Ui.dialog() != null);
		return Ui.dialog();
	}

	@Test
	public void unpaidKeyIsRefused() {
		// The default server refuses the key with the invalid-key message.
		Dialog answer = submitKey("3AB456789XYZ");
		assertEquals(app.getString(R.string.Main_Emergency_Quota_Buy_Quota_Invalid), Ui.message(answer));
		// The key reaches the server with dashes, in the prepayment path.
		assertTrue(server.requests().contains("POST /api/device/" + WATCH + "/prepayment/3AB4-5678-9XYZ"));
		assertEquals("the stored quota stays", 6, quota());
	}

	@Test
	public void paidKeyRaisesTheLimit() throws Exception {
		// This server grants 10 prepaid alerts, so the limit becomes 6 + 10 = 16 and the used
		// alerts go to 0.
		serve(new AlertServer(0) {
			@Override
			protected int prepaidAlerts(String deviceId, String key) {
				return 10;
			}
		});
		Dialog answer = submitKey("6AB456789XYZ");
		assertEquals(app.getString(R.string.Main_Emergency_Quota_Buy_Quota_Valid), Ui.message(answer));
		assertEquals(16, Ui.prefs().getInt("Panic_Alarm_Quota_Limit", -1));
		assertEquals(0, quota());
	}

	@Test
	public void openingHistoryFetchesTheServerLogs() throws Exception {
		// A voice alert is posted straight to the server, as another sender would, so the log
		// History fetches has an Eva entry.
		post(server.url() + "api/alert/voice", "{\"deviceId\":\"" + WATCH + "\",\"receivers\":[{\"phoneNumber\": 43664,\"name\":\"Eva\"}],\"languageCode\":\"de\"}");
		History h = Robolectric.buildActivity(History.class).setup().get();
		Host.start(Background.class, Ui.lastService());
		Ui.await("history", () -> HistoryTest.row(h, 0) != null);
		HistoryTest.row(h, 0).findViewById(R.id.history_list_open).performClick();
		assertEquals("Eva", HistoryTest.text(HistoryTest.row(h, 0), R.id.history_list_expand_name));
		// Only the hour is compared, since the alert's minute and the check's can differ.
		assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()).substring(0, 2),
				HistoryTest.text(HistoryTest.row(h, 0), R.id.history_list_expand_time).substring(0, 2));
	}

	private static void post(String url, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		// The server answers 202 Accepted to an alert post.
		assertEquals(202, c.getResponseCode());
	}

	@Test
	public void bootAndAlarmsKeepTheServiceAndTheDailyCheck() {
		// Boot starts Background.
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		Ui.idle();
		assertEquals(Background.class.getName(), Ui.lastService().getComponent().getClassName());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// A Terminate_by_system broadcast must re-arm an alarm about 15 minutes out, within a
		// minute.
		app.sendBroadcast(new Intent("Terminate_by_system").putExtra("msg", "Terminate_by_system"));
		Ui.idle();
		ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(Math.abs(rearmed.getTriggerAtMs() - now - 15 * 60000) < 60000);

		// Cleared so only the alarms set by this start are looked at.
		shadowOf(alarms).getScheduledAlarms().clear();
		Host.start(Background.class, new Intent());
		boolean checkArmed = false;
		// The last Checking_SOS_Quota alarm found decides; it must fire within 16 minutes.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if ("Checking_SOS_Quota".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				checkArmed = alarm.getTriggerAtMs() - now <= 16 * 60000;
		assertTrue("first check within 16 minutes", checkArmed);
		// The check makes one device read and stores quota 0 and the time of the check.
		app.sendBroadcast(new Intent("Checking_SOS_Quota"));
		Ui.await("quota", () -> quota() == 0);
		assertTrue(Ui.prefs().getLong("Last_Checking_Quota_Time", 0) >= now);
		assertEquals(Arrays.asList("GET /api/device/" + WATCH), server.requests());
	}

	@Test
	public void unreachableServerKeepsTheStoredQuota() {
		Ui.prefs().edit().putInt("Panic_Alarm_Quota", 3).putInt("Panic_Alarm_Quota_Limit", 6).commit();
		// Stopped before Background starts, so its request fails.
		server.stop();
		Background service = Host.start(Background.class, new Intent().putExtra("Check_Deivce_Logging", true));
		long until = System.currentTimeMillis() + 2000;
		// Two seconds are given for the request to fail before the stored values are read.
		Ui.await("the request to fail", () -> System.currentTimeMillis() > until);
		assertEquals(3, quota());
		assertEquals(6, Ui.prefs().getInt("Panic_Alarm_Quota_Limit", -1));
		// A failed request does not make the service stop itself.
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
