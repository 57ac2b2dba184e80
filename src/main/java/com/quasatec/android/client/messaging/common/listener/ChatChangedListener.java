/*
 * Listener for a change in a user's availability on an account.
 */
package com.quasatec.android.client.messaging.common.listener;

public interface ChatChangedListener extends UIListener {

	void onChatChanged(String account, String user, boolean available);
}
