/*
 * Manager callback receiving the affected ConnectionItem, run by CcsClient on the UI thread.
 */
package com.quasatec.android.client.messaging.internal.connection;

import com.quasatec.android.client.messaging.internal.listener.BaseManagerInterface;

public interface OnDisconnectListener extends BaseManagerInterface {

	void onDisconnect(ConnectionItem connection);
}
