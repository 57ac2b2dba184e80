/*
 * Tests incoming calls delivered by push while the client is already running. A single client is
 * started the first time setUp runs, and listeners write missed calls and call establishment into
 * a shared event list. Each test calls push(), which signs a push bundle the way the server does
 * and hands it to GoogleCloudMessageReceiver. The test then plays the far end through FarEnd: it
 * waits for the registration at the push's server, then calls, cancels or hangs up. Tests must run
 * one call at a time, because they share FarEnd's single registration and call.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.CallSession;
import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.call.listener.OnCallStateListener;
import com.quasatec.android.client.call.receiver.GoogleCloudMessageReceiver;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.common.listener.MessagingListener;
import com.quasatec.android.client.messaging.common.listener.MissedCallListener;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Incoming calls by push while the client runs: one client for the class, one call at a time. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	static final String CALLER = "alice";
	static final String CALLER_URI = "sip:" + CALLER + "@localhost";
	static final String REGISTRAR = "sip:localhost:5070;transport=udp";
	/**
	 * Static and cleared in setUp; it is a copy-on-write list because SDK threads add to it while
	 * the test thread reads it.
	 */
	private static final List<String> events = new CopyOnWriteArrayList<>();
	private CallClient client;

	@Before
	public void setUp() throws Exception {
		// Only the first test starts the client and adds the missed-call listeners; later tests
		// reuse both.
		if (CcsClient.getInstance() == null) {
			TestSupport.start("carol", "secret");
			CcsClient.getInstance().addListener(MissedCallListener.class, call -> events.add("missed " + text(call)));
			// A dynamic proxy implements MessagingListener and records only onMissedCall, so the
			// tests can check that the missed call also reaches this listener.
			CcsClient.getInstance().addListener(MessagingListener.class, (MessagingListener) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] {MessagingListener.class}, (proxy, method, args) -> {
						if (method.getName().equals("onMissedCall")) {
							events.add("messaging " + text((MissedCall) args[0]));
						}
						return null;
					}));
		}
		events.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
		// Each test gets a new activity and a new call-state listener on the call client, and only
		// call establishment is recorded.
		client = CcsClient.getInstance().getCallClient(Robolectric.buildActivity(TestActivity.class).setup().get());
		client.setOnCallStateListener(new OnCallStateListener() {
			public void onCallProgressing(CallSession call) {
			}

			public void onCallEstablished(CallSession call) {
				events.add("established");
			}

			public void onCallEnded(CallSession call) {
			}

			public void onHold(boolean hold) {
			}
		});
	}

	@Test
	public void pushedCallRegistersAtPushServerRingsAndIsAnswered() throws Exception {
		push(RuntimeEnvironment.getApplication(), "c1", now(), true);
		TestSupport.waitFor(() -> FarEnd.registrar() != null);
		// The SDK registers at the server named in the push, localhost:5070, and not at the
		// configured SIP server.
		assertEquals(REGISTRAR, FarEnd.registrar());
		FarEnd.call(CALLER_URI);
		assertRinging();
		client.answerCall();
		TestSupport.waitFor(() -> events.contains("established"));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, FarEnd.lastCall().getState());
		FarEnd.hangup();
		// After the far end hangs up, the SDK unregisters, which leaves the far end free for the
		// next test.
		TestSupport.waitFor(() -> FarEnd.registrar() == null);
	}

	@Test
	public void wrongChecksumDoesNothing() throws Exception {
		push(RuntimeEnvironment.getApplication(), "c2", now(), false);
		// A push with a bad checksum starts no in-call activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void stalePushGivesOneMissedCallAndItsRepeatNone() throws Exception {
		// A push 120 seconds old is handled as a missed call and no registration is made; the
		// second push with the same call id must add nothing, because the list must equal exactly
		// two entries.
		long then = now() - 120;
		push(RuntimeEnvironment.getApplication(), "c3", then, true);
		push(RuntimeEnvironment.getApplication(), "c3", then, true);
		TestSupport.waitFor(() -> events.size() >= 2);
		// The time reported in MissedCall is the push's seconds converted to milliseconds; for
		// example, a push time of 1700 seconds gives 1700000.
		assertEquals(Arrays.asList("missed c3 alice " + then * 1000, "messaging c3 alice " + then * 1000), events);
		assertNull(FarEnd.registrar());
	}

	@Test
	public void callCancelledByFarEndIsMissedWithStoredCallerAndTime() throws Exception {
		long time = now();
		push(RuntimeEnvironment.getApplication(), "c4", time, true);
		TestSupport.waitFor(() -> FarEnd.registrar() != null);
		FarEnd.call(CALLER_URI);
		assertRinging();
		// Cancelling before the call is answered produces a missed call that carries the caller
		// and the time taken from the push.
		FarEnd.cancel();
		TestSupport.waitFor(() -> events.size() >= 2);
		assertEquals(Arrays.asList("missed c4 alice " + time * 1000, "messaging c4 alice " + time * 1000), events);
		TestSupport.waitFor(() -> FarEnd.registrar() == null);
	}

	/** Returns once the SDK has taken the far end's call and rings. */
	static void assertRinging() throws Exception {
		// Ringing is detected through the audio focus request for the ring stream, because the
		// shadow audio manager records that request.
		TestSupport.waitFor(() -> DefaultCallClient.getInstance().getCurrentCall() != null);
		AudioManager audio = (AudioManager) CcsClient.getInstance().getConfiguration().getContext().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);
	}

	/** The push the server sends for a call, signed as the server signs it (or not). */
	static void push(Context context, String callId, long seconds, boolean signed) throws Exception {
		// The checksum is HmacSHA256 over "alice|<time>", keyed with the timestamp string itself.
		String time = String.valueOf(seconds);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(time.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] sum = mac.doFinal((CALLER + "|" + time).getBytes(StandardCharsets.UTF_8));
		Bundle bundle = new Bundle();
		bundle.putString("pushtype", "1");
		bundle.putString("callfrom", CALLER);
		bundle.putString("timestamp", time);
		// BigInteger drops leading zero bytes, so %064x pads the result back to the 64 hex digits
		// of the 32-byte HMAC.
		bundle.putString("checksum", signed ? String.format("%064x", new BigInteger(1, sum)) : "forged");
		bundle.putString("cid", callId);
		bundle.putString("server", "localhost:5070");
		// The receiver is called directly, with TestService as the service to start.
		new GoogleCloudMessageReceiver().onReceive(context, TestService.class, bundle);
	}

	static long now() {
		// Push timestamps are in whole seconds.
		return System.currentTimeMillis() / 1000;
	}

	private static String text(MissedCall call) {
		return call.getCallId() + " " + call.getFrom() + " " + call.getWhen().getTime();
	}
}
