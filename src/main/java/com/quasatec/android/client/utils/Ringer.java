/*
 * Rings and vibrates for an incoming call according to the device ringer mode and vibrate setting.
 * The ringtone plays on a dedicated HandlerThread whose handler keeps re-posting one message until
 * a stop flag is set. Vibration runs on its own thread, which loops until it is interrupted. The
 * ring, stopRing and updateRingerMode methods synchronize on the Ringer, so starting and stopping
 * cannot interleave. The handler's own lock guards the ringtone and stop flag it shares with the
 * caller's thread.
 */
package com.quasatec.android.client.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

/**
 * This class is used to get phone ringer handled smoothly. Provides threading
 * to avoid ringing and stopRing not sync.
 */
public class Ringer {

	private static final String THIS_FILE = "Ringer";
	/**
	 * With PAUSE_LENGTH, each vibrator cycle starts a 1000 ms vibration and then sleeps 2000 ms,
	 * giving 1 s on and 1 s off.
	 */
	private static final int VIBRATE_LENGTH = 1000;
	private static final int PAUSE_LENGTH = 1000;

	/**
	 * Bound to ringerThread's looper, so its handleMessage runs on that thread and not on the
	 * caller's.
	 */
	private RingWorkerHandler ringerWorker;

	HandlerThread ringerThread;
	VibratorThread vibratorThread;

	Context context;
	Vibrator vibrator;
	Uri customRingtoneUri;

	public Ringer(Context aContext) {
		context = aContext;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		ringerThread = new HandlerThread("RingerThread");
		// The thread must be started before getLooper(), which waits until the thread's looper
		// exists.
		ringerThread.start();
		ringerWorker = new RingWorkerHandler(ringerThread.getLooper());
	}

	public void ring(String defaultRingtone) {
		Log.d(THIS_FILE, "==> ring() called...", Log.SDK);

		synchronized (this) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			Ringtone ringtone = getRingtone(defaultRingtone);
			// Stores the new ringtone and clears the stop flag before the mode checks; any
			// previously set ringtone is stopped first.
			ringerWorker.setRingtone(ringtone);
			int rm = am.getRingerMode();
			if (rm == AudioManager.RINGER_MODE_SILENT) {
				Log.d(THIS_FILE, "skipping ring and vibrate because profile is Silent", Log.SDK);
				return;
			}

			// Vibrate
			int vibrateSetting = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			Log.d(THIS_FILE, "v=" + vibrateSetting + " rm=" + rm, Log.SDK);
			// Starts vibration when the vibrate setting is on or the mode is vibrate; the null
			// check keeps a second vibrator thread from starting.
			if ((vibratorThread == null) && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || rm == AudioManager.RINGER_MODE_VIBRATE)) {
				vibratorThread = new VibratorThread();
				Log.d(THIS_FILE, "Starting vibrator...", Log.SDK);
				vibratorThread.start();
			}

			if ((vibratorThread == null) && rm == AudioManager.RINGER_MODE_NORMAL) {
				if (rm == AudioManager.RINGER_MODE_VIBRATE) {
					vibratorThread = new VibratorThread();
					Log.d(THIS_FILE, "Starting vibrator...", Log.SDK);
					vibratorThread.start();
				}
			}

			Log.d(THIS_FILE, "Stream Volume " + am.getStreamVolume(AudioManager.STREAM_RING), Log.SDK);
			// In vibrate mode or at zero ring volume, the method returns here, leaving any
			// vibrator thread that started above still running.
			if (rm == AudioManager.RINGER_MODE_VIBRATE || am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
				Log.d(THIS_FILE, "skipping ring because profile is Vibrate OR because volume is zero", Log.SDK);
				return;
			}

			if (ringtone == null) {
				Log.d(THIS_FILE, "No ringtone available - do not ring", Log.SDK);
				return;
			}

