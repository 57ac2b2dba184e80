/*
 * Kinds of Message; MessageChatState returns CHAT_STATE, and MessageStatus returns MESSAGE_STATUS.
 */
package com.quasatec.android.client.messaging.common.data;

public enum MessageType {
	CHAT, MESSAGE_STATUS, CHAT_STATE, INCOMING_CALL,
}
