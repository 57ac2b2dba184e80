/*
 * Plays raw audio resources one at a time through a single MediaPlayer held by a lazily created
 * singleton. playSound switches the audio mode to in-communication, replaces any current player
 * with a new prepared one, starts it, and turns the speakerphone off. stopSound stops and releases
 * the player and clears the field, so the next playSound starts fresh. Exceptions raised while
 * setting up playback are printed and then dropped.
 */
package com.quasatec.android.client.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.quasatec.android.client.CcsClient;

/**
 * 通话音量管理类
 *
 */
public class SoundManager {

	private static final String TAG = SoundManager.class.getSimpleName();

	private static final int MAX_VOLUME = 100;
	private float volume = (float) (1 - (Math.log(MAX_VOLUME - 35d) / Math.log(MAX_VOLUME)));

	private AudioManager audioManager;
	private MediaPlayer player;

	private static SoundManager instance;

	/**
	 * @return the shared sound manager
	 */
	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}

	private SoundManager() {
		audioManager = (AudioManager) CcsClient.getInstance().getConfiguration().getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public void playSound(int resId) {
		playSound(resId, false);
	}

	/**
	 * Plays a raw resource on the voice-call stream through the earpiece. The previous player, playing
	 * or finished, is stopped and released first.
	 */
	public void playSound(int resId, boolean looping) {
		try {
			AssetFileDescriptor afd = CcsClient.getInstance().getConfiguration().getContext().getResources()
					.openRawResourceFd(resId);
			if (afd == null) {
				return;
			}
			// Releases the old player before creating a new one, so only one sound plays at a
			// time.
			if (player != null) {
				stopSound();
			}

			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			int stream = AudioManager.STREAM_VOICE_CALL;

			int maxVolume = audioManager.getStreamMaxVolume(stream);

			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// MediaPlayer has already taken the descriptor in setDataSource, so it can be closed
			// before prepare.
			afd.close();
			// prepare() is synchronous, so it blocks the caller until the resource is ready.
			player.prepare();
			player.setLooping(looping);
			Log.d(TAG, "Play sound", Log.SDK);
			player.start();
			audioManager.setSpeakerphoneOn(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSound() {
		try {
		if (player != null) {
			// The player is stopped, reset and released in that order; setting it to null
			// afterward tells playSound that no player needs stopping.
			player.stop();
			player.reset();
			player.release();
			player = null;
			Log.d(TAG, "Stop Tone", Log.SDK);
		}
		} catch (Exception e ) {
			player.release();
			player = null;
		}
	}
}
