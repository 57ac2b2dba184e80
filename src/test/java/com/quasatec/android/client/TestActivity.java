/*
 * Plays the app's screen in the call tests: it registers itself as the call client's state
 * listener and appends one string per callback to events. Tests read that list from their own
 * thread while SDK threads write to it. Permission results are passed on to the call client so
 * that a call waiting on them can go ahead.
 */
package com.quasatec.android.client;

import android.app.Activity;

import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.CallSession;
import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.call.listener.OnCallStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's activity: takes the call client, notes the call states it is told and hands permission results to it. */
public class TestActivity extends Activity implements OnCallListener, OnCallStateListener {

	/** In order: "started", "failed ERROR", "progressing|established|ended CODE" (the session's last status code), "hold true|false". */
	public final List<String> events = new CopyOnWriteArrayList<>();

	/** The call client for this screen, reporting call states to it. */
	public CallClient callClient() {
		CallClient client = CcsClient.getInstance().getCallClient(this);
		client.setOnCallStateListener(this);
		return client;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Fetches the call client again rather than keeping one, and hands it the grant results so
		// that a call waiting for permissions resumes.
		CcsClient.getInstance().getCallClient(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCallStarted() {
		events.add("started");
	}

	@Override
	public void onCallFailed(ErrorType error) {
		events.add("failed " + error.name());
	}

	@Override
	public void onCallProgressing(CallSession call) {
		// Uses the session's last status code, 0 before any response, so events read, for example,
		// "progressing 0" and then "progressing 180".
		events.add("progressing " + call.getLastStatusCode());
	}

	@Override
	public void onCallEstablished(CallSession call) {
		events.add("established " + call.getLastStatusCode());
	}

	@Override
	public void onCallEnded(CallSession call) {
		events.add("ended " + call.getLastStatusCode());
	}

	@Override
	public void onHold(boolean hold) {
		events.add("hold " + hold);
	}
}
