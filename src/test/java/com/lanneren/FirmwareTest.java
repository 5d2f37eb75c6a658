package com.lanneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanneren.background.Background;
import com.lanneren.background.DfuService;
import com.lanneren.background.Firmware;
import com.lanneren.background.NotificationActivity;
import com.lanneren.host.AlertServer;
import com.lanneren.host.Host;
import com.lanneren.host.SosWatch;
import com.lanneren.main.Setting;
import com.lanneren.panicalarm.R;
import com.lanneren.ulity.BluetoothLEService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The firmware update from Setting through the download server, the watch and DFU. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	static final String WATCH = "AA:BB:CC:DD:EE:5A";
	/**
	 * Static so the one server and its folder outlive each test instance; they are created only on
	 * the first setup.
	 */
	private static AlertServer downloads;
	private static File folder;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * DfuService start intents in the order they were seen; the update test reads the first.
	 */
	private final List<Intent> dfu = new ArrayList<Intent>();
	private DfuService dfuService;

	@Before
	public void downloadServerAndPairedWatch() throws Exception {
		if (downloads == null) {
			// The app reads the download address once, so one server serves every test here.
			folder = Files.createTempDirectory("firmware").toFile();
			downloads = new AlertServer(0).serveFirmware(folder).start();
			System.setProperty("download.server", downloads.url() + "firmware-sos-watch/");
		}
		// The served list puts v1.05 between older versions, and the tests expect the zip fetched
		// for it to be named v1.5.zip.
		Files.write(new File(folder, "firmware.ini").toPath(), "v1.02\nv1.05\nv1.04\n".getBytes());
		Files.write(new File(folder, "v1.5.zip").toPath(), firmwareZip());
		// Set again for every test, as the server jobs tests point the same property at their own
		// servers.
		System.setProperty("alert.server", downloads.url());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fresh install: nothing downloaded yet, no version read.
		stored("firmware.ini").delete();
		stored("v1.5.zip").delete();
		// Zeroed by reflection, because these static fields would otherwise keep a version read in
		// an earlier test.
		for (String version : new String[] {"ver_major", "ver_minor"}) {
			java.lang.reflect.Field field = Firmware.class.getDeclaredField(version);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
		// The watch reports v1.03, older than v1.05, so an update is due once firmware.ini is
		// present.
		Ui.prefs().edit().putBoolean("Already_Register", true).putString("Panic_Alarm_ID", WATCH).putString("Panic_Alarm_Firmware", "v1.03").commit();
		Host.bindable(BluetoothLEService.class);
	}

	@After
	public void stop() {
		Host.stopAll();
	}

	/**
	 * The root of external storage, where the app's downloads land.
	 */
	private File stored(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** A firmware package the DFU library opens: one word-aligned application image. */
	private static byte[] firmwareZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("application.bin"));
			zip.write(new byte[] {1, 2, 3, 4});
		}
		return bytes.toByteArray();
	}

	/** Runs the app's service starts as the host does; the DFU service's starts are also kept. */
	private void services() {
		// Takes started services until the queue is empty; starts of any other class are dropped.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
				dfu.add(intent);
				dfuService = Host.start(DfuService.class, intent);
			} else if (intent.getComponent().getClassName().equals(Background.class.getName()))
				Host.start(Background.class, intent);
		}
	}

	private String upToDate(Setting s) {
		// Cleared first so the dialog read next is the one this tap opened.
		ShadowDialog.reset();
		Ui.tap(s, R.id.setting_main_firmware_update);
		return Ui.text(Ui.dialog(), R.id.main_dialog_msg);
	}

	/** With firmware.ini stored, the update as far as the progress dialog. */
	private ProgressDialog updateStarted(Setting s) throws Exception {
		ShadowDialog.reset();
		Ui.tap(s, R.id.setting_main_firmware_update);
		// Polled because the download runs off the main thread; the stored zip must then match the
		// served one byte for byte.
		Ui.await("the zip and the progress dialog", () -> Ui.dialog() instanceof ProgressDialog);
		assertArrayEquals(Files.readAllBytes(new File(folder, "v1.5.zip").toPath()), Files.readAllBytes(stored("v1.5.zip").toPath()));
		ProgressDialog progress = (ProgressDialog) Ui.dialog();
		assertEquals("Please press any key on SOS Watch!", shadowOf(progress).getMessage().toString());
		assertEquals(1, Ui.prefs().getInt("Firmware_Update_Mode", 0));
		return progress;
	}

	/** Setting's thread that moves the progress dialog ends with it. */
	private static void awaitProgressPollEnd() {
		// Any live thread whose class name starts with Setting$ counts as the poll, so this waits
		// until none is left.
		Ui.await("the progress poll to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(Setting.class.getName() + "$")));
	}

	@Test
	public void updateDownloadsTheFirmwareAndStartsDfu() throws Exception {
		SosWatch watch = new SosWatch(WATCH, SosWatch.PRESENT, "v1.03", 80);
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		Host.start(Background.class, new Intent(app, Background.class).putExtra("Start_Background_Service", true));
		// On the first tap nothing is stored yet, so the screen says up to date while the check
		// fetches firmware.ini; only the second tap starts the update.
		assertEquals("a fresh install has no firmware.ini yet", s.getString(R.string.Setting_Page_Firmware_up_to_date), upToDate(s));
		Ui.await("firmware.ini", () -> stored("firmware.ini").isFile());
		ProgressDialog progress = updateStarted(s);

		LocalBroadcastManager dfuBroadcasts = LocalBroadcastManager.getInstance(app);
		List<Intent> library = new ArrayList<Intent>();
		IntentFilter reports = new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		reports.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		dfuBroadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				library.add(intent);
			}
		}, reports);
		// Each round drains started services and lets the watch advertise, until a DFU start has
		// been seen.
		Ui.await("the watch in update mode and DFU", () -> {
			services();
			watch.advertise();
			return !dfu.isEmpty();
		});
		assertTrue(watch.wrote(0x04));
		Intent start = dfu.get(0);
		assertEquals(WATCH, start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		// DFU gets the stored zip's absolute path, not the server address.
		assertEquals(stored("v1.5.zip").getAbsolutePath(), start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
		assertEquals("application/zip", start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE"));

		// The library connects to the watch stand-in, which offers no DFU service: it disconnects and reports that.
		Ui.await("the library's error report", () -> !library.isEmpty() && library.get(library.size() - 1).getAction().endsWith("BROADCAST_ERROR"));
		// Only the first and last reports are checked: progress first, then an error.
		assertEquals("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS", library.get(0).getAction());
		assertEquals(Background.DFU_PROGRESS_DISCONNECTING, library.get(0).getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0));
		assertEquals("DFU service not found", 0x1006, library.get(library.size() - 1).getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0));
		// An error from the library leaves the progress dialog open.
		assertTrue("the app waits on", progress.isShowing());
		Notification foreground = shadowOf(dfuService).getLastForegroundNotification();
		// The DFU service's foreground notification opens NotificationActivity.
		assertEquals(NotificationActivity.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

		// From here the test sends the library's broadcasts itself: progress 42 moves the bar, and
		// COMPLETED closes the dialog, shows the toast and sets the mode back to 0.
		dfuBroadcasts.sendBroadcast(new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS").putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 42));
		Ui.await("the progress", () -> progress.getProgress() == 42);
		dfuBroadcasts.sendBroadcast(new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS").putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", Background.DFU_PROGRESS_COMPLETED));
		Ui.await("the success toast", () -> "Firmware udpate success!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertEquals(0, Ui.prefs().getInt("Firmware_Update_Mode", -1));
		// Waited for so Setting's poll thread does not run into the next test.
		awaitProgressPollEnd();

		assertTrue("the DFU notification's activity closes itself", Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
	}

	@Test
	public void aWatchOnTheNewestFirmwareIsUpToDate() throws Exception {
		Ui.prefs().edit().putString("Panic_Alarm_Firmware", "v1.05").commit();
		// The storage root may not exist yet in a fresh sandbox.
		stored("firmware.ini").getParentFile().mkdirs();
		Files.write(stored("firmware.ini").toPath(), "v1.05\n".getBytes());
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals(s.getString(R.string.Setting_Page_Firmware_up_to_date), upToDate(s));

		// A trailing empty line, on the server too, as the app downloads the file on each check.
		Files.write(new File(folder, "firmware.ini").toPath(), "v1.05\n\n".getBytes());
		Files.write(stored("firmware.ini").toPath(), "v1.05\n\n".getBytes());
		// A trailing blank line must not change the up-to-date answer.
		assertEquals(s.getString(R.string.Setting_Page_Firmware_up_to_date), upToDate(s));
	}

	@Test
	public void cancelStopsTheUpdate() throws Exception {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		// Background is started without extras; the stored list lets the first tap start the
		// update.
		Host.start(Background.class, new Intent(app, Background.class));
		stored("firmware.ini").getParentFile().mkdirs();
		Files.write(stored("firmware.ini").toPath(), "v1.05\n".getBytes());
		ProgressDialog progress = updateStarted(s);
		// Cancel closes the dialog and resets the update mode to 0.
		progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		assertFalse(progress.isShowing());
		assertEquals(0, Ui.prefs().getInt("Firmware_Update_Mode", -1));
		awaitProgressPollEnd();
	}
}
