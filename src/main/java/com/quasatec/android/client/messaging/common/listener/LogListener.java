/*
 * Listener for log lines carrying a level, a severity and the text.
 */
package com.quasatec.android.client.messaging.common.listener;

/** Receives the SDK's log lines; level is an android.util.Log level. */
public interface LogListener extends UIListener {

	void onLog(int level, int severity, String text);
}
