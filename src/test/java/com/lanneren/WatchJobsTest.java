/*
 * Runs the app's Bluetooth jobs against a SosWatch, which advertises, connects and records what
 * the app writes to it. An AlertServer records the request lines the app sends to the URL given in
 * the alert.server property. @Before registers BluetoothLEService with Host.bindable, makes media
 * playable, clears the debug option, starts a new server and turns both location providers off;
 * @After stops the hosted services and the server. The app works on background threads and timers,
 * so most tests poll with Ui.await or awaitWith, then compare preferences, views, the watch's
 * recorded writes and the server's requests.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;

import com.lanneren.background.Alertdiaolg;
import com.lanneren.background.Background;
import com.lanneren.host.AlertServer;
import com.lanneren.host.Host;
import com.lanneren.host.SosWatch;
import com.lanneren.main.Mainscreen;
import com.lanneren.main.Setting;
import com.lanneren.main.Testingflow;
import com.lanneren.main.Walkthough;
import com.lanneren.panicalarm.R;
import com.lanneren.startup.Walkthough_page3;
import com.lanneren.ulity.BluetoothLEService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/**
 * The jobs with the watch: pairing (walkthrough and Settings), test flow pages 2-3, the SOS alarm
 * and the service's watch upkeep.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {

	/**
	 * The watch's Bluetooth address; pairing stores it as Panic_Alarm_ID, and the Setting screen
	 * shows it.
	 */
	static final String WATCH = "AA:BB:CC:DD:EE:5A";

	private AlertServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void host() throws Exception {
		Host.bindable(BluetoothLEService.class);
		// Setting the DBG environment variable sends Robolectric's log output to the console.
		if (System.getenv("DBG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		Ui.playableSounds();
		Mainscreen.debug_option = 0;
		// The app finds the server through the alert.server system property, set from url().
		server = new AlertServer(0).start();
		System.setProperty("alert.server", server.url());
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both location providers start off; only a test that needs a fix turns GPS back on.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/**
	 * Stores a registered app paired with WATCH, with country 0, language 1 and contact 1 with SMS
	 * on: the state the service and alarm tests start from.
	 */
	private static void paired() {
		Ui.prefs().edit().putBoolean("Already_Register", true).putString("Panic_Alarm_ID", WATCH)
				.putInt("Select_Country_Code", 0).putInt("Select_Language_Code", 1)
				.putBoolean("Setting_Contact_Account_1", true).putBoolean("Setting_Contact_SMS_1", true)
				.putString("Setting_Contact_Account_Name_1", "Anna").putString("Setting_Contact_Account_Tele_1", "6641234567").commit();
	}

	/** The app runs until the watch, advertising all along, has been heard and answered. */
	private static void awaitWith(SosWatch watch, String what, java.util.function.BooleanSupplier condition) {
		// On each poll, Host.startRequested is called and the watch advertises again before the
		// condition is checked.
		Ui.await(what, () -> {
			Host.startRequested();
			watch.advertise();
			return condition.getAsBoolean();
		});
	}

	/**
	 * The shadow adapter keeps every registered LE scan callback, so a non-empty list means a scan
	 * is running.
	 */
	private static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	private static MediaPlayer sound(Background service) throws Exception {
		// Reads Background's private player field, so the tests can see whether the alarm sound is
		// playing.
		return (MediaPlayer) Ui.field(service, "player");
	}

	@After
	public void stop() {
		// Stops the hosted services first and the alert server after them, after every test.
		Host.stopAll();
		server.stop();
	}

	@Test
	public void walkthroughPairsTheWatch() {
		// A watch in pairing mode that reports firmware v1.03 and battery 77; pairing must store
		// both.
		SosWatch watch = new SosWatch(WATCH, SosWatch.PAIR_MODE, "v1.03", 77);
		Walkthough w = Robolectric.buildActivity(Walkthough.class).setup().get();
		Ui.tap(w, R.id.walkthough_Page1_next);
		// This button starts the search; the watch then advertises once, and the app runs until it
		// stores the address.
		Ui.tap(w, R.id.walkthough_Page2_Intro_1_But);
		watch.advertise();
		Ui.await("pairing", () -> WATCH.equals(Ui.prefs().getString("Panic_Alarm_ID", "---")));
		assertEquals(77, Ui.prefs().getInt("Panic_Alarm_Battery", -1));
		assertEquals("v1.03", Ui.prefs().getString("Panic_Alarm_Firmware", ""));
		// Checks the bytes that pairing sends, as the watch recorded them, including the first
		// write's leading byte.
		assertTrue(watch.wrote(0x03));
		assertEquals(0x28, watch.writes().get(0)[0]);
		assertEquals(View.VISIBLE, w.findViewById(R.id.walkthough_Page2_Success).getVisibility());
		// After success, the page 2b button reads Continue and leads on to the country page.
		assertEquals("Continue", Ui.text(w, R.id.walkthough_Page2b_next));
		Ui.tap(w, R.id.walkthough_Page2b_next);
		assertTrue(w.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof Walkthough_page3);
	}

	@Test
	public void settingPairsAndUnpairsTheWatch() {
		SosWatch watch = new SosWatch(WATCH, SosWatch.PAIR_MODE, "v1.03", 60);
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		Ui.tap(s, R.id.setting_main_device_pair);
		// Pairing from Setting first asks for the background service to stop.
		assertTrue(Host.startRequested().get(0).getBooleanExtra("Stop_Background_Service", false));
		ProgressDialog connecting = (ProgressDialog) Ui.dialog();
		assertTrue(connecting.isShowing());
		String success = s.getString(R.string.Setting_Device_BLE_Success);
		// The success text must appear while the progress dialog is still open, before it closes.
		Ui.await("the success message", () -> {
			watch.advertise();
			return connecting.isShowing() && success.equals(shadowOf(connecting).getMessage().toString());
		});
		Ui.await("pairing", () -> {
			watch.advertise();
			return WATCH.equals(Ui.prefs().getString("Panic_Alarm_ID", "---"));
		});
		// Once the link has closed, the dialog must be gone as well.
		Ui.await("the link to close", () -> !watch.connected());
		assertFalse(connecting.isShowing());
		assertTrue(watch.wrote(0x03));
		assertEquals("v1.03", Ui.prefs().getString("Panic_Alarm_Firmware", ""));
		assertEquals("Connected", Ui.text(s, R.id.setting_main_device_pair));
		assertEquals(WATCH, Ui.text(s, R.id.setting_main_device_id));
		// Pairing itself writes no 0x01; that write comes only from the service restarted
		// afterwards.
		assertFalse(watch.wrote(0x01));
		List<Intent> starts = Host.startRequested();
		assertTrue("restarted after pairing", starts.get(starts.size() - 1).getBooleanExtra("Start_Background_Service", false));
		awaitWith(watch, "the restarted service's battery read", () -> watch.wrote(0x01));

		// A second tap unpairs: the address goes back to ---, battery and quota go to -1, and the
		// service is asked to stop.
		Ui.tap(s, R.id.setting_main_device_pair);
		assertEquals("---", Ui.prefs().getString("Panic_Alarm_ID", ""));
		assertEquals(-1, Ui.prefs().getInt("Panic_Alarm_Battery", 0));
		assertEquals(-1, Ui.prefs().getInt("Panic_Alarm_Quota", 0));
		assertTrue(Ui.lastService().getBooleanExtra("Stop_Background_Service", false));
	}

	@Test
	public void settingGivesUpWithoutAWatch() {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		Ui.tap(s, R.id.setting_main_device_pair);
		ProgressDialog connecting = (ProgressDialog) Ui.dialog();
		// Ui.await allows 45 s, which covers the 30 s search that finds no watch; the dialog then
		// shows the failure text.
		Ui.await("the 30 s give-up", () -> !connecting.isShowing());
		assertEquals(s.getString(R.string.Setting_Device_BLE_Fail), shadowOf(connecting).getMessage().toString());
		assertEquals("---", Ui.prefs().getString("Panic_Alarm_ID", "---"));
	}

	@Test
	public void settingShowsAWatchLostBeforePairing() {
		SosWatch watch = new SosWatch(WATCH, SosWatch.PAIR_MODE, "v1.03", 60);
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		Ui.tap(s, R.id.setting_main_device_pair);
		ProgressDialog connecting = (ProgressDialog) Ui.dialog();
		// The watch connects and then leaves before pairing completes.
		awaitWith(watch, "the link", watch::connected);
		watch.leave();
		Ui.idle();
		// The lost link is reported in the still-open dialog, which closes later without storing
		// an address.
		assertEquals("Cannot find device", shadowOf(connecting).getMessage().toString());
		assertTrue("the message stays a while", connecting.isShowing());
		Ui.await("the dialog to close", () -> !connecting.isShowing());
		assertEquals("---", Ui.prefs().getString("Panic_Alarm_ID", "---"));
	}

	@Test
	public void stickyRestartWithoutAnIntentReconnects() {
		paired();
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 30);
		// The system restarts the sticky service in a new process and starts it with no intent.
		Background.start_from_mainscreen = false;
		// Only create runs through the controller; the null-intent start is then called directly,
		// with flags 0 and start id 1.
		ServiceController<Background> restarted = Robolectric.buildService(Background.class).create();
		restarted.get().onStartCommand(null, 0, 1);
		// Without any intent, the service must still find the paired watch and read its battery.
		awaitWith(watch, "the battery read", () -> watch.wrote(0x01));
		// Ends the service directly, since it was built by the test and not through Host.
		restarted.destroy();
	}

	@Test
	public void serviceReadsTheBatteryAndKeepsScanning() {
		paired();
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 30);
		Mainscreen m = Robolectric.buildActivity(Mainscreen.class).setup().get();
		// Battery 30 is stored and shows as Battery half full on the panel; the time of the read
		// is stored too.
		awaitWith(watch, "battery", () -> Ui.prefs().getInt("Panic_Alarm_Battery", -1) == 30);
		Ui.await("60 01", () -> watch.wrote(0x01));
		assertTrue(Ui.prefs().getLong("Panic_Alarm_Battery_Last_Read", 0) > 0);
		Ui.await("the panel", () -> "Battery half full".equals(Ui.text(m, R.id.Main_Emergency_Status_Battery_Text)));

		// Once the watch has left, scanning must resume.
		Ui.await("the watch to leave and the scan to resume", () -> !watch.connected() && scanning());
		// Bluetooth going off is sent as TURNING_OFF, then the adapter is disabled, then OFF is
		// sent, in the order the system reports it.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		Ui.idle();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Ui.idle();
		// Waits 6 s of wall time while running the looper, so a scan cycle has had its chance to
		// start a scan.
		long quiet = System.currentTimeMillis() + 6000;
		Ui.await("a scan cycle", () -> System.currentTimeMillis() > quiet);
		assertFalse("Bluetooth off stops the scan", scanning());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Ui.await("the scan after Bluetooth on", WatchJobsTest::scanning);

		// Scan rate 5 starts a scan as soon as Change_Scan_Rate arrives, so a single idle is
		// enough.
		Ui.prefs().edit().putInt("Select_Scan_Rate", 5).commit();
		app.sendBroadcast(new Intent("Change_Scan_Rate"));
		Ui.idle();
		assertTrue("rate 5 scans at once, without the timer", scanning());

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS enabled, the service is told to enable it and is then stopped; none of its
		// location listeners or inner-class receivers may remain.
		app.sendBroadcast(new Intent(Background.ACTION_ENABLE_GPS));
		Ui.idle();
		app.stopService(new Intent(app, Background.class));
		Host.startRequested();
		assertTrue("a stopped service listens to no location", shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// A receiver whose class name starts with Background$ is an inner class of the service.
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse("nor to broadcasts", receiver.getBroadcastReceiver().getClass().getName().startsWith(Background.class.getName() + "$"));
	}

	@Test
	public void testFlowReadsTheBatteryAndPlaysTheTestSound() throws Exception {
		paired();
		// Battery 80 shows as Battery full on page 2.
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 80);
		Testingflow t = Robolectric.buildActivity(Testingflow.class).setup().get();
		// Host.start returns the running service instance, which is used below to read its sound
		// player and ConnReady.
		Background service = Host.start(Background.class, new Intent(app, Background.class).putExtra("Start_Background_Service", true));
		Ui.tap(t, R.id.Testing_Flow_Page_1_Start);
		awaitWith(watch, "the battery on page 2", () -> "Battery full".equals(Ui.text(t, R.id.Testing_Flow_Page_2_Battery_Text)));
		assertEquals(View.VISIBLE, t.findViewById(R.id.Testing_Flow_Page_2_Next).getVisibility());
		Ui.tap(t, R.id.Testing_Flow_Page_2_Next);

		// Page 3 waits for the watch to disconnect before the SOS press with alarm id 4.
		Ui.await("the watch to leave", () -> !watch.connected());
		watch.sos(4);
		awaitWith(watch, "the SOS press", () -> t.findViewById(R.id.Testing_Flow_Page_3_Signal_Text).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, t.findViewById(R.id.Testing_Flow_Page_3_Signal_Status_Icon).getVisibility());
		// In test mode the press plays the sound but posts no voice alert.
		assertTrue(sound(service).isPlaying());
		assertTrue("a test posts no alert", server.requests().isEmpty() || !server.requests().contains("POST /api/alert/voice"));
		// The app reconnects and stores alarm id 4 under SOS Alarm ID.
		Ui.await("the link", () -> watch.connected() && Ui.prefs().getInt("SOS Alarm ID", 0) == 4);
		// The stop tap is held back until the service's ConnReady field is true.
		Ui.await("ready", () -> { Host.startRequested(); return isConnReady(service); });
		Ui.tap(t, R.id.Testing_Flow_Page_3_Signal_Text);
		Host.startRequested();
		// Stopping writes 0x02 to the watch, silences the sound and clears
		// Panic_Alarm_SOS_Testing.
		Ui.await("60 02", () -> watch.wrote(0x02));
		assertFalse(sound(service).isPlaying());
		assertFalse(Ui.prefs().getBoolean("Panic_Alarm_SOS_Testing", true));
	}

	private static boolean isConnReady(Background service) {
		return (Boolean) Ui.field(service, "ConnReady");
	}

	/**
	 * Raises a real alarm with quota 0 of a limit of 6. A main-screen visit makes the first watch
	 * contact, and the SOS press with id 4 makes the service start Mainscreen.
	 */
	private Alertdiaolg alarm(SosWatch watch) {
		Ui.prefs().edit().putInt("Panic_Alarm_Quota", 0).putInt("Panic_Alarm_Quota_Limit", 6).commit();
		Robolectric.buildActivity(Mainscreen.class).setup();
		awaitWith(watch, "the first visit", () -> watch.wrote(0x01));
		Ui.await("the watch to leave", () -> !watch.connected());
		int before = server.requests().size();
		watch.sos(4);
		// A one-element array holds the intent, because the lambda can only capture effectively
		// final locals.
		Intent[] opened = new Intent[1];
		awaitWith(watch, "the alarm", () -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& opened[0].getComponent() != null && Mainscreen.class.getName().equals(opened[0].getComponent().getClassName()));
		// The recorded intent is replayed into a new Mainscreen, which must start Alertdiaolg.
		Mainscreen m = Robolectric.buildActivity(Mainscreen.class, opened[0]).setup().get();
		Intent dialog = shadowOf(m).getNextStartedActivity();
		assertEquals(Alertdiaolg.class.getName(), dialog.getComponent().getClassName());
		Alertdiaolg a = Robolectric.buildActivity(Alertdiaolg.class, dialog).setup().get();
		// Exactly three requests follow the SOS, in order: the voice alert, the location post
		// ending in /1, and a device lookup by address.
		Ui.await("the alerts", () -> server.requests().size() == before + 3);
		assertEquals(java.util.Arrays.asList("POST /api/alert/voice", "POST /api/alert/location/1", "GET /api/device/" + WATCH),
				server.requests().subList(before, before + 3));
		// Returns only once the watch is linked again for the alarm.
		Ui.await("the link", () -> watch.connected());
		return a;
	}

	@Test
	public void sosAlarmEndsWhenTheWatchStops() throws Exception {
		paired();
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 80);
		Alertdiaolg a = alarm(watch);
		assertTrue(Ui.prefs().getBoolean("Panic_Alarm_Dialog_On", false));
		// The watch stopping the alarm closes the dialog and clears Panic_Alarm_Dialog_On.
		watch.stop();
		Ui.await("the dialog to close", a::isFinishing);
		assertFalse(Ui.prefs().getBoolean("Panic_Alarm_Dialog_On", true));

		int requests = server.requests().size();
		// Repeating alarm id 4 for 5 s must add no requests.
		watch.sos(4);
		long later = System.currentTimeMillis() + 5000;
		awaitWith(watch, "a while", () -> System.currentTimeMillis() > later);
		assertEquals("the same alarm id raises no second alarm", requests, server.requests().size());
	}

	@Test
	public void sosLocationFollowsTheVoiceAlertWhileTheMainScreenIsPaused() {
		paired();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on, so the service can ask for location updates while the main screen is paused.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 80);
		Ui.prefs().edit().putInt("Panic_Alarm_Quota", 0).putInt("Panic_Alarm_Quota_Limit", 6).commit();
		ActivityController<Mainscreen> main = Robolectric.buildActivity(Mainscreen.class).setup();
		awaitWith(watch, "the first visit", () -> watch.wrote(0x01));
		Ui.await("the watch to leave", () -> !watch.connected());
		watch.sos(4);
		awaitWith(watch, "the alarm's link", () -> watch.connected() && Ui.prefs().getBoolean("Trigger_Panic_Alarm_Dialog_On", false));
		// Android pauses the main screen to hand it the alarm's intent, resumes it, and pauses it again under the alarm dialog.
		main.pause().resume().pause();
		Ui.await("the voice alert", () -> server.requests().contains("POST /api/alert/voice"));
		// Stops polling after 10 s, so the assert below reports a miss instead of the 45 s await
		// timeout.
		long by = System.currentTimeMillis() + 10000;
		Ui.await("10 s", () -> {
			// A fix at 0, 0 leaves the service's position, which is static, as the other tests find it.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Each poll feeds a new GPS fix stamped with the current time.
			fix.setTime(System.currentTimeMillis());
			shadowOf(location).simulateLocation(fix);
			return server.requests().contains("POST /api/alert/location/1") || System.currentTimeMillis() > by;
		});
		assertTrue("the location within 10 s of the voice alert", server.requests().contains("POST /api/alert/location/1"));
	}

	@Test
	public void dialogStopTellsTheWatch() throws Exception {
		paired();
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 80);
		Alertdiaolg a = alarm(watch);
		// Host.start hands back the running service, which is polled until its ConnReady field is
		// true.
		Ui.await("ready", () -> { Host.startRequested(); return isConnReady(Host.start(Background.class, new Intent(app, Background.class))); });
		Ui.tap(a, R.id.main_dialog_ok);
		Host.startRequested();
		// OK on the alarm dialog writes 0x02 to the watch and finishes the dialog.
		Ui.await("60 02", () -> watch.wrote(0x02));
		assertTrue(a.isFinishing());
	}
}
