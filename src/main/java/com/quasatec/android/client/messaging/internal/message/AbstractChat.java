/*
 * Holds one conversation's items in arrival order and sends own items in that same order.
 * newMessage queues an unsent item, sendQueue and onComplete walk the list, and sending stops at
 * the first failure, so later items never overtake earlier ones. Each successful send marks the
 * item sent and reports a MessageSent status through MessageManager. Subclasses supply the packet
 * format and decide which incoming packets belong to the chat.
 */
package com.quasatec.android.client.messaging.internal.message;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.messaging.common.data.MessageSent;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.NetworkException;
import com.quasatec.android.client.messaging.internal.extension.receipt.ReceiptExtensionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A conversation of an account with one user: its messages and the queue of own messages not
 * yet sent. Not thread-safe.
 */
public abstract class AbstractChat {

	private final String account;
	private final String user;
	private boolean active;
	/**
	 * Protected so that subclasses can append incoming items; the list order is also the order in
	 * which own items are sent.
	 */
	protected final List<MessageItem> messages = new ArrayList<>();

	protected AbstractChat(String account, String user) {
		this.account = account;
		this.user = user;
	}

	public String getAccount() {
		return account;
	}

	/** The other user's bare JID. */
	public String getUser() {
		return user;
	}

	public boolean isActive() {
		return active;
	}

	public void openChat() {
		active = true;
	}

	public void closeChat() {
		active = false;
	}

	public Collection<MessageItem> getMessages() {
		// A read-only view, not a copy: later additions show through it.
		return Collections.unmodifiableList(messages);
	}

	/** Adds an own message, not yet sent. */
	public MessageItem newMessage(String id, String text) {
		MessageItem item = new MessageItem(id, text, false);
		messages.add(item);
		return item;
	}

	/** Sends the item now, after older ones still waiting; when that fails it waits for onComplete(). */
	public void sendQueue(MessageItem item) {
		// Walks the whole list, so the item goes out only after every older unsent own item.
		sendMessages();
	}

	/** The account is connected again: sends what waits. */
	public void onComplete() {
		sendMessages();
	}

	public void onDisconnect() {
		// Unsent items stay queued: onComplete() sends them after the next login.
	}

	/** Takes a packet of the account; returns whether this chat took it. */
	public abstract boolean onPacket(String bareAddress, Packet packet);

	/** The packet carrying an own message text to the user. */
	protected abstract Message createMessagePacket(String text);

	/** Sends the unsent own messages in order, stopping at the first failure. */
	private void sendMessages() {
		for (MessageItem item : messages) {
			// Example: with A sent and B and C unsent, a failure on B returns at once and C stays
			// queued behind it.
			if (!item.incoming && !item.sent && !send(item)) {
				return;
			}
		}
	}

	private boolean send(MessageItem item) {
		Message message = createMessagePacket(item.text);
		// The packet takes the item's id, and the MessageSent status below carries the same id,
		// which links both to this item.
		message.setPacketID(item.getPacketID());
		ReceiptExtensionManager.getInstance().updateOutgoingMessage(this, message, item);
		try {
			ConnectionManager.getInstance().sendPacket(account, message);
		} catch (NetworkException e) {
			CcsClient.getInstance().getMessageClient().onError(e);
			return false;
		}
		// Marked only after sendPacket has returned, so a failed item is tried again by the next
		// sendMessages.
		item.sent = true;
		// The status gets its own fresh UID and the local-part names of the account and the user.
		MessageSent status = new MessageSent(MessageManager.getInstance().generateUIDMessage(),
				StringUtils.parseName(account), StringUtils.parseName(user));
		status.setMessageStatusId(item.getPacketID());
		MessageManager.getInstance().onMessageStatusChanged(user, status);
		return true;
	}
}
