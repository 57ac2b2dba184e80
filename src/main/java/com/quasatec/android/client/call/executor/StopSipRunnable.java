/*
 * Tears down the SIP stack as a SipRunnable step. The step detaches the client's executor, resets
 * its wake lock and calls sipStop. A false result from sipStop means that a call was still in
 * progress, and it is logged as an error.
 */
package com.quasatec.android.client.call.executor;

import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.utils.Log;

public class StopSipRunnable extends SipRunnable {

    private static final String TAG = StopSipRunnable.class.getSimpleName();
    private DefaultCallClient callClient;

    public StopSipRunnable(final DefaultCallClient callClient) {
        this.callClient = callClient;

    }

    @Override
    protected void doRun() throws SameThreadException {
        Log.d(TAG, "FinalizeDestroyRunnable", Log.SDK);
        callClient.setExecutor(null);
        callClient.resetSipWakeLock();
        if ( !callClient.sipStop() ) {
            Log.e(TAG, "Somebody has stopped the service while there is an ongoing call !!!", Log.SDK);
        }
        Log.i(TAG, "--- SIP SERVICE DESTROYED ---", Log.SDK);
    }
}
