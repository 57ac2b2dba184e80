/*
 * Listener for errors reported as an ErrorType.
 */
package com.quasatec.android.client.messaging.common.listener;

import com.quasatec.android.client.ErrorType;

public interface ErrorListener extends UIListener {

	void onError(ErrorType errorType);
}
