/*
 * Drives outgoing calls through the call client the test screen hands out, and checks both what
 * FarEnd records of each call and the event strings TestActivity logs. Call events arrive from the
 * SDK's own threads, so every check polls through TestSupport.waitFor, which also runs the main
 * looper's pending tasks. A call counts as fully over only once FarEnd no longer holds a
 * registered URI. Each test that places a call therefore waits for that before it ends, which
 * leaves the client free for the next test.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.CallSession;
import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.call.SipAccount;
import com.quasatec.android.client.call.executor.SipServiceExecutor;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

	/**
	 * Static so that alice is signed up and started only once across this class's tests;
	 * TestSupport.start requires an ok sign-up, so a second sign-up of the same user would fail
	 * it.
	 */
	private static boolean started;
	private TestActivity activity;
	private CallClient client;

	@Before
	public void setUp() throws Exception {
		if (!started) {
			TestSupport.start("alice", "secret");
			started = true;
		}
		// A fresh activity for each test, so events starts empty; setup() takes it through create,
		// start and resume.
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		client = activity.callClient();
	}

	/**
	 * Grants through the application's shadow so the SDK's permission checks pass and it places
	 * the call without asking the screen first.
	 */
	private static void grantCallPermissions() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_SIP,
				Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
	}

	/** Waits until the stand-in holds a call to the URI and the screen was told it is progressing. */
	private void waitForCall(String uri) throws Exception {
		// The last event must be exactly "progressing 0", meaning the call is placed but has had
		// no provisional response yet, so this wait ends only before any ringing.
		TestSupport.waitFor(() -> FarEnd.lastCall() != null && uri.equals(FarEnd.lastCall().getRemoteUri())
				&& activity.events.get(activity.events.size() - 1).equals("progressing 0"));
	}

	/** The call is over once the account has unregistered; the client is then free. */
	private static void waitForUnregistered() throws Exception {
		TestSupport.waitFor(() -> FarEnd.registeredUri() == null);
	}

	@Test
	public void onnetCallsRegisterRingAnswerEndAndCanBeCancelled() throws Exception {
		grantCallPermissions();
		client.onnetCall("bob", activity);
		// The dialled URI carries the partner prefix p1 before the user and a ## marker; the
		// second call below, passed true, is dialled with #* instead.
		waitForCall("sip:##p1bob@localhost:5060");
		// The account registers as p1alice over UDP, the transport TestService configures, at the
		// SIP server that pointAtServers set.
		assertEquals("sip:p1alice@localhost:5060;transport=udp", FarEnd.registeredUri());
		assertEquals("sip:localhost:5060;transport=udp", FarEnd.registrar());
		FarEnd.ring();
		FarEnd.answer();
		assertTrue(FarEnd.audioConnected());
		FarEnd.hangup();
		// The order is fixed: 0 when the call is placed, 180 from FarEnd.ring, 200 on answer, and
		// the end keeps 200 as the session's last status code.
		assertEquals(Arrays.asList("started", "progressing 0", "progressing 180", "established 200", "ended 200"),
				activity.events.subList(0, 5));
		waitForUnregistered();

		// The next call, by user name; hanging up before the answer cancels it.
		client.onnetCall("bob", true, activity);
		waitForCall("sip:#*p1bob@localhost:5060");
		client.hangUp();
		// Hanging up while the call is still progressing gives 487, which shows both in the
		// screen's ended event and in FarEnd's last call.
		TestSupport.waitFor(() -> activity.events.contains("ended 487"));
		assertEquals(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, FarEnd.lastCall().getLastStatusCode());
		waitForUnregistered();
	}

	@Test
	public void offnetCallAsksForPermissionsResumesWhenGrantedAndHangUpAfterAnswerEndsIt() throws Exception {
		// No permissions are granted yet, so the client asks the activity for them and reports
		// only started; the call waits for the result.
		client.offnetCall("5550100", activity);
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(
				Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)));
		assertEquals(Arrays.asList("started"), activity.events);

		// Grants in the shadow too, then feeds an all-granted result back through the activity,
		// which passes it to the call client so the call resumes.
		grantCallPermissions();
		// One PERMISSION_GRANTED entry for each permission that was requested, matching the
		// request's own array.
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		waitForCall("sip:5550100@localhost:5060");
		FarEnd.answer();
		// Hanging up after the answer ends with 200 rather than 487, and FarEnd's call reaches
		// DISCONNECTED.
		client.hangUp();
		TestSupport.waitFor(() -> activity.events.contains("ended 200"));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, FarEnd.lastCall().getState());
		waitForUnregistered();
	}

	@Test
	public void inCallControlsReachTheCall() throws Exception {
		grantCallPermissions();
		client.offnetCall("5550101", activity);
		waitForCall("sip:5550101@localhost:5060");
		FarEnd.answer();
		// The platform's AudioManager, read later to check that mute, speaker and volume reached
		// the system and not only FarEnd.
		AudioManager audio = (AudioManager) CcsClient.getInstance().getConfiguration().getContext().getSystemService(Context.AUDIO_SERVICE);

		client.setHold();
		TestSupport.waitFor(() -> FarEnd.lastCall().getMedia().get(0).getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
				&& activity.events.contains("hold true"));
		client.unHold();
		TestSupport.waitFor(() -> FarEnd.lastCall().getMedia().get(0).getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
				&& activity.events.contains("hold false"));
		// "hold false" must come directly after "hold true", with no event between them.
		assertEquals(activity.events.indexOf("hold true") + 1, activity.events.indexOf("hold false"));
		client.dialDtmf(5);
		TestSupport.waitFor(() -> FarEnd.dtmf().contains(5));
		client.muteCall(true);
		// Mute must show both as FarEnd.mute() reading 1 and as the system microphone mute.
		TestSupport.waitFor(() -> FarEnd.mute() == 1 && audio.isMicrophoneMute());
		client.setSpeaker(true);
		assertEquals(1, FarEnd.callMode());
		assertTrue(audio.isSpeakerphoneOn());
		// The volume starts at 3, so one ADJUST_RAISE step must leave it at 4.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		client.adjustVolume(AudioManager.ADJUST_RAISE, 0);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		// The session mirrors the stack's call: the same call id, the number as dialled, 200 from
		// the answer, and the CONFIRMED state.
		CallSession session = client.getCallSession();
		assertEquals(FarEnd.lastCall().getCallIdString(), session.getCallIdString());
		assertEquals("5550101", session.getNumber());
		assertEquals(200, session.getLastStatusCode());
		assertEquals("CONFIRMED", session.getStateText());
		// The stack refreshes the registration by itself; the end of the call still unregisters.
		((SipAccount) ReflectionHelpers.getField(DefaultCallClient.getInstance(), "account")).setRegistration(true);
		FarEnd.hangup();
		waitForUnregistered();
	}

	@Test
	public void callTheStackRefusesLeavesTheClientFreeForTheNext() throws Exception {
		grantCallPermissions();
		// The stack refuses this call, yet the account still registers first.
		client.offnetCall("555 0102", activity);
		TestSupport.waitFor(() -> FarEnd.registeredUri() != null);
		// The registration queued the call's try; a task queued by a task after it runs once that try is over.
		CountDownLatch tried = new CountDownLatch(1);
		// The same executor on which the client queues its work with the stack.
		SipServiceExecutor executor = DefaultCallClient.getInstance().getExecutor();
		executor.execute(() -> executor.execute(tried::countDown));
		TestSupport.waitFor(() -> tried.getCount() == 0);
		// A refused call leaves no current call behind, so the next offnetCall is accepted.
		assertNull(DefaultCallClient.getInstance().getCurrentCall());

		client.offnetCall("5550103", activity);
		waitForCall("sip:5550103@localhost:5060");
		FarEnd.hangup();
		waitForUnregistered();
	}

	@Test
	public void hangUpWithNoCallStillEndsIt() throws Exception {
		// With no call placed, hangUp still reports ended, with the session's last status code
		// still 0.
		client.hangUp();
		assertEquals(Arrays.asList("ended 0"), activity.events);
	}

	@Test
	public void voiceDisabledEndsAtOnceAndPlacesNoCall() throws Exception {
		CcsClient ccsClient = CcsClient.getInstance();
		// Turns voice off for this test only; the finally block turns it back on so that later
		// tests in the JVM can place calls.
		ccsClient.ConfigurationChange(ccsClient.getConfiguration().enableVoice(false));
		try {
			activity.callClient();
			// Asking for the call client with voice off reports an ended event at once.
			assertTrue(activity.events.get(0).startsWith("ended"));
			grantCallPermissions();
			client.onnetCall("bob", activity);
			// A fixed wait, because the check is that nothing happens: there is no registration,
			// and onnetCall adds just one event after the first ended one.
			Thread.sleep(3000);
			assertNull(FarEnd.registeredUri());
			assertEquals(2, activity.events.size());
		} finally {
			ccsClient.ConfigurationChange(ccsClient.getConfiguration().enableVoice(true));
		}
	}
}
