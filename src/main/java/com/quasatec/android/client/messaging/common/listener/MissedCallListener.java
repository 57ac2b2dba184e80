/*
 * Listener for missed calls.
 */
package com.quasatec.android.client.messaging.common.listener;

import com.quasatec.android.client.messaging.common.data.MissedCall;

public interface MissedCallListener extends UIListener {

	void onMissedCall(MissedCall missedCall);
}
