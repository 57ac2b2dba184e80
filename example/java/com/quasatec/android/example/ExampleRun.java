/*
 * Robolectric test that drives the SDK end to end against a web API stub and a local XMPP server.
 * It starts the example service, signs up and starts the client, swaps one chat message with a
 * plain Smack client, and places an off-net call whose far end rings, answers and hangs up. Every
 * listener callback and every CallbackResults outcome goes through say(), which prints it and
 * appends it to events. Each step then blocks in waitFor() until a matching event appears, pumping
 * the main looper meanwhile, so the steps only work in this order.
 */
package com.quasatec.android.example;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.quasatec.android.client.CcsClientInt;
import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.R;
import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.CallSession;
import com.quasatec.android.client.call.listener.CallbackResults;
import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.call.listener.OnCallStateListener;
import com.quasatec.android.client.messaging.common.data.Chat;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageStatus;
import com.quasatec.android.client.messaging.common.listener.MessageListener;
import com.quasatec.android.client.utils.PreferencesManager;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.webapi.WebApiStubServer;

/** The example app's run: user alice of partner ex chats with bob (a plain XMPP client) and calls a
 * phone number; it prints what the SDK's listeners report. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun implements MessageListener, OnCallListener, OnCallStateListener {

	/**
	 * The XMPP user names are PARTNER + user id, the same partner id + user id join that
	 * AccountManager builds for the SDK's own account; PASSWORD serves both accounts.
	 */
	private static final String PARTNER = "ex", ALICE = "alice", BOB = "bob", PASSWORD = "secret";

	/**
	 * Written from Smack's listener thread and the main looper while waitFor streams over it,
	 * hence the copy-on-write list; events are never removed, so a later waitFor also matches text
	 * left by earlier steps.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	public void run() throws Exception {
		// The device plays the SDK's tones; the web API stand-in knows this app as partner ex.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		WebApiStubServer web = new WebApiStubServer().start();
		// create() then startCommand with flags 0 and start id 1 run the service lifecycle; get()
		// returns the instance the rest of the test talks to.
		ExampleService service = Robolectric.buildService(ExampleService.class).create().startCommand(0, 1).get();
		// The partner entry is keyed by the service's package name, so the service has to exist
		// before this line.
		web.addPartner(service.getPackageName(), PARTNER, "key-" + PARTNER);
		// Set before sign-up and start, so the SDK reads the stub's URL and the local XMPP and SIP
		// hosts instead of its resource defaults, as Jid.getServer does.
		PreferencesManager.setString(R.string.ccs_web_server_pref, web.baseUrl());
		PreferencesManager.setString(R.string.ccs_xmpp_server_pref, "localhost");
		PreferencesManager.setString(R.string.ccs_sip_server_pref, "localhost");
		// The XMPP accounts of alice and bob (partner id + user id) on prosody; bob logs in.
		register(PARTNER + ALICE).disconnect();
		// This connection stays open for the whole run and is closed in the finally block.
		XMPPConnection bob = register(PARTNER + BOB);
		bob.login(PARTNER + BOB, PASSWORD);
		// Installed before the SDK sends anything, so the first message cannot arrive unanswered.
		answerAsBob(bob);

		CcsClientInt client = service.getCcsClient();
		client.addListener(MessageListener.class, this);
		// result("signUp") reports "signUp: ok" or "signUp: failed <error>"; a failure never
		// contains "signUp: ok", so that step times out after 20 s.
		client.signUp(new JSONObject().put("userlogin", ALICE).put("password", PASSWORD), result("signUp"));
		waitFor("signUp: ok");
		service.startCcsClient(ALICE, PASSWORD, "device-token", result("start"));
		waitFor("start: ok");

		// The message waits for alice's login, goes out, and bob acknowledges and answers it.
		MessageChat hello = new MessageChat(ALICE, BOB, "Hello Bob");
		// The id is printed so it can be matched against the id in the later status event.
		say("sending " + hello.getId() + ": " + hello.getText());
		client.getMessageClient().send(hello);
		// Matches the status event, whose text carries the simple class name of the MessageStatus;
		// the receipt from answerAsBob is expected to arrive as MessageReceipt.
		waitFor("MessageReceipt");
		// Matches the onReceiveMessage text for the reply that answerAsBob sends.
		waitFor("message from " + BOB);

		// The SDK asks for the call permissions and the user grants them; the far end rings,
		// answers and hangs up.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The call client is tied to this activity, which is where its permission request lands.
		CallClient calls = service.getCallClient(activity);
		// Set before the call starts so the first state change is not missed.
		calls.setOnCallStateListener(this);
		calls.offnetCall("+15550100", this);
		// Only the last request is read, so offnetCall is expected to have asked exactly once.
		PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
		say("the SDK asks for " + Arrays.toString(asked.requestedPermissions));
		// Granting on the application makes later permission checks see the permissions as held;
		// the callback alone only reports the answer.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// One PERMISSION_GRANTED per requested permission, so both arrays have the same length.
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Goes through ExampleActivity, which forwards the answer to the SDK's call client.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		// The far end is driven only after the call reports progressing, so ring and answer reach
		// a call that exists.
		waitFor("call progressing");
		FarEnd.ring();
		FarEnd.answer();
		waitFor("call established");
		FarEnd.hangup();
		waitFor("call ended");
		// Polls every 20 ms, at most 500 times (about 10 s), until registeredUri() is null; if it
		// never clears, the loop just ends and the test goes on.
		for (int i = 0; FarEnd.registeredUri() != null && i < 500; i++) {
			Thread.sleep(20); // the SDK unregisters after the call
		}

		// stop() ends the app's process with System.exit(0): kept from ending Maven's test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				// Turns System.exit into an exception carrying its status, e.g. "System.exit(0)",
				// caught below.
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			// If stopCcsClient returns normally its stop event is awaited; if it calls
			// System.exit, the catch takes over instead.
			service.stopCcsClient();
			waitFor("client stopped");
		} catch (SecurityException e) {
			say("client stopped, the SDK ends the process: " + e.getMessage());
		} finally {
			// Cleared in finally so later code in the same JVM can exit normally; the XMPP
			// connection and the stub are closed even when a step failed.
			System.setSecurityManager(null);
			bob.disconnect();
			web.stop();
		}
	}

	public void onReceiveMessage(Chat chat, MessageChat message) {
		say("message from " + chat.getName() + ": " + message.getText());
	}

	public void onReceiveMessageStatus(Chat chat, MessageStatus status) {
		// getSimpleName gives the concrete status type, which is the text
		// waitFor("MessageReceipt") looks for.
		say("status of " + status.getMessageStatusId() + " to " + chat.getName() + ": " + status.getClass().getSimpleName());
	}

	public void onReceiveMessageChatState(Chat chat, MessageChatState state) {
		say("chat state of " + chat.getName() + ": " + state.getState());
	}

	public void onCallStarted() {
		say("call started");
	}

	public void onCallFailed(ErrorType error) {
		say("call failed: " + error);
	}

	public void onCallProgressing(CallSession call) {
		// Each call event prints number, last status code and state text; waitFor matches only its
		// leading words.
		say("call progressing: " + call.getNumber() + " " + call.getLastStatusCode() + " " + call.getStateText());
	}

	public void onCallEstablished(CallSession call) {
		say("call established: " + call.getNumber() + " " + call.getLastStatusCode() + " " + call.getStateText());
	}

	public void onCallEnded(CallSession call) {
		say("call ended: " + call.getNumber() + " " + call.getLastStatusCode() + " " + call.getStateText());
	}

	public void onHold(boolean hold) {
		say("call on hold: " + hold);
	}

	/** Creates the XMPP account by in-band registration; returns the open connection. */
	private static XMPPConnection register(String user) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		// TLS is turned off so the local server needs no certificate.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		try {
			connection.getAccountManager().createAccount(user, PASSWORD);
		} catch (XMPPException e) {
			// made by an earlier run
			if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
				throw e;
			}
		}
		// Returned still open and not logged in; the caller logs in or disconnects it.
		return connection;
	}

	/** Bob sends a receipt (XEP-0184) for each message and answers it. */
	private void answerAsBob(final XMPPConnection bob) {
		// The filter passes every Message, and the callback runs on Smack's thread, not the main
		// looper.
		bob.addPacketListener(packet -> {
			final Message in = (Message) packet;
			// Bodyless messages such as chat states and receipts get neither a receipt nor an
			// answer.
			if (in.getBody() == null) {
				return;
			}
			say("bob got from " + in.getFrom() + ": " + in.getBody());
			// Written as raw XML whose id is the incoming packet's id, so the SDK can tie the
			// receipt to the message it sent.
			bob.sendPacket(new Packet() {
				public String toXML() {
					return "<message to='" + in.getFrom() + "'><received xmlns='urn:xmpp:receipts' id='" + in.getPacketID() + "'/></message>";
				}
			});
			Message answer = new Message(in.getFrom(), Message.Type.chat);
			answer.setBody("Hi Alice");
			bob.sendPacket(answer);
		}, new PacketTypeFilter(Message.class));
	}

	/**
	 * Turns a CallbackResults outcome into a step event such as "start: ok" or "start: failed
	 * <error>".
	 */
	private CallbackResults result(final String step) {
		return new CallbackResults() {
			public void onSuccess() {
				say(step + ": ok");
			}

			public void onFailed(ErrorType error) {
				say(step + ": failed " + error);
			}
		};
	}

	private void say(String event) {
		System.out.println(event);
		events.add(event);
	}

	/** Runs the main looper, where Volley and the SDK's listeners deliver, until an event holds the text. */
	private void waitFor(String text) throws Exception {
		// The 20 s deadline counts from entering waitFor, once per step.
		long end = System.currentTimeMillis() + 20000;
		// Uses contains, so "call ended" matches "call ended: <number> <code> <state>".
		while (events.stream().noneMatch(e -> e.contains(text))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + text + " within 20 s");
			}
			// idle() runs the tasks queued on Robolectric's main looper, where Volley and the
			// listeners deliver; without it they would stay queued while the test thread waits.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// The pause gives background threads time to post new work between idles.
			Thread.sleep(20);
		}
	}
}
