/*
 * Provides a lazily created singleton that preloads short sound clips into a SoundPool and plays
 * them by a public constant id, such as POP. The constructor loads each clip and maps the constant
 * to the sample id that SoundPool returns. playSound looks up that sample id and plays it once at
 * full volume.
 */
package com.quasatec.android.client.utils;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.R;

import java.util.HashMap;

/**
 * 全局响铃操作类
 *
 */
@SuppressLint("UseSparseArrays")
public class SoundEffects {
	private static SoundEffects INSTANCE = null;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	int priority = 1;
	int noLoop = 0;
	private int volume = 1;
	float normalPlaybackRate = 1.0f;


	public static SoundEffects getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SoundEffects();
		}
		return INSTANCE;
	}

	private SoundEffects() {
		// Allows up to 10 streams to play at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap  = new HashMap<Integer, Integer>();
		// load() returns a sample id right away but decodes in the background, so an early
		// playSound may play nothing.
		soundPoolMap.put(POP, soundPool.load(CcsClient.getInstance().getConfiguration().getContext(), R.raw.ringtone_pop, 1));

	}
	
	public void playSound(int soundId) {
		// Volume 1 on both channels, loop 0 to play once, and rate 1.0 for normal speed.
		soundPool.play(soundPoolMap.get(soundId), volume, volume, priority, noLoop, normalPlaybackRate);
	}

	public static final int POP = 1;
}
