/*
 * Robolectric tests for the alarm dialog. Setup puts the music stream at 3 and maps each asset
 * descriptor to a string built from its offset. The tests check that the dialog lifts the lock
 * screen, marks itself on in preferences and loops a ring. They then check that tapping OK or a
 * STOP_ALARM broadcast ends the sound, asks Background to stop and clears that flag.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lanneren.background.Alertdiaolg;
import com.lanneren.background.Background;
import com.lanneren.main.Mainscreen;
import com.lanneren.panicalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm dialog's sound, volume and stop. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDialogTest {

	private AudioManager audio;

	@Before
	public void sounds() {
		// debug_option is static and one test sets it to 4, so each test starts again from 0.
		Mainscreen.debug_option = 0;
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A user volume of 3 lets the tests see it raised to the maximum and later restored.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Ui.playableSounds();
		// An asset's descriptor is named by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	private static MediaPlayer media(Alertdiaolg a) throws Exception {
		return (MediaPlayer) Ui.field(a, "player");
	}

	/**
	 * Robolectric's shadow of the dialog's player, for reading its state and data source.
	 */
	private static ShadowMediaPlayer player(Alertdiaolg a) throws Exception {
		return Shadow.extract(media(a));
	}

	@Test
	public void alarmLoopsAtFullVolumeUntilStopped() throws Exception {
		ActivityController<Alertdiaolg> dialog = Robolectric.buildActivity(Alertdiaolg.class).setup();
		Alertdiaolg a = dialog.get();
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(Ui.field(a, "keyguardLock"));
		assertFalse(lock.isEnabled());
		assertTrue(Ui.prefs().getBoolean("Panic_Alarm_Dialog_On", false));
		ShadowMediaPlayer sound = player(a);
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		assertTrue(media(a).isLooping());
		assertEquals("sound/ring.mp3", ringOf(a));
		// Without the Default Volume preference, the music stream is driven to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		Ui.tap(a, R.id.main_dialog_ok);
		// END means the player was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		Intent stop = Ui.lastService();
		assertEquals(Background.class.getName(), stop.getComponent().getClassName());
		assertTrue(stop.getBooleanExtra("Stop_SOS_Sound", false));
		assertFalse(Ui.prefs().getBoolean("Panic_Alarm_Dialog_On", true));
		assertTrue(a.isFinishing());
		assertEquals("the user's volume comes back", 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The keyguard lock is checked only after destroy, where it must be enabled again.
		dialog.pause().stop().destroy();
		assertTrue("the lock screen comes back", lock.isEnabled());
	}

	@Test
	public void defaultVolumeAndSecondRingAndStopBroadcast() throws Exception {
		// Default Volume keeps the user's 3, and these settings together select the second ring.
		Ui.prefs().edit().putBoolean("Default Volume", true).putInt("SOS Alarm ID", 5).commit();
		Mainscreen.debug_option = 4;
		Alertdiaolg a = Robolectric.buildActivity(Alertdiaolg.class).setup().get();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("sound/ring2.mp3", ringOf(a));
		a.sendBroadcast(new Intent("com.lanneren.sos.watch.STOP_ALARM"));
		Ui.idle();
		assertTrue(a.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, player(a).getState());
		assertFalse(Ui.prefs().getBoolean("Panic_Alarm_Dialog_On", true));
	}

	/**
	 * Rebuilds the data source each known asset would have under setup's transform and compares;
	 * returns null when neither matches, so the assertion shows that no ring was found.
	 */
	private static String ringOf(Alertdiaolg a) throws Exception {
		for (String ring : new String[] {"sound/ring.mp3", "sound/ring2.mp3"})
			if (player(a).getDataSource().equals(DataSource.toDataSource("asset@" + a.getAssets().openFd(ring).getStartOffset())))
				return ring;
		return null;
	}
}
