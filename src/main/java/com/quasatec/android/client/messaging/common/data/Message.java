/*
 * Base for messaging payloads: an id that may change, a fixed sender and recipient, and a
 * MessageType each subclass reports.
 */
package com.quasatec.android.client.messaging.common.data;

import android.os.Parcelable;

/** Base of everything the messaging module hands to the application. */
public abstract class Message implements Parcelable {

	/**
	 * Not final, unlike from and to, because setId may replace it after construction.
	 */
	private String id;
	private final String from;
	private final String to;

	public Message(String id, String from, String to) {
		this.id = id;
		this.from = from;
		this.to = to;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public abstract MessageType getMessageType();
}
