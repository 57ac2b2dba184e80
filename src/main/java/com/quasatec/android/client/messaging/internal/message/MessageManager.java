/*
 * MessageManager is a singleton that registers itself with the client when the class loads, keeps
 * at most one chat per account and user in a two-level map, and routes connection events to those
 * chats. A packet arriving through onPacket is first offered to the account's existing chats, and
 * an unclaimed plain message with a body opens a new RegularChat. Incoming chat messages, statuses
 * and chat states are wrapped in a Chat named after the partner and handed to listeners on the UI
 * thread. Authorization and disconnect events are passed on to each chat of the affected account.
 * setVisibleChat marks a chat's unread messages as read and reports their packet ids in a single
 * seen notice.
 */
package com.quasatec.android.client.messaging.internal.message;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.messaging.common.data.Chat;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageStatus;
import com.quasatec.android.client.messaging.common.listener.ChatChangedListener;
import com.quasatec.android.client.messaging.common.listener.MessageListener;
import com.quasatec.android.client.messaging.common.listener.MessagingListener;
import com.quasatec.android.client.messaging.internal.account.AccountItem;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionItem;
import com.quasatec.android.client.messaging.internal.connection.ConnectionThread;
import com.quasatec.android.client.messaging.internal.connection.OnAuthorizedListener;
import com.quasatec.android.client.messaging.internal.connection.OnDisconnectListener;
import com.quasatec.android.client.messaging.internal.extension.push.Push;
import com.quasatec.android.client.messaging.internal.extension.seen.SeenExtensionManager;
import com.quasatec.android.client.messaging.internal.extension.undelivered.Undelivered;
import com.quasatec.android.client.messaging.internal.listener.OnLoadListener;
import com.quasatec.android.client.messaging.internal.listener.OnPacketListener;
import com.quasatec.android.client.utils.Log;
import com.quasatec.android.client.utils.NestedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.MUCUser;

