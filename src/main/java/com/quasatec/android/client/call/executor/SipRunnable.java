/*
 * Base for SIP tasks: subclasses put their work in doRun, and run() turns a SameThreadException
 * into a log line.
 */
package com.quasatec.android.client.call.executor;

import com.quasatec.android.client.utils.Log;

/**
 * SIP work for the SipServiceExecutor. A SameThreadException from doRun is logged and dropped.
 */
public abstract class SipRunnable implements Runnable {

    private static final String TAG = SipRunnable.class.getSimpleName();

    protected abstract void doRun() throws SameThreadException;

    @Override
    public void run() {
        try {
            doRun();
        } catch (SameThreadException e) {
            // The task just ends; nothing is retried and the executor sees no exception.
            Log.e(TAG, "Not done from same thread", Log.SDK);
        }
    }
}
