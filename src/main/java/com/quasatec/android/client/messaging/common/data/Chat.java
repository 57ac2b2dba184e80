/*
 * Names a conversation by the other side's name, fixed at construction.
 */
package com.quasatec.android.client.messaging.common.data;

/** The conversation a message belongs to, named by the other user. */
public class Chat {

	private final String name;

	public Chat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
