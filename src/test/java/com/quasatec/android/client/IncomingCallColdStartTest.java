/*
 * Runs an incoming-call push while neither the service nor the client exists. The test plays
 * Android's part by hand: it checks that the receiver asked for TestService, creates and starts
 * that service, and runs the main looper so the binding connects. It then checks that the SDK
 * registers at the push's server, opens the INCALL activity, asks for call permissions, and starts
 * ringing once they are granted.
 */
package com.quasatec.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A push for a call while the app's service and the client do not exist yet (own JVM). */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallColdStartTest {

	@Test
	public void pushStartsAndBindsServiceThenTakesCall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric connects a bindService call only for a component that has a binder mapped to
		// it; without this mapping the receiver's binding would never complete.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestService.class), new Binder());
		// Confirms a cold start: the push must arrive before any client exists.
		assertNull(CcsClient.getInstance());
		IncomingCallTest.push(app, "c1", IncomingCallTest.now(), true);

		// Android's part: create and start the service the receiver asked for, then connect the binding.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TestService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TestService.class, started).create().startCommand(0, 1);
		// Running the main looper delivers the queued service connection to whoever bound the
		// service.
		shadowOf(Looper.getMainLooper()).idle();

		TestSupport.waitFor(() -> FarEnd.registrar() != null);
		assertEquals(IncomingCallTest.REGISTRAR, FarEnd.registrar());
		Intent inCall = shadowOf(app).getNextStartedActivity();
		// The in-call activity's action is the package name followed by .INCALL.
		assertEquals(app.getPackageName() + ".INCALL", inCall.getAction());
		TestActivity activity = Robolectric.buildActivity(TestActivity.class, inCall).setup().get();
		CcsClient.getInstance().getCallClient(activity);

		// Without call permissions the SDK asks for them; the call is taken once they are granted.
		FarEnd.call(IncomingCallTest.CALLER_URI);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// An int array is zero-filled, and zero is PackageManager.PERMISSION_GRANTED, so every
		// requested permission is reported as granted.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		IncomingCallTest.assertRinging();
	}
}
