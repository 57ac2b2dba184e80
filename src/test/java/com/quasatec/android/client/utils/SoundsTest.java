/*
 * Robolectric tests of the app's audio: a sound effect played through a SoundPool, tones played
 * one at a time by SoundManager, and MediaManager's ringing in normal, vibrate and silent ringer
 * modes. setUp starts TestService only when CcsClient has no instance yet. It also makes every
 * shadowed MediaPlayer report a short clip and collects each new player's shadow in creation
 * order, so a test can index players by the order its tones started. The ringing tests set the
 * ringer mode before ringing starts and then poll with TestSupport.waitFor, since tones and
 * vibration begin after the call returns.
 */
package com.quasatec.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.R;
import com.quasatec.android.client.TestService;
import com.quasatec.android.client.TestSupport;
import com.quasatec.android.client.call.MediaManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		if (CcsClient.getInstance() == null) {
			Robolectric.buildService(TestService.class).create().startCommand(0, 1);
		}
		// Every data source becomes a 1000 ms clip with no preparation delay, so a tone completes
		// once the clock moves past 1000 ms (the 1100 ms sleep below).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// JUnit makes a new test instance for each test, so the list starts empty and index 0 is
		// the first player created in that test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void popPlaysItsResource() {
		SoundEffects.getInstance().playSound(SoundEffects.POP);
		// soundPool is a private field of SoundEffects and is read by reflection, so renaming it
		// breaks this test at run time.
		SoundPool pool = ReflectionHelpers.getField(SoundEffects.getInstance(), "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ringtone_pop));
	}

	@Test
	public void secondToneStopsFirstAndStopReleases() {
		// A tone that played to its end is released too when the next one starts.
		SoundManager.getInstance().playSound(R.raw.ringtone_pop);
		// SystemClock.sleep advances Robolectric's paused clock past the 1000 ms duration; idling
		// the main looper then delivers the completion, so player 0 reaches PLAYBACK_COMPLETED.
		SystemClock.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.PLAYBACK_COMPLETED, players.get(0).getState());
		// Starting the next tone must release the finished player, which moves its shadow to END.
		SoundManager.getInstance().playSound(R.raw.rbt, true);
		assertEquals(State.END, players.get(0).getState());
		SoundManager.getInstance().playSound(R.raw.callsetup_single_tone, true);
		// Three players for three tones shows that each playSound creates a new MediaPlayer
		// instead of reusing the previous one.
		assertEquals(3, players.size());
		assertEquals(State.END, players.get(1).getState());
		assertEquals(State.STARTED, players.get(2).getState());
		SoundManager.getInstance().stopSound();
		assertEquals(State.END, players.get(2).getState());
	}

	/**
	 * Sets the ringer mode and a ring volume of 5 on the shared AudioManager before startRing
	 * runs, then returns the MediaManager so the test can stop it.
	 */
	private MediaManager ringAt(int ringerMode) {
		Application app = RuntimeEnvironment.getApplication();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(ringerMode);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		MediaManager media = new MediaManager(app);
		media.startRing();
		return media;
	}

	private Ringer ringer(MediaManager media) {
		return ReflectionHelpers.getField(media, "ringer");
	}

	private Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Gives a ring 300 ms of real time to start a tone, then fails if any player is playing; it
	 * also passes when no player was ever created.
	 */
	private void assertNoTone() throws InterruptedException {
		Thread.sleep(300);
		for (ShadowMediaPlayer player : players) {
			assertFalse(player.getState() == State.STARTED);
		}
	}

	@Test
	public void ringsInNormalModeUntilStopped() throws Exception {
		MediaManager media = ringAt(AudioManager.RINGER_MODE_NORMAL);
		// Exactly one player must exist and be playing: the ring tone.
		TestSupport.waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		assertTrue(ringer(media).isRinging());
		assertFalse(shadowOf(vibrator()).isVibrating());
		media.stopRing();
		assertFalse(ringer(media).isRinging());
		// The tone loop polls every 100 ms of the paused clock.
		SystemClock.sleep(100);
		// Stopping takes effect only when the loop next wakes, so the test waits for the player to
		// leave STARTED instead of asserting at once.
		TestSupport.waitFor(() -> players.get(0).getState() != State.STARTED);
	}

	@Test
	public void onlyVibratesInVibrateMode() throws Exception {
		MediaManager media = ringAt(AudioManager.RINGER_MODE_VIBRATE);
		// In vibrate mode only the vibrator is waited for; assertNoTone then checks that no tone
		// plays alongside it.
		TestSupport.waitFor(() -> shadowOf(vibrator()).isVibrating());
		assertTrue(ringer(media).isRinging());
		assertNoTone();
		media.stopRing();
		assertFalse(ringer(media).isRinging());
		assertTrue(shadowOf(vibrator()).isCancelled());
	}

	@Test
	public void silentModeNeitherRingsNorVibrates() throws Exception {
		ringAt(AudioManager.RINGER_MODE_SILENT);
		assertNoTone();
		assertFalse(shadowOf(vibrator()).isVibrating());
	}
}
