/*
 * Tests messaging against a real prosody server. One client is started for the whole class, and a
 * plain Smack connection acts as the peer. The app side is observed through Recorder listeners,
 * which log lines headed by their listener type; the peer side is observed through the packets
 * collected in peerGot. Each test sends from one side, then polls with expect or peerGets until
 * the other side has the matching line or packet. Before every test, setUp reconnects the client
 * and clears both records.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.quasatec.android.client.messaging.common.data.Chat;
import com.quasatec.android.client.messaging.common.data.LogType;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageFailure;
import com.quasatec.android.client.messaging.common.data.MessageSeen;
import com.quasatec.android.client.messaging.common.data.MessageStatus;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.common.listener.ChatChangedListener;
import com.quasatec.android.client.messaging.common.listener.ErrorListener;
import com.quasatec.android.client.messaging.common.listener.LogListener;
import com.quasatec.android.client.messaging.common.listener.MessageListener;
import com.quasatec.android.client.messaging.common.listener.MessagingListener;
import com.quasatec.android.client.messaging.common.listener.MissedCallListener;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;
import com.quasatec.android.client.messaging.internal.extension.receipt.Received;
import com.quasatec.android.client.messaging.internal.extension.seen.Seen;
import com.quasatec.android.client.messaging.internal.message.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.ChatState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messaging against the real prosody: one started client, a plain Smack connection as the peer. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private static final String PASSWORD = "secret";
	/**
	 * A base-36 time suffix keeps account names and message texts unique to each run.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static final String USER = "u" + RUN;
	private static final String PEER = "peer" + RUN;
	private static final String PEER_JID = TestSupport.PARTNER + PEER + "@localhost";

	/** What the app's listeners got, each line headed by the listener type. */
	private static final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Every Message packet the peer's connection receives.
	 */
	private static final List<Message> peerGot = new CopyOnWriteArrayList<>();
	/** The messages the app's listeners got, by text. */
	private static final Map<String, MessageChat> received = new ConcurrentHashMap<>();
	/**
	 * Static, so a single client and a single peer connection serve all tests; a null peer marks
	 * the first test.
	 */
	private static XMPPConnection peer;
	private static String account;

	@Before
	public void connected() throws Exception {
		if (peer == null) {
			TestSupport.server();
			TestSupport.register(TestSupport.PARTNER + USER, PASSWORD);
			TestSupport.start(USER, PASSWORD);
			CcsClient client = CcsClient.getInstance();
			// Each listener type gets its own Recorder, so expect can demand the same line from
			// several listener types.
			client.addListener(MessageListener.class, new Recorder("MessageListener"));
			client.addListener(MessagingListener.class, new Recorder("MessagingListener"));
			client.addListener(ErrorListener.class, new Recorder("ErrorListener"));
			client.addListener(MissedCallListener.class, new Recorder("MissedCallListener"));
			client.addListener(LogListener.class, (level, severity, text) ->
					events.add("LogListener log " + level + " " + severity + " " + text));
			client.addListener(ChatChangedListener.class, (chatAccount, user, available) ->
					events.add("ChatChangedListener " + chatAccount + " " + user + " " + available));
			peer = login(TestSupport.PARTNER + PEER);
			peer.addPacketListener(packet -> peerGot.add((Message) packet), new PacketTypeFilter(Message.class));
			account = AccountManager.getInstance().getAccount();
		}
		// Runs before every test, so even after a test that closes connections, the next test
		// starts only once the account is connected again.
		ConnectionManager.getInstance().updateConnections(true);
		TestSupport.waitFor(() -> AccountManager.getInstance().getConnectionState() == ConnectionState.connected);
		// Records are cleared only after the connection is back, so lines from earlier tests or
		// from reconnecting cannot satisfy a wait.
		events.clear();
		peerGot.clear();
	}

	@Test
	public void startLogsInAsPartnerAndUser() {
		assertEquals(TestSupport.PARTNER + USER + "@localhost", account);
		assertEquals(account + "/android", xmppConnection().getUser());
	}

	@Test
	public void sentMessageReachesPeerAndReportsSentAndDelivered() throws Exception {
		MessageChat chat = new MessageChat(USER, PEER, "hello " + RUN);
		messageClient().send(chat);
		// The peer finds the message by its packet id, which is the chat message's id.
		Message got = peerGets(m -> chat.getId().equals(m.getPacketID()));
		assertEquals("hello " + RUN, got.getBody());
		// Sent chat messages ask for a delivery receipt.
		assertNotNull(got.getExtension("request", "urn:xmpp:receipts"));
		expect("status " + PEER + " " + chat.getId() + " MessageSent", "MessageListener", "MessagingListener");
		// The peer's receipt names the message id and turns the status from MessageSent into
		// MessageReceipt.
		send(peer, Message.Type.normal, account, null, "<received xmlns='urn:xmpp:receipts' id='" + chat.getId() + "'/>");
		expect("status " + PEER + " " + chat.getId() + " MessageReceipt", "MessageListener", "MessagingListener");
	}

	@Test
	public void peerMessageReachesListenersAndIsAcknowledged() throws Exception {
		Message sent = send(peer, Message.Type.chat, account, "hi " + RUN, "<request xmlns='urn:xmpp:receipts'/>");
		expect("message " + PEER + " hi " + RUN, "MessageListener", "MessagingListener");
		// The SDK answers the peer's receipt request with a Received extension that names the
		// peer's packet id.
		peerGets(m -> m.getExtension("received", Received.NAMESPACE) != null
				&& sent.getPacketID().equals(((Received) m.getExtension("received", Received.NAMESPACE)).getId()));
	}

	@Test
	public void seenNoticesGoToPeerAndComeBackAsStatuses() throws Exception {
		MessageManager manager = MessageManager.getInstance();
		// This marks the peer's chat as visible.
		manager.setVisibleChat(account, PEER_JID);
		Message first = send(peer, Message.Type.chat, account, "one " + RUN, null);
		Message second = send(peer, Message.Type.chat, account, "two " + RUN, null);
		// Waiting for the second message means the first one has been recorded in received too.
		expect("message " + PEER + " two " + RUN, "MessagingListener");
		// The app's own seen notice for a message names the id its sender gave it.
		messageClient().send(new MessageSeen(received.get("one " + RUN).getId(), USER, PEER));
		peerGets(m -> first.getPacketID().equals(seenIds(m)));
		// Marking the chat visible again sends one seen notice with both peer ids joined by a
		// semicolon, for example "id1;id2".
		manager.setVisibleChat(account, PEER_JID);
		peerGets(m -> (first.getPacketID() + ";" + second.getPacketID()).equals(seenIds(m)));

		// An incoming seen notice with two semicolon-separated ids produces one MessageSeen status
		// for each id.
		send(peer, Message.Type.chat, account, null, "<seen xmlns='urn:ccs:seen' id='a-" + RUN + ";b-" + RUN + "'/>");
		expect("status " + PEER + " a-" + RUN + " MessageSeen", "MessageListener", "MessagingListener");
		expect("status " + PEER + " b-" + RUN + " MessageSeen", "MessageListener", "MessagingListener");
	}

	@Test(expected = IllegalStateException.class)
	public void seenWithoutStatusIdIsRefused() {
		// A seen notice with a null status id is refused with an IllegalStateException.
		messageClient().send(new MessageSeen(null, USER, PEER));
	}

	@Test
	public void chatStatesGoToPeerAndComeBack() throws Exception {
		messageClient().send(new MessageChatState(USER, PEER, ChatState.paused));
		// Non-empty typed text sends composing, and empty text then sends active.
		messageClient().onComposing(PEER, "ty");
		messageClient().onComposing(PEER, "");
		messageClient().onGone(PEER);
		TestSupport.waitFor(() -> {
			List<String> states = new ArrayList<>();
			for (Message m : peerGot) {
				PacketExtension state = m.getExtension("http://jabber.org/protocol/chatstates");
				if (state != null) {
					states.add(state.getElementName());
				}
			}
			// The list must match exactly, so the peer must get these four states in this order
			// and no others.
			return states.equals(List.of("paused", "composing", "active", "gone"));
		});
		send(peer, Message.Type.chat, account, null, "<composing xmlns='http://jabber.org/protocol/chatstates'/>");
		expect("state " + PEER + " composing", "MessageListener", "MessagingListener");
	}

	@Test
	public void failureNoticesBecomeMessageFailures() throws Exception {
		// Error messages reach a full JID only.
		send(peer, Message.Type.error, account + "/android", null,
				"<fail xmlns='urn:ccs:fail' code='201' name='unregistered' id='f1-" + RUN + "'/>");
		send(peer, Message.Type.error, account + "/android", null,
				"<fail xmlns='urn:ccs:fail' code='202' name='forbidden' id='f2-" + RUN + "'/>");
		// Code 201 maps to UNREGISTERED_RECIPIENT and code 202 maps to FORBIDDEN_MESSAGE.
		expect("status " + PEER + " f1-" + RUN + " UNREGISTERED_RECIPIENT", "MessageListener", "MessagingListener");
		expect("status " + PEER + " f2-" + RUN + " FORBIDDEN_MESSAGE", "MessageListener", "MessagingListener");
	}

	@Test
	public void chatsOpenCloseAndListActive() {
		MessageManager manager = MessageManager.getInstance();
		String user = TestSupport.PARTNER + "other" + RUN + "@localhost";
		manager.openChat(account, user);
		assertTrue(manager.hasActiveChat(account, user));
		assertTrue(manager.getActiveChats().contains(manager.getChat(account, user)));
		// Closing with false only makes the chat inactive and keeps it; closing with true removes
		// it.
		manager.closeChat(account, user, false);
		assertFalse(manager.hasActiveChat(account, user));
		assertFalse(manager.getActiveChats().contains(manager.getChat(account, user)));
		assertNotNull(manager.getChat(account, user));
		manager.closeChat(account, user, true);
		assertNull(manager.getChat(account, user));
	}

	@Test
	public void lastSeenOfPeerComesFromServer() throws Exception {
		String name = TestSupport.PARTNER + "gone" + RUN;
		XMPPConnection gone = login(name);
		// Prosody answers only users subscribed to the peer.
		subscribeTo(name);
		gone.disconnect();
		// Two seconds offline gives a last-seen value of at least 1 second, and the upper bound of
		// 10 allows for slow servers.
		Thread.sleep(2000);
		Long seconds = MessageManager.getInstance().lastSeen(account, name + "@localhost");
		assertTrue(String.valueOf(seconds), seconds >= 1 && seconds < 10);
	}

	@Test
	public void chatPeerGoingOfflineAndBackChangesTheChat() throws Exception {
		String name = TestSupport.PARTNER + "away" + RUN;
		// ChatChangedListener lines hold the account, the user's JID and then the availability.
		String changed = account + " " + name + "@localhost ";
		XMPPConnection away = login(name);
		MessageManager.getInstance().openChat(account, name + "@localhost");
		subscribeTo(name);
		expect(changed + "true", "ChatChangedListener");
		// Clearing between steps stops an earlier "true" from satisfying the next wait.
		events.clear();
		away.disconnect();
		expect(changed + "false", "ChatChangedListener");
		events.clear();
		// The name is already registered, so a fresh connection logs it back in directly.
		away = TestSupport.xmpp();
		away.login(name, PASSWORD);
		expect(changed + "true", "ChatChangedListener");
		away.disconnect();
	}

	@Test
	public void sendingWithoutConnectionReportsNetworkException() throws Exception {
		ConnectionManager.getInstance().onClose();
		messageClient().send(new MessageChat(USER, PEER, "offline " + RUN));
		expect("error NETWORK_EXCEPTION", "ErrorListener", "MessagingListener");
	}

	@Test
	public void pushOverXmppReachesReceiverAndOpensNoChat() throws Exception {
		String name = TestSupport.PARTNER + "push" + RUN;
		XMPPConnection pusher = login(name);
		// The timestamp is 600 seconds old and the checksum is valid, so the push becomes a missed
		// call rather than a ringing call.
		String timestamp = Long.toString(System.currentTimeMillis() / 1000 - 600);
		send(pusher, Message.Type.chat, account, "call", push("alice", timestamp, checksum("alice|" + timestamp, timestamp), "c1-" + RUN));
		expect("missed c1-" + RUN + " alice", "MissedCallListener", "MessagingListener");
		// A push message from a contact must not open a chat with that contact.
		assertNull(MessageManager.getInstance().getChat(account, name + "@localhost"));
		pusher.disconnect();
	}

	@Test
	public void receiverLogLinesReachLogListener() throws Exception {
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// With a bad checksum, the receiver logs both the server's value and the locally computed
		// one at DEBUG level.
		send(peer, Message.Type.chat, account, null, push("bob", timestamp, "bad", "c2-" + RUN));
		expect("log " + android.util.Log.DEBUG + " " + LogType.INCOMING_CALL + " Checksum not match: bad (server) "
				+ checksum("bob|" + timestamp, timestamp) + " (local)", "LogListener");
	}

	private static MessageClient messageClient() {
		return CcsClient.getInstance().getMessageClient();
	}

	private static XMPPConnection xmppConnection() {
		return AccountManager.getInstance().getAccount(account).getConnectionThread().getXMPPConnection();
	}

	/** Subscribes the app's account to the user's presence; the user's Smack accepts the request. */
	private static void subscribeTo(String name) throws Exception {
		Roster roster = xmppConnection().getRoster();
		roster.createEntry(name + "@localhost", name, null);
		// The subscription is ready once the roster entry's type is to.
		TestSupport.waitFor(() -> roster.getEntry(name + "@localhost") != null
				&& roster.getEntry(name + "@localhost").getType() == RosterPacket.ItemType.to);
	}

	private static XMPPConnection login(String user) throws Exception {
		TestSupport.register(user, PASSWORD);
		XMPPConnection connection = TestSupport.xmpp();
		connection.login(user, PASSWORD);
		return connection;
	}

	/** Sends a message with the given extension XML (or none) from a plain connection. */
	private static Message send(XMPPConnection from, Message.Type type, String to, String body, final String xml) {
		// The message is returned so callers can read the packet id that was given to it.
		Message message = new Message(to, type);
		message.setBody(body);
		if (xml != null) {
			// toXML returns the given XML as it is, so the extension goes out as written; the x
			// element name and the empty namespace are never sent.
			message.addExtension(new PacketExtension() {
				public String getElementName() {
					return "x";
				}

				public String getNamespace() {
					return "";
				}

				public String toXML() {
					return xml;
				}
			});
		}
		from.sendPacket(message);
		return message;
	}

	private static String push(String callFrom, String timestamp, String checksum, String callId) {
		return "<push xmlns='urn:ccs:push' pushtype='1' callfrom='" + callFrom + "' server='localhost:5060' timestamp='"
				+ timestamp + "' checksum='" + checksum + "' collapse_key='call' cid='" + callId + "'/>";
	}

	/** Lowercase hex HmacSHA256 of msg keyed with key. */
	private static String checksum(String msg, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		// Each byte is written as two lowercase hex digits, which gives the same string as the
		// padded BigInteger form in IncomingCallTest.
		for (byte b : mac.doFinal(msg.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String seenIds(Message message) {
		Seen seen = (Seen) message.getExtension(Seen.ELEMENT_NAME, Seen.NAMESPACE);
		// Returns null when the message carries no seen extension, so the predicates in the tests
		// simply fail to match.
		return seen == null ? null : seen.getIds();
	}

	private static Message peerGets(Predicate<Message> match) throws Exception {
		AtomicReference<Message> found = new AtomicReference<>();
		// Each poll scans all collected packets, and the last match wins, so a repeated notice
		// yields the newest one.
		TestSupport.waitFor(() -> {
			for (Message message : peerGot) {
				if (match.test(message)) {
					found.set(message);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Waits until each of the listener types got the line. */
	private static void expect(String line, String... types) throws Exception {
		for (String type : types) {
			try {
				// The assertion is thrown again with the current events list, so a failure shows
				// what did arrive.
				TestSupport.waitFor(() -> events.contains(type + " " + line));
			} catch (AssertionError e) {
				throw new AssertionError(type + " " + line + " not in " + events);
			}
		}
	}

	/**
	 * Implements several listener interfaces, but each instance is registered under one type, and
	 * every line starts with that type name.
	 */
	private static class Recorder implements MessageListener, MessagingListener, ErrorListener, MissedCallListener {
		private final String type;

		Recorder(String type) {
			this.type = type;
		}

		private void add(Object... parts) {
			events.add(type + " " + TextUtils.join(" ", parts));
		}

		public void onReceiveMessage(Chat chat, MessageChat message) {
			// Keyed by text, so a test can look up the SDK's own MessageChat and its id from the
			// text it sent.
			received.put(message.getText().toString(), message);
			add("message", chat.getName(), message.getText());
		}

		public void onReceiveMessageStatus(Chat chat, MessageStatus status) {
			// A failure is recorded by its error type name; any other status is recorded by its
			// class name, such as MessageSeen.
			add("status", chat.getName(), status.getMessageStatusId(), status instanceof MessageFailure
					? ((MessageFailure) status).getErrorType().name() : status.getClass().getSimpleName());
		}

		public void onReceiveMessageChatState(Chat chat, MessageChatState state) {
			add("state", chat.getName(), state.getState());
		}

		public void onError(ErrorType errorType) {
			add("error", errorType.name());
		}

		public void onMissedCall(MissedCall call) {
			add("missed", call.getCallId(), call.getFrom());
		}
	}
}
