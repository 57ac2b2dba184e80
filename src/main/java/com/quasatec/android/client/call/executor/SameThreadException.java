/*
 * Checked exception for SIP work run off the SIP executor's thread.
 */
package com.quasatec.android.client.call.executor;

/**
 * Thrown by SIP work that must run on the SIP executor's thread.
 */
public class SameThreadException extends Exception {

    public SameThreadException() {
        super("Should be launched from a single worker thread");
    }
}
