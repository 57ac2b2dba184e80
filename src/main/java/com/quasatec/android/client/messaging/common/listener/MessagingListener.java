/*
 * Listener joining the message, error and missed-call callbacks that MessageListener,
 * ErrorListener and MissedCallListener split up.
 */
package com.quasatec.android.client.messaging.common.listener;

import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.messaging.common.data.Chat;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageStatus;
import com.quasatec.android.client.messaging.common.data.MissedCall;

/** Everything the messaging module reports, in one listener. */
public interface MessagingListener extends UIListener {

	void onReceiveMessage(Chat chat, MessageChat message);

	void onReceiveMessageStatus(Chat chat, MessageStatus status);

	void onReceiveMessageChatState(Chat chat, MessageChatState state);

	/**
	 * Same callback as ErrorListener.onError.
	 */
	void onError(ErrorType errorType);

	/**
	 * Same callback as MissedCallListener.onMissedCall.
	 */
	void onMissedCall(MissedCall missedCall);
}
