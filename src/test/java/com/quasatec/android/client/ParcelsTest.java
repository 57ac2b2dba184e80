/*
 * Round-trips each of the SDK's Parcelable types through an android.os.Parcel and compares the
 * copy field by field with the original. The copy helper also checks that the reader used exactly
 * the bytes the writer wrote. A field that is written but never read, or read twice, therefore
 * fails even when the visible values happen to match. The SDK service is started first when no
 * client exists, because the SipAccount test takes its call client from CcsClient.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasatec.android.client.call.CallSession;
import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.call.SipAccount;
import com.quasatec.android.client.call.SipProfileState;
import com.quasatec.android.client.messaging.common.data.Connection;
import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageFailure;
import com.quasatec.android.client.messaging.common.data.MessageReceipt;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each parcel is read back in full: a field written and read in different orders shows here. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

	@Before
	public void setUp() {
		// Skips the start when another test in this JVM has already created the client.
		if (CcsClient.getInstance() == null) {
			Robolectric.buildService(TestService.class).create().startCommand(0, 1);
		}
	}

	/**
	 * Writes, rewinds to 0 so the creator reads from the start, then requires dataAvail to be 0.
	 * For example, a writer of ten fields paired with a reader of nine leaves bytes over and fails
	 * here.
	 */
	private static <T extends Parcelable> T copy(T in, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		in.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T out = creator.createFromParcel(parcel);
		assertEquals(0, parcel.dataAvail());
		// Returns the parcel to its pool; the copy is already built, so nothing reads the parcel
		// after this.
		parcel.recycle();
		return out;
	}

	@Test
	public void callSession() {
		CallSession call = new CallSession();
		call.setCallId(3);
		call.setCallIdString("call-3");
		call.setLastStatusCode(486);
		call.setLastReason("Busy Here");
		call.setStateText("DISCONNECTED");
		call.setDisplayName("Alice");
		call.setNumber("100");
		call.setConnectDuration(5);
		call.setTotalDuration(9);
		call.setIsIncoming(true);
		// Compared through toString, so the check covers whatever fields that method includes.
		assertEquals(call.toString(), copy(call, CallSession.CREATOR).toString());
	}

	/**
	 * The ten values of a profile state in a fixed order, so that two states compare as lists.
	 */
	private static List<Object> fields(SipProfileState s) {
		return Arrays.asList(s.isActive(), s.getStatusCode(), s.getStatusText(), s.getExpires(), s.getTransport(),
				s.getRegUri(), s.getServer(), s.getPort(), s.getUsername(), s.getPassword());
	}

	@Test
	public void sipProfileStateOfAccount() throws Exception {
		AccountConfig cfg = new AccountConfig();
		cfg.setIdUri("sip:alice@localhost:5061;transport=tcp");
		cfg.getRegConfig().setRegistrarUri("sip:localhost:5061;transport=tcp");
		// Digest credentials for realm * supply the username and password that the profile state
		// later reports.
		cfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", "alice", 0, "secret"));
		SipAccount account = new SipAccount((DefaultCallClient) CcsClient.getInstance().getCallClient(null), null, null, cfg, null);
		account.create(cfg, true);
		SipProfileState state = new SipProfileState(account);
		// Server, port and transport come from the id URI: localhost, the string "5061", and TCP
		// from transport=tcp.
		List<Object> expected = Arrays.asList(true, 200, "OK", 300, SipProfileState.TRANSPORT_TCP,
				"sip:alice@localhost:5061;transport=tcp", "localhost", "5061", "alice", "secret");
		assertEquals(expected, fields(state));
		assertEquals(expected, fields(copy(state, SipProfileState.CREATOR)));

		// An account read back from a parcel takes the stack's callbacks when it is created again.
		SipAccount restored = copy(account, SipAccount.CREATOR);
		// restored.cfg is the config that travelled through the parcel, used to create the copy
		// again.
		restored.create(restored.cfg, true);
		assertEquals(true, new SipProfileState(restored).isActive());

		// An identity with no port and no transport parameter.
		cfg.setIdUri("sip:alice@localhost");
		state = new SipProfileState(account);
		assertEquals(Arrays.asList("localhost", "", SipProfileState.TRANSPORT_UDP, "alice", 200),
				Arrays.asList(state.getServer(), state.getPort(), state.getTransport(), state.getUsername(), state.getStatusCode()));
	}

	@Test
	public void messageChatWithoutTime() {
		MessageChat chat = new MessageChat("alice@localhost", "bob@localhost", "hi");
		// Only the delay is set, so the test checks that an unset time is still null after the
		// copy.
		chat.setDelay(new Date(1000));
		chat.setIncoming(true);
		MessageChat read = copy(chat, MessageChat.CREATOR);
		assertEquals(Arrays.asList(chat.getId(), "alice@localhost", "bob@localhost", "hi"),
				Arrays.asList(read.getId(), read.getFrom(), read.getTo(), read.getText().toString()));
		assertNull(read.getTime());
		assertEquals(new Date(1000), read.getDelay());
		assertEquals(true, read.isIncoming());
	}

	@Test
	public void messageStatuses() {
		MessageReceipt receipt = new MessageReceipt("r1", "alice@localhost", "bob@localhost");
		receipt.setMessageStatusId("m1");
		MessageReceipt readReceipt = copy(receipt, MessageReceipt.CREATOR);
		assertEquals(Arrays.asList("r1", "alice@localhost", "bob@localhost", "m1"), Arrays.asList(readReceipt.getId(),
				readReceipt.getFrom(), readReceipt.getTo(), readReceipt.getMessageStatusId()));

		// The copy's id must equal the original's, while its message status id reads back as m2,
		// the first value passed to the constructor.
		MessageFailure failure = new MessageFailure("m2", "alice@localhost", "bob@localhost");
		failure.setErrorType(ErrorType.SERVER_ERROR);
		MessageFailure readFailure = copy(failure, MessageFailure.CREATOR);
		assertEquals(Arrays.asList(failure.getId(), "alice@localhost", "bob@localhost", "m2", ErrorType.SERVER_ERROR),
				Arrays.asList(readFailure.getId(), readFailure.getFrom(), readFailure.getTo(),
						readFailure.getMessageStatusId(), readFailure.getErrorType()));
	}

	@Test
	public void missedCallAndConnection() {
		MissedCall missed = copy(new MissedCall("call-1", "alice", new Date(2000)), MissedCall.CREATOR);
		assertEquals(Arrays.asList("call-1", "alice", new Date(2000)),
				Arrays.asList(missed.getCallId(), missed.getFrom(), missed.getWhen()));
		// An enum state must come back as the same constant.
		assertEquals(ConnectionState.waiting, copy(new Connection(ConnectionState.waiting), Connection.CREATOR).getState());
	}
}
