/*
 * Chat state notices go out as body-less chat messages carrying a ChatStateExtension, sent through
 * ConnectionManager.sendPacket, and a failed send is only logged. Incoming messages on account
 * connections are scanned for that extension. Each state found is passed to MessageManager with
 * the local names of the sender and the receiver. The instance registers itself with CcsClient
 * once, when the class is first loaded.
 */
package com.quasatec.android.client.messaging.internal.extension;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.NetworkException;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;
import com.quasatec.android.client.messaging.internal.message.MessageManager;
import com.quasatec.android.client.utils.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Manager for XEP-0085 Chat State Notifications: sends our state and reports the other user's.
 * Not thread-safe.
 */
public class ChatStateExtensionManager implements OnPacketListener {

	private static final String TAG = ChatStateExtensionManager.class.getSimpleName();

	/**
	 * This field must stay above the static block: initialisers run in text order, so if it were
	 * moved below the block, addManager would receive null.
	 */
	private static final ChatStateExtensionManager instance = new ChatStateExtensionManager();

	static {
		CcsClient.getInstance().addManager(instance);
	}

	public static ChatStateExtensionManager getInstance() {
		return instance;
	}

	private ChatStateExtensionManager() {
	}

	/** Sends the state in a message without a body. A send failure is only logged. */
	public void updateChatState(String account, String user, ChatState state) {
		Message message = new Message(user, Message.Type.chat);
		message.addExtension(new ChatStateExtension(state));
		try {
			ConnectionManager.getInstance().sendPacket(account, message);
		} catch (NetworkException e) {
			Log.e(TAG, e.toString(), Log.SDK);
		}
	}

	/** Composing while the typed text is not empty, active once it is. */
	public void onComposing(String account, String user, CharSequence text) {
		// Example: text "h" sends composing and "" sends active; a null text throws
		// NullPointerException.
		updateChatState(account, user, text.length() > 0 ? ChatState.composing : ChatState.active);
	}

	@Override
	public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
		// Skips packets from other connection kinds, packets without a sender address,
		// non-messages and error messages.
		if (!(connection instanceof AccountItem) || bareAddress == null || !(packet instanceof Message)
				|| ((Message) packet).getType() == Message.Type.error) {
			return;
		}
		for (PacketExtension extension : packet.getExtensions()) {
			if (extension instanceof ChatStateExtension) {
				// The extension's element name is the state name, so a composing element maps back
				// to ChatState.composing.
				ChatState state = ChatState.valueOf(extension.getElementName());
				// parseName keeps the part before @, so u1@host/res gives u1; every chat state
				// extension in the packet is reported, not only the first.
				MessageManager.getInstance().onMessageChatState(bareAddress, new MessageChatState(
						StringUtils.parseName(packet.getFrom()), StringUtils.parseName(packet.getTo()), state));
			}
		}
	}
}
