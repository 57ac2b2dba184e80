/*
 * Notifies progress, establishment and end of a CallSession, and changes in hold state.
 */
package com.quasatec.android.client.call.listener;

import com.quasatec.android.client.call.CallSession;

public interface OnCallStateListener {

	public void onCallProgressing(CallSession call);

	public void onCallEstablished(CallSession call);

	public void onCallEnded(CallSession call);

	public void onHold(boolean hold);
}