			ringerWorker.startRinging(am);
		}
	}

	public boolean isRinging() {
		// Reports ringing while the handler has not been told to stop and still holds a ringtone,
		// or while a vibrator thread exists.
		return !ringerWorker.isStopped() || vibratorThread != null;
	}

	public void stopRing() {
		synchronized (this) {
			Log.d(THIS_FILE, "==> stopRing() called...", Log.SDK);
			// Interrupts the vibrator and waits at most 250 ms for it to exit; the field is
			// cleared either way, so a later ring can start a new thread.
			stopVibrator();
			stopRinger();
		}
	}

	private void stopRinger() {
		// Only sets the flag; the handler stops the ringtone on its next tick, about 100 ms later
		// at most.
		ringerWorker.askStop();
	}

	private void stopVibrator() {
		if (vibratorThread != null) {
			vibratorThread.interrupt();
			try {
				vibratorThread.join(250);
			} catch (InterruptedException e) {
				/* ignore */ }
			vibratorThread = null;
		}
	}

	/**
	 * Re-applies the current ringer mode to a ring already in progress: silent stops everything,
	 * and otherwise the vibrator may start and the ring is either stopped or (re)started.
	 */
	public void updateRingerMode() {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		synchronized (this) {
			int rm = am.getRingerMode();
			if (rm == AudioManager.RINGER_MODE_SILENT) {
				stopRing();
				return;
			} else {
				// Vibrate
				int vibrateSetting = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
				if ((vibratorThread == null) && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || rm == AudioManager.RINGER_MODE_VIBRATE)) {
					vibratorThread = new VibratorThread();
					vibratorThread.start();
				}
			}
			if (rm == AudioManager.RINGER_MODE_VIBRATE || am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
				stopRinger();
			} else {
				// Does nothing if no ringtone is set.
				ringerWorker.startRinging(am);
			}
		}
	}

	private Ringtone getRingtone(String defaultRingtone) {
		// RingtoneManager may return null when the URI cannot be played; ring() checks for this
		// before starting.
		Uri ringtoneUri = Uri.parse(defaultRingtone);
		return RingtoneManager.getRingtone(context, ringtoneUri);
	}

	private class RingWorkerHandler extends Handler {

		public static final int PROGRESS_RING = 0;
		private Boolean askedStopped = false;
		private Ringtone ringtone = null;

		public RingWorkerHandler(Looper looper) {
			super(looper);
		}

		public void startRinging(AudioManager am) {
			if (ringtone != null) {
				Log.d(THIS_FILE, "Starting ring with " + ringtone.getTitle(context), Log.SDK);
				// The message carries PROGRESS_RING (0) as both what and arg1, and handleMessage
				// switches on arg1.
				Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
				msg.arg1 = 0;
				Log.d(THIS_FILE, "Starting ringer...", Log.SDK);
				am.setMode(AudioManager.MODE_NORMAL);
				ringerWorker.sendMessage(msg);
			}
		}

		public synchronized void setRingtone(Ringtone r) {
			// Stop previous ringtone
			if (this.ringtone != null) {
				this.ringtone.stop();
			}
			this.ringtone = r;
			this.askedStopped = false;
		}

		public synchronized void askStop() {
			this.askedStopped = true;
		}

		public synchronized boolean isStopped() {
			return (this.askedStopped || this.ringtone == null);
		}

		/**
		 * Keeps the ringtone playing, re-posting itself every 100 ms until a stop is asked.
		 */
		@Override
		public void handleMessage(Message msg) {
			// A null ringtone means the loop was stopped or never given a ringtone, so nothing is
			// re-posted.
			if (ringtone == null) {
				return;
			}
			switch (msg.arg1) {
				case PROGRESS_RING:
					synchronized (this) {
						// Stopping here and setting the ringtone to null ends the loop, and it
						// also makes isStopped() return true.
						if (askedStopped) {
							ringtone.stop();
							ringtone = null;
							return;
						}
					}

					// Plays only when the ringtone is idle, so each 100 ms tick restarts it after
					// it finishes without cutting it off while it is still playing.
					if (!ringtone.isPlaying()) {
						ringtone.play();
					}
					// Relaunch the same message.
					Message msgBis = ringerWorker.obtainMessage(PROGRESS_RING);
					msg.arg1 = 0;
					ringerWorker.sendMessageDelayed(msgBis, 100);
					break;
			}
		}

	}

	private class VibratorThread extends Thread {

		@Override
		public void run() {

			try {
				while (true) {
					vibrator.vibrate(VIBRATE_LENGTH);
					// Sleep throws InterruptedException when stopVibrator interrupts the thread,
					// which leaves the loop; the finally block then cancels any vibration still
					// running.
					sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
				}
			} catch (InterruptedException e) {
				Log.d(THIS_FILE, "Vibrator thread interrupt", Log.SDK);
			} finally {
				vibrator.cancel();
			}

			Log.d(THIS_FILE, "Vibrator thread exiting", Log.SDK);
		}
	}
}
