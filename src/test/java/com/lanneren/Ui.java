package com.lanneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanneren.panicalarm.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: taps, the main looper, the app's preferences and its dialogs. */
final class Ui {

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	static void await(String what, java.util.function.BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The host's media player knows every sound as one second long. */
	static void playableSounds() {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The service start the app asked for last. */
	static Intent lastService() {
		Intent last = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			last = next;
		return last;
	}

	/** A private field of the app's object, read as the tests observe the app's state. */
	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into the latest dialog's edit box and taps its positive button. */
	static void answer(String value) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
