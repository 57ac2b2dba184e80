/*
 * Wraps the system AudioManager and the SDK's Ringer for call audio: startRing takes transient
 * focus on the ring stream and plays the default ringtone, stopRing and stopRingAndUnfocus end it,
 * and setAudioInCall and unsetAudioInCall switch the device into and out of communication mode.
 * Every focus request passes a null listener, and the abandonAudioFocus(null) calls release them.
 */
package com.quasatec.android.client.call;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.quasatec.android.client.utils.Ringer;

/**
 * Rings for incoming calls and routes in-call audio through the AudioManager.
 */
public class MediaManager {

    private final AudioManager audioManager;
    private final Ringer ringer;

    public MediaManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringer = new Ringer(context);
    }

    /**
     * Takes audio focus for the ring stream and rings with the default ringtone.
     */
    public void startRing() {
        // Transient gain asks other audio to pause for a short while; with a null listener no
        // focus-loss callback arrives.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        ringer.ring(Settings.System.DEFAULT_RINGTONE_URI.toString());
    }

    public void stopRing() {
        ringer.stopRing();
    }

    /**
     * stopRing alone keeps the focus; this also gives it back.
     */
    public void stopRingAndUnfocus() {
        stopRing();
        audioManager.abandonAudioFocus(null);
    }

    public void setAudioInCall() {
        // Communication mode is set before voice-call focus is requested.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Undoes setAudioInCall and also turns the speaker off and the microphone on, so the next call
     * starts from the default routing.
     */
    public void unsetAudioInCall() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.abandonAudioFocus(null);
    }

    public boolean doesUserWantBluetooth() {
        // Reads the current Bluetooth SCO state from AudioManager; no user choice is stored here.
        return audioManager.isBluetoothScoOn();
    }

    public void adjustStreamVolume(int stream, int direction, int flags) {
        audioManager.adjustStreamVolume(stream, direction, flags);
    }

    /**
     * Mutes the microphone for 1, unmutes it for 0.
     */
    public void toggleMute(int state) {
        // Only 1 mutes: 0, or any other value such as 2, unmutes.
        audioManager.setMicrophoneMute(state == 1);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }
}
