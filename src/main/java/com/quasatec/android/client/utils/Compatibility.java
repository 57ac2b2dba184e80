/*
 * Small helpers for choosing the in-call audio stream and checking the running Android API level.
 */
package com.quasatec.android.client.utils;

import android.media.AudioManager;
import android.os.Build;

public class Compatibility {

    /**
     * AudioManager.STREAM_BLUETOOTH_SCO, hidden in the SDK.
     */
    private static final int STREAM_BLUETOOTH_SCO = 6;

    public static int getInCallStream(boolean bluetooth) {
        return bluetooth ? STREAM_BLUETOOTH_SCO : AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Example: isCompatible(23) is true on API 23 and above.
     */
    public static boolean isCompatible(int api) {
        return Build.VERSION.SDK_INT >= api;
    }
}
