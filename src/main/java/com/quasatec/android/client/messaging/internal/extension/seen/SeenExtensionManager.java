/*
 * Outgoing notices are body-less chat messages with a Seen extension, sent through
 * ConnectionManager; a failed send goes to the message client's onError. Incoming messages on
 * account connections are checked for that extension. Each non-empty id in it becomes one
 * MessageSeen, passed to MessageManager under the sender's bare address. The instance registers
 * itself with CcsClient when the class loads.
 */
package com.quasatec.android.client.messaging.internal.extension.seen;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.messaging.common.data.MessageSeen;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.NetworkException;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;
import com.quasatec.android.client.messaging.internal.message.MessageManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Sends seen notices for read messages and turns incoming ones into MessageSeen statuses, one
 * per message id. Not thread-safe.
 */
public class SeenExtensionManager implements OnPacketListener {

	/**
	 * Declared before the static block, so that addManager gets the built instance.
	 */
	private static final SeenExtensionManager instance = new SeenExtensionManager();

	static {
		CcsClient.getInstance().addManager(instance);
	}

	public static SeenExtensionManager getInstance() {
		return instance;
	}

	private SeenExtensionManager() {
	}

	/** Sends one notice for ids, message ids joined with ";". */
	public void send(String account, String user, String ids) {
		Message message = new Message(user, Message.Type.chat);
		message.addExtension(new Seen(ids));
		try {
			ConnectionManager.getInstance().sendPacket(account, message);
		} catch (NetworkException e) {
			CcsClient.getInstance().getMessageClient().onError(e);
		}
	}

	@Override
	public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
		if (!(connection instanceof AccountItem) || bareAddress == null || !(packet instanceof Message)) {
			return;
		}
		Message message = (Message) packet;
		// Looked up by element name and namespace; the cast assumes that extension is a Seen, as
		// SeenProvider builds it.
		Seen seen = (Seen) message.getExtension(Seen.ELEMENT_NAME, Seen.NAMESPACE);
		if (seen == null || !seen.isValid() || message.getType() == Message.Type.error) {
			return;
		}
		// Example: "a;;b;" splits into a, an empty string and b (trailing empties are dropped), so
		// statuses go out for a and b only.
		for (String id : seen.getIds().split(Seen.SEPARATOR)) {
			if (!id.isEmpty()) {
				MessageManager.getInstance().onMessageStatusChanged(bareAddress, new MessageSeen(id,
						StringUtils.parseName(message.getFrom()), StringUtils.parseName(message.getTo())));
			}
		}
	}
}
