/*
 * Tests click-to-call against the test servers. Each test builds a fresh TestActivity whose call
 * client receives the call events. Before any click-to-call, the user dave is signed up once and a
 * single pool user is added. The tests check three things: a click-to-call registers the pool
 * user's SIP account and dials the number; hanging up unregisters it so the pool user can be
 * reused; and a wrong password or an empty SIP server preference ends the attempt with the
 * expected events.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;

import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.call.executor.SameThreadException;
import com.quasatec.android.client.call.executor.SipRunnable;
import com.quasatec.android.client.call.executor.StopSipRunnable;
import com.quasatec.android.client.utils.PreferencesManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ClickToCallTest {

	private static final String POOL_URI = "sip:p1pool1@localhost:5060;transport=udp";
	/**
	 * Static so that sign-up and pool-user setup happen only once, even though JUnit creates a new
	 * instance for every test.
	 */
	private static boolean signedUp;
	private TestActivity activity;

	@Before
	public void setUp() throws Exception {
		if (!signedUp) {
			TestSupport.server().addPoolUser("pool1", "pool-secret");
			assertEquals("ok", TestSupport.call(r -> CcsClient.getInstance().signUp(
					new JSONObject().put("userlogin", "dave").put("password", "secret"), r)));
			signedUp = true;
		}
		// These permissions are granted before the activity is built, so click-to-call does not
		// stop to ask for them.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_SIP,
				Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.callClient();
	}

	private void clickToCall(String password) {
		CcsClient.getInstance().startClickToCall(activity, "dave", password, "token", "5550100", activity);
	}

	/** Waits until the pool user's account calls the number. */
	private static void waitForPoolCall() throws Exception {
		// Polls until the far end sees a registration from the pool URI and a call in the CALLING
		// state; the dialled number 5550100 must then appear as the user part of the remote URI.
		TestSupport.waitFor(() -> POOL_URI.equals(FarEnd.registeredUri()) && FarEnd.lastCall() != null
				&& FarEnd.lastCall().getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING);
		assertEquals("sip:5550100@localhost:5060", FarEnd.lastCall().getRemoteUri());
	}

	@Test
	public void clickToCallUsesAPoolUserThatHangUpReleases() throws Exception {
		clickToCall("secret");
		waitForPoolCall();
		activity.callClient().hangUp();
		// Waiting for the registration to vanish shows that hangUp also unregisters the pool
		// account, and the second round depends on this.
		TestSupport.waitFor(() -> FarEnd.registeredUri() == null);

		// The only pool user is free again on the server, so the next click-to-call gets it.
		clickToCall("secret");
		waitForPoolCall();
		activity.callClient().hangUp();
		TestSupport.waitFor(() -> FarEnd.registeredUri() == null);
	}

	@Test
	public void failedInitialisationFailsTheCall() throws Exception {
		clickToCall("wrong");
		TestSupport.waitFor(() -> !activity.events.isEmpty());
		// The list must equal exactly this one entry, so no "started" event may come before the
		// failure.
		assertEquals(Arrays.asList("failed INIT_API_ERROR"), activity.events);
	}

	@Test
	public void failingRegistrarEndsTheCall() throws Exception {
		// An empty SIP server makes registration fail; the call still reports started and then
		// ends with code 0, and nothing registers at the far end.
		PreferencesManager.setString(R.string.ccs_sip_server_pref, "");
		try {
			clickToCall("secret");
			TestSupport.waitFor(() -> activity.events.size() == 2);
			assertEquals(Arrays.asList("started", "ended 0"), activity.events);
			assertNull(FarEnd.registeredUri());

			// With the failed account cleared, the SIP stack still stops; then it is started again.
			DefaultCallClient sip = DefaultCallClient.getInstance();
			// The stop runs on the SIP executor, and the wait for isCreated to turn false makes
			// sure sipStart runs on a fully stopped stack.
			sip.getExecutor().execute(new StopSipRunnable(sip));
			TestSupport.waitFor(() -> !sip.isCreated());
			sip.getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					sip.sipStart();
				}
			});
			TestSupport.waitFor(sip::isCreated);
		} finally {
			// Restores the server settings even if an assertion fails, so the empty preference
			// does not leak into later tests.
			TestSupport.pointAtServers();
		}
	}
}
