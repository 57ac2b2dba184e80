/*
 * Manager callback taking the ConnectionItem concerned; CcsClient calls it on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.connection;

import com.quasatec.android.client.messaging.internal.listener.BaseManagerInterface;

public interface OnAuthorizedListener extends BaseManagerInterface {

	void onAuthorized(ConnectionItem connection);
}
