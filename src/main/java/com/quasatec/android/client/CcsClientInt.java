/*
 * Public surface of the SDK client returned by the factory: named and click-to-call startup,
 * shutdown, listener registration, sign-up and reading credentials from a uri. The hosting service
 * calls onServiceStarted to begin manager loading, while start or startClickToCall drive server
 * initialization.
 */
package com.quasatec.android.client;

import android.app.Activity;
import android.net.Uri;

import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.listener.CallbackResults;
import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.messaging.common.listener.UIListener;

import org.json.JSONObject;

public interface CcsClientInt {
	public CallClient getCallClient(Activity activity);
	public MessageClient getMessageClient();
	public void start(String user, String password, String gcm_token, CallbackResults callback);
	public void startClickToCall(final Activity activity, String user, String password, String gcm_token, final String number,
			final OnCallListener callListener);
	/**
	 * Ends the process once server deinitialization reports back.
	 */
	public void stop();
	
	public boolean isStarted();

	<T extends UIListener> void addListener(Class<T> listenerType, T listener);
	
	<T extends UIListener> void removeListener(Class<T> listenerType, T listener);
	
	public Configuration getConfiguration();
	
	public void onServiceStarted();
	
	public void signUp(final JSONObject param, final CallbackResults callback);
	
	/**
	 * Returns the shared configuration even when reading the uri fails.
	 */
	public Configuration prepare(Uri uri);

}
