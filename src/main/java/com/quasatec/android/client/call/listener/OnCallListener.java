/*
 * Reports whether starting a call succeeded or failed with an ErrorType.
 */
package com.quasatec.android.client.call.listener;

import com.quasatec.android.client.ErrorType;

public interface OnCallListener {

	public void onCallStarted();

	public void onCallFailed(ErrorType error);
}
