/*
 * Wraps one partial wake lock that SipServiceExecutor takes around each SIP task.
 */
package com.quasatec.android.client.call;

import android.os.PowerManager;

/**
 * The partial wake lock held while SIP work runs. Not reference counted: reset() releases it
 * however often it was acquired.
 */
public class SipWakeLock {

    private final PowerManager.WakeLock wakeLock;

    public SipWakeLock(PowerManager powerManager) {
        // A partial lock keeps the CPU running while the screen may go off; the tag names it in
        // the system's wake lock listings.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quasatec.android.client:SipWakeLock");
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void reset() {
        wakeLock.release();
    }
}
