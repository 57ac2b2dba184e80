/*
 * Plain holder shared within the message package: AbstractChat reads text and incoming and sets
 * sent, while read changes only through markAsRead.
 */
package com.quasatec.android.client.messaging.internal.message;

/** One message of a chat: its packet id, text, direction and whether it was read or sent. */
public class MessageItem {

	private final String packetID;
	final String text;
	final boolean incoming;
	private boolean read;
	/**
	 * Package-private and mutable; AbstractChat sets it to true after a successful send.
	 */
	boolean sent;

	/** Own messages count as read; incoming ones start unread. */
	MessageItem(String packetID, String text, boolean incoming) {
		this.packetID = packetID;
		this.text = text;
		this.incoming = incoming;
		this.read = !incoming;
	}

	public String getPacketID() {
		return packetID;
	}

	public boolean isRead() {
		return read;
	}

	public void markAsRead() {
		read = true;
	}
}
