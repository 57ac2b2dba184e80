/*
 * Subclass of the SDK's ClientService that supplies a Configuration with voice and messaging on
 * and UDP transport; its lifecycle hooks do nothing.
 */
package com.quasatec.android.example;

import android.content.Intent;

import com.quasatec.android.client.Configuration;
import com.quasatec.android.client.service.ClientService;

/** The app's service: gives the SDK its configuration, voice and messaging over UDP. */
public class ExampleService extends ClientService {

	@Override
	protected Configuration getConfiguration() {
		// Each call builds a new Configuration from this service's context.
		return new Configuration(this).enableVoice(true).enableMessaging(true).transport(Configuration.TRANSPORT_UDP);
	}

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
}
