/*
 * No-argument manager callback; it runs on the UI thread each tick, so any work done in it holds
 * up other UI-thread tasks.
 */
package com.quasatec.android.client.messaging.internal.connection;

import com.quasatec.android.client.messaging.internal.listener.BaseManagerInterface;

/** Called by CcsClient's timer, about once a second. */
public interface OnTimerListener extends BaseManagerInterface {

	void onTimer();
}
