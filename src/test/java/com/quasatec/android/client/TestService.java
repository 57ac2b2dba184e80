/*
 * Supplies the SDK's configuration as an app would, with voice and messaging on and SIP over UDP,
 * and leaves the lifecycle hooks empty.
 */
package com.quasatec.android.client;

import android.content.Intent;

import com.quasatec.android.client.service.ClientService;

/** The app's part: a service that gives the SDK its configuration. */
public class TestService extends ClientService {

	@Override
	protected void onCreateService() {
	}

	@Override
	protected void onStartCommandService(Intent intent, int flags, int startId) {
	}

	@Override
	protected boolean onUnbindService(Intent intent) {
		return false;
	}

	@Override
	protected void onDestroyService() {
	}

	@Override
	protected Configuration getConfiguration() {
		// A new Configuration on every call, built on this service as its context.
		return new Configuration(this).enableVoice(true).enableMessaging(true).transport(Configuration.TRANSPORT_UDP);
	}
}
