/*
 * Base for status messages: getMessageType returns MESSAGE_STATUS, subclasses pick one of the four
 * codes through getStatus, and a status id is kept apart from the id given to the constructor.
 */
package com.quasatec.android.client.messaging.common.data;

public abstract class MessageStatus extends Message {

	public static final int SENT = 1;
	public static final int DELIVERED = 2;
	public static final int SEEN = 3;
	public static final int FAILURE = 4;

	private String messageId;

	public MessageStatus(String id, String from, String to) {
		super(id, from, to);
	}

	@Override
	public MessageType getMessageType() {
		return MessageType.MESSAGE_STATUS;
	}

	public abstract int getStatus();

	public String getMessageStatusId() {
		return messageId;
	}

	public void setMessageStatusId(String id) {
		this.messageId = id;
	}

}
