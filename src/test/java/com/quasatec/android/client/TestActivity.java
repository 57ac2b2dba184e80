package com.quasatec.android.client;

import android.app.Activity;

/** The app's activity: hands permission results to the call client. */
public class TestActivity extends Activity {

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		CcsClient.getInstance().getCallClient(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
