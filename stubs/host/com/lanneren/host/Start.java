package com.lanneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host launcher: starts the app in Robolectric the way Android's launcher does. Robolectric
 * creates the Application named in the manifest; this class resolves the launcher activity from
 * a MAIN/LAUNCHER intent, starts it, follows each activity the app starts in turn and prints the
 * screen it ends on (activity, then each shown view's id and text). Unless -Dalert.server names
 * one, it starts the alert server replacement on this machine and points the app at it.
 */
public class Start {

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
				System.setProperty("alert.server", new AlertServer(0).start().url());
			}
			System.out.println("alert server: " + System.getProperty("alert.server"));
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = null;
			for (int step = 0; intent != null && step < 10; step++) {
				String name = intent.resolveActivity(pm).getClassName();
				System.out.println("start: " + name);
				try {
					Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
					activity = Robolectric.buildActivity(type, intent).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				ShadowLooper.idleMainLooper();
				// What the app asks of the system (permissions, other apps) is shown, not followed.
				while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.resolveActivity(pm) == null) {
					System.out.println("outside the app: " + intent);
				}
			}
			System.out.println("screen: " + activity.getClass().getName());
			print(activity.getWindow().getDecorView(), "  ");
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