public class MessageManager implements OnLoadListener, OnPacketListener,
		OnDisconnectListener, OnAuthorizedListener {
	private static final String TAG = MessageManager.class.getSimpleName();
	private static final MessageManager instance;
	static {
		// Created and registered during class initialization, so the instance already exists and
		// is known to CcsClient before the first getInstance call returns.
		instance = new MessageManager();
		CcsClient.getInstance().addManager(instance);
	}
	/**
	 * Random per-process prefix that generateUIDMessage joins with the counter, so ids from
	 * different runs are unlikely to collide.
	 */
	private String prefix = StringUtils.randomString(10) + "-";
	private String currentUID = "";
	/**
	 * Incremented before use, so the first generated id ends in 1.
	 */
	private long id = 0;

	/**
	 * Chats are keyed first by account and then by user, which lets the account-wide loops below
	 * visit only that account's chats.
	 */
	final private NestedMap<AbstractChat> chats = new NestedMap<>();
	/**
	 * Compared by reference in isVisibleChat, so only the exact chat object set here counts as
	 * visible.
	 */
	private AbstractChat visibleChat;

	public static MessageManager getInstance() {
		return instance;
	}

	private MessageManager() {

	}

	@Override
	public void onLoad() {
		Log.d(TAG, CcsClient.COMMON_LOG_PREFIX + " onLoad", Log.SDK);
	}

	@Override
	public void onAuthorized(ConnectionItem connection) {
		Log.d(TAG, CcsClient.COMMON_LOG_PREFIX + " onAuthorized", Log.SDK);
		// Runs onComplete on each chat of the account that has just been authorized.
		AccountItem accountItem = (AccountItem) connection;
		for (AbstractChat chat : chats.getNested(accountItem.getAccount())
				.values()) {
			chat.onComplete();
		}
	}

	/**
	 * Creates the chat if needed, builds the message with the caller's id and passes it to the
	 * chat's send queue.
	 */
	public void sendMessage(String account, String user, String id,
			String message) {
		AbstractChat chat = getChat(account, user);
		if (chat == null)
			chat = createChat(account, user);
		MessageItem messageItem = chat.newMessage(id, message);
		chat.sendQueue(messageItem);
	}

	public AbstractChat getChat(String account, String user) {
		return chats.get(account, user);
	}

	public AbstractChat getOrCreateChat(String account, String user) {
		AbstractChat chat = getChat(account, user);
		if (chat == null)
			chat = createChat(account, user);
		return chat;
	}

	/**
	 * New chats are always RegularChat instances, which the casts in the onMessage methods rely
	 * on.
	 */
	private AbstractChat createChat(String account, String user) {
		final AbstractChat chat = new RegularChat(account, user);
		addChat(chat);
		return chat;
	}

	private void addChat(AbstractChat chat) {
		// Only one chat may exist per account and user; callers check getChat before calling
		// createChat, so reaching this throw means that check was skipped.
		if (getChat(chat.getAccount(), chat.getUser()) != null)
			throw new IllegalStateException();
		chats.put(chat.getAccount(), chat.getUser(), chat);
		Log.d(TAG, CcsClient.CHAT_LOG_PREFIX + " [put] " + chat.getUser(), Log.SDK);
	}

	public void openChat(String account, String user) {
		final AbstractChat chat = getOrCreateChat(account, user);
		chat.openChat();
		Log.d(TAG, CcsClient.CHAT_LOG_PREFIX + " [open] " + user, Log.SDK);
	}

	/**
	 * Does nothing if no chat exists. With remove false the chat is closed but stays in the map,
	 * so a later getChat still finds it.
	 */
	public void closeChat(String account, String user, boolean remove) {
		final AbstractChat chat = getChat(account, user);
		if (chat == null)
			return;
		chat.closeChat();
		if (remove)
			removeChat(chat);
		Log.d(TAG, CcsClient.CHAT_LOG_PREFIX + " [close] " + chat.getUser(), Log.SDK);
	}

	private void removeChat(AbstractChat chat) {
		chats.remove(chat.getAccount(), chat.getUser());
		Log.d(TAG, CcsClient.CHAT_LOG_PREFIX + " [remove] " + chat.getUser(), Log.SDK);
	}

	public boolean hasActiveChat(String account, String user) {
		final AbstractChat chat = getChat(account, user);
		if (chat == null)
			return false;
		return chat.isActive();
	}

	/**
	 * Returns a read-only snapshot; chats that become active or inactive later are not reflected
	 * in it.
	 */
	public Collection<AbstractChat> getActiveChats() {
		final Collection<AbstractChat> result = new ArrayList<>();
		for (AbstractChat chat : chats.values())
			if (chat.isActive())
				result.add(chat);
		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Returns null when the account has no connection thread, no XMPP connection, or no
	 * last-activity reply; otherwise returns the idle time from the reply. Errors from the query
	 * are thrown to the caller.
	 */
	public Long lastSeen(String account, String user) throws XMPPException {
		AccountItem accountItem = AccountManager.getInstance()
				.getAccount(account);
		ConnectionThread connectionThread = accountItem.getConnectionThread();
		if (connectionThread == null)
			return null;
		XMPPConnection xmppConnection = connectionThread.getXMPPConnection();
		if (xmppConnection == null)
			return null;
		LastActivity lastActivity = LastActivityManager.getLastActivity(
				xmppConnection, user);
		if (lastActivity != null)
			return lastActivity.getIdleTime();
		return null;
	}

	public void removeVisibleChat() {
		visibleChat = null;
	}

	public boolean isVisibleChat(AbstractChat chat) {
		return visibleChat == chat;
	}

	/**
	 * A newly created chat has no messages, so it only becomes visible. For an existing
	 * RegularChat, each unread message is marked read and its packet id is collected: ids p1 and
	 * p2 give "p1;p2".
	 */
	public void setVisibleChat(String account, String user) {
		AbstractChat chat = getChat(account, user);
		if (chat == null)
			chat = createChat(account, user);
		else if (chat instanceof RegularChat) {
			final ArrayList<MessageItem> markedMessages = new ArrayList<>();
			final StringBuilder packetsID = new StringBuilder();
			boolean first = true;
			for (final MessageItem messageItem : chat.getMessages()) {
				if (!messageItem.isRead()) {
					messageItem.markAsRead();
					markedMessages.add(messageItem);
					if (!first)
						packetsID.append(";");
					packetsID.append(messageItem.getPacketID());
					first = false;
				}
			}
			// The seen notice is sent only when at least one message was unread.
			if (!packetsID.toString().equals("")) {
				SeenExtensionManager.getInstance().send(chat.getAccount(),
						chat.getUser(), packetsID.toString());
			}
		}
		visibleChat = chat;
	}

	/**
	 * Uses the client's current account, creating the chat if needed. The displayed name is the
	 * local part of the user's address after the partner id is stripped. MessageListener instances
	 * are called before MessagingListener instances, on the UI thread.
	 */
	public void onMessageChat(final String user,
			final MessageChat message) {
		final RegularChat chat = (RegularChat) getOrCreateChat(AccountManager.getInstance()
				.getAccount(), user);
		final String name = StringUtils.parseName(CcsClient.getInstance()
				.ignorePartnerIdFrom(chat.getUser()));
		final Chat conversation = new Chat(name);
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : CcsClient.getInstance()
						.getListeners(MessageListener.class))
					listener.onReceiveMessage(conversation, message);
				for (MessagingListener listener : CcsClient.getInstance()
						.getListeners(MessagingListener.class))
					listener.onReceiveMessage(conversation, message);
			}
		});
	}

	/**
	 * Same flow as onMessageChat, but delivers a message status update.
	 */
	public void onMessageStatusChanged(final String user,
			final MessageStatus message) {
		final RegularChat chat = (RegularChat) getOrCreateChat(AccountManager.getInstance()
				.getAccount(), user);
		final String name = StringUtils.parseName(CcsClient.getInstance()
				.ignorePartnerIdFrom(chat.getUser()));
		final Chat conversation = new Chat(name);
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : CcsClient.getInstance()
						.getListeners(MessageListener.class))
					listener.onReceiveMessageStatus(conversation, message);
				for (MessagingListener listener : CcsClient.getInstance()
						.getListeners(MessagingListener.class))
					listener.onReceiveMessageStatus(conversation, message);
			}
		});
	}

	/**
	 * Same flow as onMessageChat, but delivers a chat-state change such as typing.
	 */
	public void onMessageChatState(final String user,
			final MessageChatState message) {
		final RegularChat chat = (RegularChat) getOrCreateChat(AccountManager.getInstance()
				.getAccount(), user);
		final String name = StringUtils.parseName(CcsClient.getInstance()
				.ignorePartnerIdFrom(chat.getUser()));
		final Chat conversation = new Chat(name);
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : CcsClient.getInstance()
						.getListeners(MessageListener.class))
					listener.onReceiveMessageChatState(conversation, message);
				for (MessagingListener listener : CcsClient.getInstance()
						.getListeners(MessagingListener.class))
					listener.onReceiveMessageChatState(conversation, message);
			}
		});
	}

	/**
	 * Posts the availability change to ChatChangedListener instances on the UI thread.
	 */
	public void onChatChanged(final String account, final String user,
			final boolean available) {
		CcsClient.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ChatChangedListener listener : CcsClient.getInstance()
						.getListeners(ChatChangedListener.class))
					listener.onChatChanged(account, user, available);
			}
		});
	}

	@Override
	public void onPacket(ConnectionItem connection, String bareAddress,
						 Packet packet) {
		// Only account connections carry chats; packets from any other connection, or packets
		// without a sender address, are ignored.
		if (!(connection instanceof AccountItem)) {
			return;
		}

		final String account = ((AccountItem)connection).getAccount();
		if (bareAddress == null) {
			return;
		}

		boolean processed = false;
		// Offers the packet to each of the account's chats and stops at the first one that accepts
		// it.
		for (AbstractChat chat : chats.getNested(account).values()) {
			if (chat.onPacket(bareAddress, packet)) {
				processed = true;
				break;
			}
		}

		final AbstractChat currentChat = getChat(account, bareAddress);

		// If a chat already exists for the sender, the only extra work is turning a Presence into
		// an availability event. If another chat has already handled the packet, nothing more is
		// done.
		if (currentChat != null) {
			if (packet instanceof Presence)
				onChatChanged(account, bareAddress, ((Presence) packet).isAvailable());
		} else if (processed) {
		} else if (packet instanceof Message) {
			final Message message = (Message) packet;
			final String text = message.getBody();
			// A message without a body, such as a bare chat-state notice, does not open a chat.
			if (text == null) {
				return;
			}
			// Group, push and undelivered messages don't open a regular chat
			for (PacketExtension extension : message.getExtensions()) {
				if (extension instanceof MUCUser) {
					return;
				} else if (extension instanceof Push) {
					return;
				} else if (extension instanceof Undelivered) {
					return;
				}
			}

			// Error replies never open a new chat.
			if (message.getType() == Message.Type.error) {
				return;
			}

			final AbstractChat chat = createChat(account, bareAddress);
			// The new chat did not exist during the loop above, so the packet is handed to it
			// explicitly.
			chat.onPacket(bareAddress, packet);
		}
	}

	@Override
	public void onDisconnect(ConnectionItem connection) {
		if (!(connection instanceof AccountItem)) {
			return;
		}
		String account = ((AccountItem) connection).getAccount();
		// Notifies each chat of the disconnected account.
		for (AbstractChat chat : chats.getNested(account).values()) {
			chat.onDisconnect();
		}
		Log.d(TAG, CcsClient.COMMON_LOG_PREFIX + " onDisconnect", Log.SDK);
	}

	/**
	 * Builds prefix plus counter and keeps it in currentUID: the first call returns the prefix
	 * followed by 1, the second by 2.
	 */
	public String generateUIDMessage() {
		id++;
		currentUID = prefix + Long.toString(id);
		return currentUID;
	}
}
