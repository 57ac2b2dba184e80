/*
 * Queues each Runnable on a single daemon thread, so SIP tasks run strictly one after another in
 * submission order, and wraps each in acquire and reset of the client's SIP wake lock.
 */
package com.quasatec.android.client.call.executor;

import com.quasatec.android.client.call.DefaultCallClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs SIP work one at a time, in order, on one background thread, holding the client's SIP wake
 * lock while a task runs.
 */
public class SipServiceExecutor {

    private final DefaultCallClient callClient;
    /**
     * A single worker thread gives the ordering; tasks wait in the executor's queue without
     * holding the lock.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SipService");
            // A daemon thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        }
    });

    public SipServiceExecutor(DefaultCallClient callClient) {
        this.callClient = callClient;
    }

    public void execute(final Runnable task) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Taken on the worker just before the task and released in finally even when it
                // throws; since tasks never overlap and the lock is not reference counted, each
                // reset ends the hold.
                callClient.sipWakeLock.acquire();
                try {
                    task.run();
                } finally {
                    callClient.sipWakeLock.reset();
                }
            }
        });
    }
}
