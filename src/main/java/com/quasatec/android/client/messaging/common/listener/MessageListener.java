/*
 * Listener for the three kinds of incoming message events, one method each.
 */
package com.quasatec.android.client.messaging.common.listener;

import com.quasatec.android.client.messaging.common.data.Chat;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageStatus;

/** Incoming chat messages, message statuses and chat states. */
public interface MessageListener extends UIListener {

	void onReceiveMessage(Chat chat, MessageChat message);

	/**
	 * Reports a status for a message in the chat; the status names the message it concerns.
	 */
	void onReceiveMessageStatus(Chat chat, MessageStatus status);

	/**
	 * Reports a chat state change from the chat's other side.
	 */
	void onReceiveMessageChatState(Chat chat, MessageChatState state);
}
