package com.lanneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanneren.panicalarm.R;
import com.lanneren.ulity.BluetoothLEService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Host launcher: starts the app in Robolectric the way Android's launcher does. Robolectric
 * creates the Application named in the manifest; this class resolves the launcher activity from
 * a MAIN/LAUNCHER intent, starts it, follows each activity and service the app starts, lets the
 * app run for STEPS steps of 100 ms of its own time (5 s, whatever the machine's speed; the watch's
 * battery is read within about 1.5 s) with the SOS watch stand-in in range and prints the screen it
 * ends on (activity, then each shown view's id and text). Unless -Dalert.server names one, it starts
 * the alert server replacement on this machine, serving the firmware files in target/firmware,
 * and points the app at it. With
 * -Dstart.paired=true the app starts as a registered app paired with the watch stand-in, as a
 * previous run would have left it; otherwise as a fresh install, with the watch in pair mode.
 */
public class Start {

	static final String WATCH = "AA:BB:CC:DD:EE:5A";
	static final int STEPS = 50;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			if (System.getProperty("alert.server") == null) {
				AlertServer server = new AlertServer(0).serveFirmware(new File("target/firmware").getAbsoluteFile()).start();
				System.setProperty("alert.server", server.url());
				System.setProperty("download.server", server.url() + "firmware-sos-watch/");
			}
			System.out.println("alert server: " + System.getProperty("alert.server"));
			Application app = RuntimeEnvironment.getApplication();
			if (Boolean.getBoolean("start.paired")) {
				app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
						.putBoolean("Already_Register", true).putString("Panic_Alarm_ID", WATCH).commit();
			}
			String stored = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getString("Panic_Alarm_ID", "---");
			SosWatch watch = new SosWatch(WATCH, WATCH.equals(stored) ? SosWatch.PRESENT : SosWatch.PAIR_MODE, "v1.03", 80);
			System.out.println("watch stand-in in range: " + WATCH);
			Host.bindable(BluetoothLEService.class);

			PackageManager pm = app.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
			Activity activity = null;
			for (int step = 0; intent != null || step < STEPS; step++) {
				if (intent != null) {
					String name = intent.resolveActivity(pm).getClassName();
					System.out.println("start: " + name);
					activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
				}
				Host.startRequested();
				watch.advertise();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				// What the app asks of the system (permissions, other apps) is shown, not followed.
				while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.resolveActivity(pm) == null) {
					System.out.println("outside the app: " + intent);
				}
			}
			System.out.println("screen: " + activity.getClass().getName());
			print(activity.getWindow().getDecorView(), "  ");
			Host.stopAll();
		}

		private static void print(View view, String indent) {
			if (!view.isShown()) {
				return;
			}
			if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
				String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
				System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + text);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}
	}
}
