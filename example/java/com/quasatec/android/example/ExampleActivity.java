/*
 * Activity that the example hands to the SDK's call client; it forwards each permission answer to
 * that client after the platform has handled it.
 */
package com.quasatec.android.example;

import android.app.Activity;

import com.quasatec.android.client.CcsClient;

/** The app's call screen: hands the user's answer to the SDK's permission request back to it. */
public class ExampleActivity extends Activity {

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The call client is looked up for this same activity, so the answer reaches the client
		// that asked for the permissions.
		CcsClient.getInstance().getCallClient(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
